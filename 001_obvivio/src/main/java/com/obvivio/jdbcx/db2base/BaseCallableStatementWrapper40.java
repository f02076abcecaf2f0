package com.obvivio.jdbcx.db2base;

/**
 * The JDBC 4.0 kind of BaseCallableStatementWrapper, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseCallableStatementWrapper40 extends BaseCallableStatementWrapper {

    private static String footprint = "$Revision:   1.0  $";
}
