package com.obvivio.jdbcx.db2base;

/**
 * The JDBC 4.0 kind of BasePooledConnection, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BasePooledConnection40 extends BasePooledConnection {

    private static String footprint = "$Revision:   1.0  $";
}
