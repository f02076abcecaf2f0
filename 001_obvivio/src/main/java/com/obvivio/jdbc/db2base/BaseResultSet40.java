package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseResultSet, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseResultSet40 extends BaseResultSet {

    private static String footprint = "$Revision:   1.0  $";
}
