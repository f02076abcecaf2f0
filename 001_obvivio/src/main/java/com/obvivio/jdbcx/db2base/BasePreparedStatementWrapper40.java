package com.obvivio.jdbcx.db2base;

/**
 * The JDBC 4.0 kind of BasePreparedStatementWrapper, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BasePreparedStatementWrapper40 extends BasePreparedStatementWrapper {

    private static String footprint = "$Revision:   1.0  $";
}
