/*
 * Links a prepared statement to the BaseStatementPool it belongs to; both stay null until the
 * two-argument constructor or init sets them.
 */
package com.obvivio.jdbc.db2base;

/**
 * A prepared statement held by a statement pool.
 */
public class BasePreparedStatementPoolable {

    private static String footprint = "$Revision:   1.0  $";

    public BasePreparedStatement statement;
    public BaseStatementPool statementPool;

    public BasePreparedStatementPoolable() {
    }

    public BasePreparedStatementPoolable(BasePreparedStatement statement, BaseStatementPool statementPool) {
        init(statement, statementPool);
    }

    /**
     * Replaces both links at once, so a repeated call rebinds the object.
     */
    public void init(BasePreparedStatement statement, BaseStatementPool statementPool) {
        this.statement = statement;
        this.statementPool = statementPool;
    }
}
