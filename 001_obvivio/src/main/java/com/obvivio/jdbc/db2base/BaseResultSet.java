package com.obvivio.jdbc.db2base;

/**
 * A statement's result: its columns and the rows the part's implementation result set serves.
 */
public class BaseResultSet {

    private static String footprint = "$Revision:   1.0  $";

    public BaseStatement statement;
    public BaseColumns columns;
    public BaseImplResultSet implResultSet;

    public BaseResultSet() {
    }

    public BaseResultSet(BaseStatement statement, BaseColumns columns, BaseImplResultSet implResultSet) {
        init(statement, columns, implResultSet);
    }

    public void init(BaseStatement statement, BaseColumns columns, BaseImplResultSet implResultSet) {
        this.statement = statement;
        this.columns = columns;
        this.implResultSet = implResultSet;
    }
}
