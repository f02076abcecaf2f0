package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseConnection, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseConnection40 extends BaseConnection {

    private static String footprint = "$Revision:   1.0  $";
}
