package com.obvivio.jdbcx.db2base;

/**
 * The JDBC 4.0 kind of BaseStatementWrapper, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseStatementWrapper40 extends BaseStatementWrapper {

    private static String footprint = "$Revision:   1.0  $";
}
