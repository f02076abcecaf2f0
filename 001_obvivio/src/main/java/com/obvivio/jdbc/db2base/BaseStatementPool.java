package com.obvivio.jdbc.db2base;

/**
 * The pool a poolable statement goes back to.
 */
public class BaseStatementPool {

    private static String footprint = "$Revision:   1.0  $";
}
