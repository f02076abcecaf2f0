/*
 * Ties a logical connection to its BasePooledConnection and the BaseExceptions used for its
 * errors; an instance made with no arguments holds nulls until init is called.
 */
package com.obvivio.jdbcx.db2base;

import com.obvivio.jdbc.db2base.BaseExceptions;

/**
 * The logical connection a pooled connection hands out.
 */
public class BaseConnectionWrapper {

    private static String footprint = "$Revision:   1.0  $";

    public BasePooledConnection pooledConnection;
    public BaseExceptions exceptions;

    public BaseConnectionWrapper() {
    }

    public BaseConnectionWrapper(BasePooledConnection pooledConnection, BaseExceptions exceptions) {
        init(pooledConnection, exceptions);
    }

    /**
     * Sets both links together; later calls replace them.
     */
    public void init(BasePooledConnection pooledConnection, BaseExceptions exceptions) {
        this.pooledConnection = pooledConnection;
        this.exceptions = exceptions;
    }
}
