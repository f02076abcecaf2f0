package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseResultSetForFailover, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseResultSet40ForFailover extends BaseResultSetForFailover {

    private static String footprint = "$Revision:   1.0  $";
}
