package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseResultSetMetaData, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseResultSetMetaData40 extends BaseResultSetMetaData {

    private static String footprint = "$Revision:   1.0  $";
}
