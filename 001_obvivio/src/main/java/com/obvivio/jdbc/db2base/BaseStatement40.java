package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseStatement, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseStatement40 extends BaseStatement {

    private static String footprint = "$Revision:   1.0  $";
}
