package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BasePreparedStatementPoolable, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BasePreparedStatementPoolable40 extends BasePreparedStatementPoolable {

    private static String footprint = "$Revision:   1.0  $";
}
