/*
 * Narrows the statement passed to its constructor and init to CallableStatement; the object ends
 * up in BaseStatementWrapper's statement field, typed as Statement.
 */
package com.obvivio.jdbcx.db2base;

import java.sql.CallableStatement;

/**
 * A callable statement handed out through a logical connection.
 */
public class BaseCallableStatementWrapper extends BasePreparedStatementWrapper {

    private static String footprint = "$Revision:   1.0  $";

    public BaseCallableStatementWrapper() {
    }

    public BaseCallableStatementWrapper(BaseConnectionWrapper connectionWrapper, CallableStatement statement) {
        super(connectionWrapper, statement);
    }

    /**
     * Overloads rather than overrides the inherited init, so the PreparedStatement and Statement
     * versions stay callable too.
     */
    public void init(BaseConnectionWrapper connectionWrapper, CallableStatement statement) {
        super.init(connectionWrapper, statement);
    }
}
