package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseParameterMetaData, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseParameterMetaData40 extends BaseParameterMetaData {

    private static String footprint = "$Revision:   1.0  $";
}
