/*
 * Builds a callable statement from a connection, SQL text and result set type and concurrency by
 * handing them to the seven-argument init it inherits, with false and two nulls for the remaining
 * arguments.
 */
package com.obvivio.jdbc.db2base;

/**
 * A prepared statement that calls a stored procedure.
 */
public class BaseCallableStatement extends BasePreparedStatement {

    private static String footprint = "$Revision:   1.0  $";

    public BaseCallableStatement() {
    }

    public BaseCallableStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency) {
        init(connection, sql, resultSetType, resultSetConcurrency);
    }

    public void init(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency) {
        init(connection, sql, resultSetType, resultSetConcurrency, false, null, null);
    }
}
