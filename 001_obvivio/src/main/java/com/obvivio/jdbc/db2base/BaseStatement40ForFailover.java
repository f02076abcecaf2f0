package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseStatementForFailover, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseStatement40ForFailover extends BaseStatementForFailover {

    private static String footprint = "$Revision:   1.0  $";
}
