package com.obvivio.jdbc.db2base;

import java.sql.SQLException;

import com.obvivio.db2util.UtilException;

/**
 * Builds the SQLExceptions the driver throws: the message is the text of the number, the vendor
 * code the number unless one is given, the SQLState as passed (else the default one).
 */
public class BaseExceptions {

    private static String footprint = "$Revision:   1.0  $";

    private BaseMessages messages;
    private boolean reportPath;
    private String defaultSQLState = "HY000";

    public BaseExceptions() {
    }

    public BaseExceptions(String sqlState) throws SQLException {
        init(sqlState);
    }

    public BaseExceptions(BaseMessages messages, boolean reportPath) {
        init(messages, reportPath);
    }

    public void init(String sqlState) throws SQLException {
        if (sqlState != null)
            defaultSQLState = sqlState;
        if (messages == null)
            messages = new BaseMessages(null);
    }

    public void init(BaseMessages messages, boolean reportPath) {
        this.messages = messages;
        this.reportPath = reportPath;
    }

    public BaseMessages getMessages() {
        return messages;
    }

    public String getMessage(int number, String[] args) {
        return messages.getString(number, args);
    }

    public SQLException getException(int number) {
        return getException(number, (String[]) null, null, number);
    }

    public SQLException getException(int number, String sqlState) {
        return getException(number, (String[]) null, sqlState, number);
    }

    public SQLException getException(int number, String[] args) {
        return getException(number, args, null, number);
    }

    public SQLException getException(int number, String[] args, String sqlState) {
        return getException(number, args, sqlState, number);
    }

    public SQLException getException(int number, String[] args, String sqlState, int vendorCode) {
        String text = getMessage(number, args);
        if (reportPath)
            text = "[obvivio] " + text;
        return new SQLException(text, sqlState == null ? defaultSQLState : sqlState, vendorCode);
    }

    /** The exception for number, with the given exception chained after it (at position 1). */
    public SQLException getException(SQLException next, int position, int number) {
        SQLException sqle = getException(number);
        sqle.setNextException(next);
        return sqle;
    }

    public SQLException getException(UtilException e) {
        // a number without a text of its own keeps the UtilException's text
        SQLException sqle = e.getArgs() == null && getMessage(e.getReason(), null).startsWith("Error ")
            ? new SQLException(e.getMessage(), defaultSQLState, e.getReason())
            : getException(e.getReason(), e.getArgs(), null, e.getReason());
        sqle.initCause(e);
        return sqle;
    }

    /** An SQLException is handed back as it is; any other exception is wrapped. */
    public SQLException getException(Exception e) {
        if (e instanceof SQLException)
            return (SQLException) e;
        if (e instanceof UtilException)
            return getException((UtilException) e);
        SQLException sqle = new SQLException(String.valueOf(e.getMessage()), defaultSQLState);
        sqle.initCause(e);
        return sqle;
    }
}
