/*
 * Pairs the physical DatabaseMetaData with the logical connection wrapper that handed it out; the
 * two-argument constructor delegates to init, which an empty instance must call before use.
 */
package com.obvivio.jdbcx.db2base;

import java.sql.DatabaseMetaData;

/**
 * Database metadata handed out through a logical connection.
 */
public class BaseDatabaseMetaDataWrapper {

    private static String footprint = "$Revision:   1.0  $";

    public DatabaseMetaData databaseMetaData;
    public BaseConnectionWrapper connectionWrapper;

    public BaseDatabaseMetaDataWrapper() {
    }

    public BaseDatabaseMetaDataWrapper(DatabaseMetaData databaseMetaData, BaseConnectionWrapper connectionWrapper) {
        // init is overridable, so a subclass override runs here before the subclass's own field
        // initializers.
        init(databaseMetaData, connectionWrapper);
    }

    public void init(DatabaseMetaData databaseMetaData, BaseConnectionWrapper connectionWrapper) {
        this.databaseMetaData = databaseMetaData;
        this.connectionWrapper = connectionWrapper;
    }
}
