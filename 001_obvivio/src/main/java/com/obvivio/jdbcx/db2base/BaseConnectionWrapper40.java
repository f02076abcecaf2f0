package com.obvivio.jdbcx.db2base;

/**
 * The JDBC 4.0 kind of BaseConnectionWrapper, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseConnectionWrapper40 extends BaseConnectionWrapper {

    private static String footprint = "$Revision:   1.0  $";
}
