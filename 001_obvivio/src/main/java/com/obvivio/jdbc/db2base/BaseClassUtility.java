/*
 * Holds the process-wide class creator, chosen once by JVM version, and resolves driver-specific
 * classes by name. A root name such as "Foo" is taken from a driver's string form and used to load
 * that driver's impl connection and URL parser from its own lowercase subpackage. getConnection
 * joins the two by creating a generic connection through the creator and linking it both ways to
 * the impl connection.
 */
package com.obvivio.jdbc.db2base;

import com.obvivio.db2util.UtilJDKVersionChecker;

public class BaseClassUtility {

    private static String footprint = 
        "$Revision:   3.7.2.0  $";

    /**
     * Set once when this class is first loaded. A reported version below 1.6, such as 1.5, gets
     * the pre-JDBC 4.0 creator, and 1.6 or later gets the 40 classes. The field is public and not
     * final.
     */
    public static BaseClassCreator classCreator=null;
    static {
        if (UtilJDKVersionChecker.getJVMVersion() < 1.6) {
            classCreator = new BaseClassCreatorForPreJDBC40();
        } else {
            classCreator = new BaseClassCreatorForJDBC40();
        }
    };

    /**
     * The driver's toString result must contain its class name followed by Driver after the last
     * dot; see getRootName(String, String).
     */
    protected static String getRootName(BaseDriver d) {
        String name = d.toString();
        return getRootName(name, "Driver");
    }

    protected static BaseConnection getConnection(BaseDriver d) {
        String rootName = getRootName(d);
        return getConnection(rootName);
    }

    public static BaseConnection getConnection(String rootName) {
        BaseConnection c = BaseClassUtility.classCreator.createConnection();
        // The back-reference is set only when an impl class was found; otherwise implConnection
        // stays null and the connection is still returned with its driverName.
        c.implConnection = getImplConnection(rootName);
        if (c.implConnection != null)
            c.implConnection.connection = c;
        c.driverName = rootName;
        return c;
    }

    public static BaseImplConnection getImplConnection(String rootName) {
        BaseImplConnection c = null;
        try {
            // For rootName "Foo" this loads com.obvivio.jdbc.foo.FooImplConnection. Any failure
            // leaves the result null.
            Class<?> baseImplConnectionClass = Class.forName("com.obvivio.jdbc." + 
                rootName.toLowerCase() + "." + rootName + "ImplConnection");
            Object baseImplConnectionObject = baseImplConnectionClass.newInstance();
            c = (BaseImplConnection)baseImplConnectionObject;
        }
        catch (Exception e) {}
        
        return c;
    }

    /**
     * Unlike getImplConnection, a missing class gives a default parser, while instantiation or
     * access failures give null.
     */
    public static BaseURLParser getURLParser(String rootName) {
        BaseURLParser parser = null;
        try {
            Class<?> baseURLParserClass = Class.forName("com.obvivio.jdbc." + 
                rootName.toLowerCase() + "." + rootName + "URLParser");
            Object baseURLParserObject = baseURLParserClass.newInstance();
            parser = (BaseURLParser)baseURLParserObject;
        }
        catch (ClassNotFoundException cnfe) {
            //This class is NOT implemented for many connect drivers.
            //Therefore, we will have to create the default URLParser for
            //connect drivers.
            parser = new BaseURLParserConnectDrivers();
        }
        catch (InstantiationException ie) {}
        catch (IllegalAccessException iae) {}
        return parser;
    }

    /**
     * Takes the text after the last dot up to the first later occurrence of stripString. Example:
     * "com.obvivio.jdbc.foo.FooDriver" with "Driver" sets sp just past the last dot and returns
     * "Foo". If stripString does not occur after that point, indexOf returns -1 and substring
     * throws StringIndexOutOfBoundsException.
     */
    public static String getRootName(String name, String stripString) {
        // get the prefix of name ( xxxx.Driver)
        int pos = 0;
        int nextPos = 0;
        while (true) {
            nextPos = name.indexOf(".", pos + 1);
            if (nextPos == -1) {
                break;
            }
            pos = nextPos;
        }
        int sp = pos + 1;
        nextPos = name.indexOf(stripString, sp);
        return name.substring(sp, nextPos);
    }

    /**
     * Tests a fixed literal, so the result cannot change at run time; exposeCtsIncompatibleOptions
     * always returns the opposite value.
     */
    public static boolean isBrandedSunDriver() {
        return "com.obvivio".indexOf("sun.sql") != -1;
    }
    
    public static boolean exposeCtsIncompatibleOptions() {
        return "com.obvivio".indexOf("sun.sql") == -1;
    }

}
