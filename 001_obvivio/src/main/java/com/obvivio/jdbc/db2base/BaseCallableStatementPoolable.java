/*
 * Pairs a callable statement with the statement pool that holds it; init only stores both
 * references, so the empty constructor leaves them null until init is called.
 */
package com.obvivio.jdbc.db2base;

/**
 * A callable statement held by a statement pool.
 */
public class BaseCallableStatementPoolable {

    private static String footprint = "$Revision:   1.0  $";

    public BaseCallableStatement statement;
    public BaseStatementPool statementPool;

    public BaseCallableStatementPoolable() {
    }

    public BaseCallableStatementPoolable(BaseCallableStatement statement, BaseStatementPool statementPool) {
        init(statement, statementPool);
    }

    public void init(BaseCallableStatement statement, BaseStatementPool statementPool) {
        this.statement = statement;
        this.statementPool = statementPool;
    }
}
