package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BasePreparedStatement, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BasePreparedStatement40 extends BasePreparedStatement {

    private static String footprint = "$Revision:   1.0  $";
}
