package com.obvivio.jdbcx.db2base;

/**
 * The JDBC 4.0 kind of BaseDatabaseMetaDataWrapper, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseDatabaseMetaDataWrapper40 extends BaseDatabaseMetaDataWrapper {

    private static String footprint = "$Revision:   1.0  $";
}
