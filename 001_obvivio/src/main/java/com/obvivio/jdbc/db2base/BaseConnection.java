package com.obvivio.jdbc.db2base;

/**
 * A JDBC connection as the driver hands it out, joined to the part's implementation connection.
 */
public class BaseConnection {

    private static String footprint = "$Revision:   1.0  $";

    public BaseImplConnection implConnection;
    public String driverName;
    public int failoverMode;
    public BaseExceptions exceptions;
    /** The auto-commit mode the caller set on this connection. */
    public boolean exposedAutoCommitMode = true;

    public BaseConnection() {
    }

    public BaseExceptions getExceptions() {
        return exceptions != null ? exceptions : implConnection.exceptions;
    }
}
