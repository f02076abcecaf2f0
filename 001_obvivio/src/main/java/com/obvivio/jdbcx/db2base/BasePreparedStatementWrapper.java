/*
 * Narrows the statement taken by its constructor and init to PreparedStatement while storing it
 * through BaseStatementWrapper.
 */
package com.obvivio.jdbcx.db2base;

import java.sql.PreparedStatement;

/**
 * A prepared statement handed out through a logical connection.
 */
public class BasePreparedStatementWrapper extends BaseStatementWrapper {

    private static String footprint = "$Revision:   1.0  $";

    public BasePreparedStatementWrapper() {
    }

    public BasePreparedStatementWrapper(BaseConnectionWrapper connectionWrapper, PreparedStatement statement) {
        super(connectionWrapper, statement);
    }

    /**
     * An overload of the inherited init, chosen at compile time by the statement's declared type.
     */
    public void init(BaseConnectionWrapper connectionWrapper, PreparedStatement statement) {
        super.init(connectionWrapper, statement);
    }
}
