package com.obvivio.jdbc.db2base;

/**
 * A statement made on a connection, with the result set type and concurrency asked for.
 */
public class BaseStatement {

    private static String footprint = "$Revision:   1.0  $";

    public BaseConnection connection;
    public int resultSetType;
    public int resultSetConcurrency;
    /** True when made as a prepared statement. */
    public boolean isPrepared;

    public BaseStatement() {
    }

    public BaseStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency) {
        init(connection, resultSetType, resultSetConcurrency, false);
    }

    public void init(BaseConnection connection, int resultSetType, int resultSetConcurrency, boolean isPrepared) {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.isPrepared = isPrepared;
    }
}
