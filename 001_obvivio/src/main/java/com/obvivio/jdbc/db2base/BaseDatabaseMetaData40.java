package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseDatabaseMetaData, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseDatabaseMetaData40 extends BaseDatabaseMetaData {

    private static String footprint = "$Revision:   1.0  $";
}
