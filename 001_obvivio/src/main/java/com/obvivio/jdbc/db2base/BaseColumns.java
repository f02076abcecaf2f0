package com.obvivio.jdbc.db2base;

import java.util.ArrayList;

/**
 * The columns of a result, looked up by number from 1.
 */
public class BaseColumns {

    private static String footprint = "$Revision:   1.0  $";

    private final ArrayList<BaseColumn> columns = new ArrayList<BaseColumn>();

    public void add(BaseColumn column) {
        columns.add(column);
    }

    public Object get(int n) {
        return columns.get(n - 1);
    }

    public int count() {
        return columns.size();
    }
}
