package com.obvivio.jdbcx.db2base;

/**
 * The data source XA connections are made from.
 */
public class BaseXADataSource {

    private static String footprint = "$Revision:   1.0  $";
}
