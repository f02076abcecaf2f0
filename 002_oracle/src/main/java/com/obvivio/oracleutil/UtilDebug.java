package com.obvivio.oracleutil;

/**
 * Internal consistency checks.
 */
public class UtilDebug {

    private static String footprint = "$Revision:   1.0  $";

    /**
     * Fails with an IllegalStateException carrying message when condition is false.
     */
    public static void DDTek_assert(String message, boolean condition) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
