package com.obvivio.jdbc.db2base;

import com.obvivio.db2util.UtilTransliterator;

/**
 * A statement parameter: its value (as BaseData), its JDBC type and the transliterator its
 * characters go through.
 */
public class BaseParameter extends BaseData {

    private static String footprint = "$Revision:   1.0  $";

    public int sqlType;
    public UtilTransliterator transliterator;
    public BaseConnection connection;

    public BaseParameter(int sqlType, int type, Object data) {
        super(type, data, null);
        this.sqlType = sqlType;
    }
}
