package com.obvivio.jdbc.db2base;

/**
 * Describes the columns of the object it is made for (a result set or a statement).
 */
public class BaseResultSetMetaData {

    private static String footprint = "$Revision:   1.0  $";

    public Object describedObject;
    public BaseExceptions exceptions;

    public BaseResultSetMetaData() {
    }

    public BaseResultSetMetaData(Object describedObject, BaseExceptions exceptions) {
        init(describedObject, exceptions);
    }

    public void init(Object describedObject, BaseExceptions exceptions) {
        this.describedObject = describedObject;
        this.exceptions = exceptions;
    }
}
