package com.obvivio.jdbc.db2base;

/**
 * The URL parser used by a part that has no parser of its own.
 */
public class BaseURLParserConnectDrivers extends BaseURLParser {

    private static String footprint = "$Revision:   1.0  $";
}
