/*
 * Holds the physical BaseConnection behind a pooled connection; BaseXAConnection's init reaches
 * this init to store its connection.
 */
package com.obvivio.jdbcx.db2base;

import com.obvivio.jdbc.db2base.BaseConnection;

/**
 * A physical connection held by a connection pool.
 */
public class BasePooledConnection {

    private static String footprint = "$Revision:   1.0  $";

    public BaseConnection connection;

    public BasePooledConnection() {
    }

    public BasePooledConnection(BaseConnection connection) {
        init(connection);
    }

    public void init(BaseConnection connection) {
        this.connection = connection;
    }
}
