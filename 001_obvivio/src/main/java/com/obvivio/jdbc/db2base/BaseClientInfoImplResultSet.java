/*
 * Presents a BaseClientInfos list as a read-only result set with four columns per row: name,
 * maximum length, default value and description. cursorPosition starts at 0 and may run up to the
 * entry count. getData reads the entry at cursorPosition - 1, so the cursor must be on a row
 * first.
 */
package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * Result set listing all the client information properties
 * which can be set/get in a connection.
 */
public class BaseClientInfoImplResultSet extends BaseImplResultSet {
    private static String footprint =
        "$Revision:   1.0.3.0  $";


    private BaseClientInfos clientinfos;

    public BaseClientInfoImplResultSet(BaseClientInfos infos) {
        clientinfos = infos;
        cursorPosition = 0;
        maxCursorPosition = clientinfos.count();
    }

    public void close() throws SQLException {
    }

    public int getColumnAccess() {
        return 2;
    }

    public BaseData getData(int columnIndex, int columnType) throws SQLException {
        // columnType is unused
        BaseData d = null;
        BaseClientInfo info = clientinfos.get(cursorPosition - 1);
        // Column indexes outside 1 to 4 leave d null. maxLen is returned as INTEGER data and the
        // other three columns as STRING data.
        switch (columnIndex) {
        case 1:
            d = new BaseData(BaseData.STRING, info.name, null);
            break;
        case 2:
            d = new BaseData(BaseData.INTEGER, info.maxLen, null);
            break;
        case 3:
            d = new BaseData(BaseData.STRING, info.defaultValue, null);
            break;
        case 4:
            d = new BaseData(BaseData.STRING, info.description, null);
            break;
        }
        return d;
    }
}
