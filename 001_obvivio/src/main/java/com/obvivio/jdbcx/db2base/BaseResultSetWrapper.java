package com.obvivio.jdbcx.db2base;

import java.sql.ResultSet;

/**
 * A result set handed out through a logical connection, with the statement wrapper it came from
 * (null when it came from no statement, as metadata results do).
 */
public class BaseResultSetWrapper {

    private static String footprint = "$Revision:   1.0  $";

    public BaseStatementWrapper statementWrapper;
    public ResultSet resultSet;
    public BaseConnectionWrapper connectionWrapper;

    public BaseResultSetWrapper() {
    }

    public BaseResultSetWrapper(BaseStatementWrapper statementWrapper, ResultSet resultSet,
            BaseConnectionWrapper connectionWrapper) {
        init(statementWrapper, resultSet, connectionWrapper);
    }

    public BaseResultSetWrapper(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) {
        init(resultSet, connectionWrapper);
    }

    public void init(BaseStatementWrapper statementWrapper, ResultSet resultSet, BaseConnectionWrapper connectionWrapper) {
        this.statementWrapper = statementWrapper;
        this.resultSet = resultSet;
        this.connectionWrapper = connectionWrapper;
    }

    public void init(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) {
        init(null, resultSet, connectionWrapper);
    }
}
