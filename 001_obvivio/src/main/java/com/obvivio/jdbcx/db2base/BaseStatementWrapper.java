/*
 * Root of the statement wrappers: holds the logical connection wrapper and the underlying
 * Statement for itself and its subclasses.
 */
package com.obvivio.jdbcx.db2base;

import java.sql.Statement;

/**
 * A statement handed out through a logical connection.
 */
public class BaseStatementWrapper {

    private static String footprint = "$Revision:   1.0  $";

    public BaseConnectionWrapper connectionWrapper;
    public Statement statement;

    public BaseStatementWrapper() {
    }

    public BaseStatementWrapper(BaseConnectionWrapper connectionWrapper, Statement statement) {
        // Binds at compile time to init(BaseConnectionWrapper, Statement); subclass overloads with
        // narrower statement types are not run from here.
        init(connectionWrapper, statement);
    }

    public void init(BaseConnectionWrapper connectionWrapper, Statement statement) {
        this.connectionWrapper = connectionWrapper;
        this.statement = statement;
    }
}
