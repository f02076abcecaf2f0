package com.obvivio.jdbc.db2base;

import java.util.ArrayList;

/**
 * The parameters of a statement, numbered from 1; each number may hold several rows (batches),
 * also numbered from 1.
 */
public class BaseParameters {

    private static String footprint = "$Revision:   1.0  $";

    private final ArrayList<ArrayList<BaseParameter>> rows = new ArrayList<ArrayList<BaseParameter>>();

    public BaseParameters() {
        rows.add(new ArrayList<BaseParameter>());
    }

    public int count() {
        return rows.get(0).size();
    }

    public BaseParameter get(int parameter, int row) {
        return rows.get(row - 1).get(parameter - 1);
    }

    /** Sets parameter (from 1) of the first row, growing the row as needed. */
    public void set(int parameter, BaseParameter value) {
        ArrayList<BaseParameter> row = rows.get(0);
        while (row.size() < parameter)
            row.add(null);
        row.set(parameter - 1, value);
    }
}
