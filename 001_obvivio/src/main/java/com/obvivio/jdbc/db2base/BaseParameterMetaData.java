/*
 * Holds a statement's BaseParameters; the no-argument constructor leaves parameters null until
 * init is called, while the other constructor sets it at once.
 */
package com.obvivio.jdbc.db2base;

/**
 * Describes a statement's parameters.
 */
public class BaseParameterMetaData {

    private static String footprint = "$Revision:   1.0  $";

    public BaseParameters parameters;

    public BaseParameterMetaData() {
    }

    public BaseParameterMetaData(BaseParameters parameters) {
        init(parameters);
    }

    public void init(BaseParameters parameters) {
        this.parameters = parameters;
    }
}
