package com.obvivio.jdbcx.db2base;

/**
 * The JDBC 4.0 kind of BaseResultSetWrapper, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseResultSetWrapper40 extends BaseResultSetWrapper {

    private static String footprint = "$Revision:   1.0  $";
}
