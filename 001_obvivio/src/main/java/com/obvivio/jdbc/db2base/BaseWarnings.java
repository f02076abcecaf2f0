/*
 * Keeps SQLWarnings as a chain with head and tail pointers, so each add appends in constant time;
 * the numbered adds get their text from BaseExceptions, defaulting SQLState to 01000 and the
 * vendor code to the number.
 */
package com.obvivio.jdbc.db2base;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The chain of SQLWarnings an object has gathered, built with the texts of its BaseExceptions.
 */
public class BaseWarnings {

    private static String footprint = "$Revision:   1.0  $";

    private final BaseExceptions exceptions;
    private SQLWarning first;
    private SQLWarning last;

    public BaseWarnings(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public void add(int number) {
        add(number, (String[]) null, null, number);
    }

    public void add(int number, String[] args) {
        add(number, args, null, number);
    }

    public void add(int number, String sqlState, int vendorCode) {
        add(number, (String[]) null, sqlState, vendorCode);
    }

    public void add(int number, String[] args, String sqlState, int vendorCode) {
        // Only the text comes from exceptions; the SQLState default here is 01000, not the
        // exceptions' own default.
        add(new SQLWarning(exceptions.getMessage(number, args), sqlState == null ? "01000" : sqlState, vendorCode));
    }

    public void add(SQLWarning warning) {
        if (first == null)
            first = warning;
        else
            last.setNextWarning(warning);
        // The tail must move on each add, since the next append links through last.
        last = warning;
    }

    public void addExceptionAsWarning(SQLException e) {
        // The exception becomes the warning's cause and keeps its message, SQLState and error
        // code.
        add(new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), e));
    }

    public SQLWarning get() {
        return first;
    }

    public SQLWarning getLast() {
        return last;
    }

    public void clear() {
        first = last = null;
    }
}
