package com.obvivio.jdbc.db2base;

/**
 * A part's driver; BaseClassUtility takes the part's name from the driver's class name
 * (xxx.DB2Driver gives DB2).
 */
public class BaseDriver {

    private static String footprint = "$Revision:   1.0  $";
}
