package com.obvivio.jdbc.db2base;

import java.sql.Connection;

/**
 * A callable statement made on a plain JDBC connection.
 */
public class BaseCallbleStatement {

    private static String footprint = "$Revision:   1.0  $";

    public Connection connection;

    public BaseCallbleStatement() {
    }

    public BaseCallbleStatement(Connection connection) {
        init(connection);
    }

    public void init(Connection connection) {
        this.connection = connection;
    }
}
