package com.obvivio.jdbc.db2base;

import com.obvivio.db2util.UtilTransliterator;

/**
 * The description of one result column: its number, JDBC type, name and the transliterator its
 * characters go through.
 */
public class BaseColumn {

    private static String footprint = "$Revision:   1.0  $";

    public int columnNumber;
    public int type;
    public String name;
    public int precision;
    public int scale;
    public boolean nullable;
    public UtilTransliterator transliterator;

    public BaseColumn() {
    }

    public BaseColumn(int n) {
        columnNumber = n;
    }
}
