/*
 * Subclass of BaseExceptions that keeps all of its exception building unchanged.
 */
package com.obvivio.jdbc.db2base;

public class BaseExceptions40 extends BaseExceptions {

    private static String footprint = "$Revision:   1.0  $";
}
