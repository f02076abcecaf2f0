package com.obvivio.jdbc.db2base;

/**
 * The result set made when the statement's connection has a failoverMode other than 0.
 */
public class BaseResultSetForFailover extends BaseResultSet {

    private static String footprint = "$Revision:   1.0  $";

    public BaseResultSetForFailover() {
    }

    public BaseResultSetForFailover(BaseStatement statement, BaseColumns columns, BaseImplResultSet implResultSet) {
        super(statement, columns, implResultSet);
    }
}
