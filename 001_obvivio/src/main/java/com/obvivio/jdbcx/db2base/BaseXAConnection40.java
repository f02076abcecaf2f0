package com.obvivio.jdbcx.db2base;

/**
 * The JDBC 4.0 kind of BaseXAConnection, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseXAConnection40 extends BaseXAConnection {

    private static String footprint = "$Revision:   1.0  $";
}
