/*
 * Adds to a pooled connection the BaseXADataSource it was made from; its init stores the data
 * source, then passes the physical connection to the inherited init.
 */
package com.obvivio.jdbcx.db2base;

import com.obvivio.jdbc.db2base.BaseConnection;

/**
 * A pooled physical connection that takes part in XA transactions.
 */
public class BaseXAConnection extends BasePooledConnection {

    private static String footprint = "$Revision:   1.0  $";

    public BaseXADataSource dataSource;

    public BaseXAConnection() {
    }

    public BaseXAConnection(BaseXADataSource dataSource, BaseConnection physicalConnection) {
        init(dataSource, physicalConnection);
    }

    public void init(BaseXADataSource dataSource, BaseConnection physicalConnection) {
        this.dataSource = dataSource;
        init(physicalConnection);
    }
}
