/*
 * Joins a connection to the implementation metadata object meant to answer for it; init only
 * stores both references, and the empty constructor leaves them null until init runs.
 */
package com.obvivio.jdbc.db2base;

/**
 * A connection's database metadata, answered by the part's implementation metadata.
 */
public class BaseDatabaseMetaData {

    private static String footprint = "$Revision:   1.0  $";

    public BaseConnection connection;
    public BaseImplDatabaseMetaData implMetaData;

    public BaseDatabaseMetaData() {
    }

    public BaseDatabaseMetaData(BaseConnection connection, BaseImplDatabaseMetaData implMetaData) {
        init(connection, implMetaData);
    }

    public void init(BaseConnection connection, BaseImplDatabaseMetaData implMetaData) {
        this.connection = connection;
        this.implMetaData = implMetaData;
    }
}
