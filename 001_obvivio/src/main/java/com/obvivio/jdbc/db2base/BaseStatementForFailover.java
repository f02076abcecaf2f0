package com.obvivio.jdbc.db2base;

/**
 * The statement made when the connection's failoverMode is not 0.
 */
public class BaseStatementForFailover extends BaseStatement {

    private static String footprint = "$Revision:   1.0  $";

    public BaseStatementForFailover() {
    }

    public BaseStatementForFailover(BaseConnection connection, int resultSetType, int resultSetConcurrency) {
        super(connection, resultSetType, resultSetConcurrency);
    }
}
