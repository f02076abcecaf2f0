package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseCallbleStatement, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseCallbleStatement40 extends BaseCallbleStatement {

    private static String footprint = "$Revision:   1.0  $";
}
