package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

/**
 * A result's rows as a part serves them: the cursor runs from 1 to maxCursorPosition (0 is
 * before the first row) and getData gives a column's value at the cursor.
 */
public abstract class BaseImplResultSet {

    private static String footprint = "$Revision:   1.0  $";

    public int cursorPosition;
    public int maxCursorPosition;

    /** Moves to the next row; false once past the last. */
    public boolean next() throws SQLException {
        if (cursorPosition < maxCursorPosition) {
            cursorPosition++;
            return true;
        }
        cursorPosition = maxCursorPosition + 1;
        return false;
    }

    public abstract void close() throws SQLException;

    public abstract int getColumnAccess();

    public abstract BaseData getData(int columnIndex, int columnType) throws SQLException;
}
