package com.obvivio.jdbc.db2base;

/**
 * This class defines a client information.  This information 
 * can be set/get in a connection.
 * 
 */
public class BaseClientInfo {
    /**
     * Fields are public and unchecked. maxLen is boxed and may be null, and getData passes it on
     * unchanged.
     */
    private static String footprint =
        "$Revision:   1.0.3.0  $";

    /** Property Name */
    public String name;
    
    /** Maximum length of the value */
    public Integer maxLen;
    
    /** Default Value */
    public String  defaultValue;
    
    /** Description */
    public String description;
}
