package com.obvivio.jdbc.db2base;

/**
 * The JDBC 4.0 kind of BaseCallableStatementPoolable, loaded by name by BaseClassCreatorForJDBC40.
 */
public class BaseCallableStatementPoolable40 extends BaseCallableStatementPoolable {

    private static String footprint = "$Revision:   1.0  $";
}
