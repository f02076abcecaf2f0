package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BasePreparedStatementForFailover, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BasePreparedStatement40ForFailover extends BasePreparedStatementForFailover {

    private static String footprint = "$Revision:   1.0  $";
}
