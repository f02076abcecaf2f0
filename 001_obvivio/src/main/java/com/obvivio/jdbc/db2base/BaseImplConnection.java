package com.obvivio.jdbc.db2base;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The part of a connection that speaks to one kind of server. BaseClassUtility loads a part's
 * subclass by name; open starts it from the connection properties.
 */
public abstract class BaseImplConnection {

    private static String footprint = "$Revision:   1.0  $";

    public BaseConnection connection;
    public BaseExceptions exceptions;
    public BaseWarnings warnings;

    public abstract void open(Properties props) throws SQLException;

    public abstract void close() throws SQLException;
}
