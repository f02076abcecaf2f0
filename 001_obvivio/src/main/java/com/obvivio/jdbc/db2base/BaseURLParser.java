package com.obvivio.jdbc.db2base;

/**
 * Reads a part's connection URL; BaseClassUtility loads the part's own parser by name.
 */
public class BaseURLParser {

    private static String footprint = "$Revision:   1.0  $";
}
