package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseCallableStatement, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseCallableStatement40 extends BaseCallableStatement {

    private static String footprint = "$Revision:   1.0  $";
}
