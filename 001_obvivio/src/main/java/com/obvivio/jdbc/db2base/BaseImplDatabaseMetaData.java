package com.obvivio.jdbc.db2base;

/**
 * The part of database metadata that a part answers from its server.
 */
public abstract class BaseImplDatabaseMetaData {

    private static String footprint = "$Revision:   1.0  $";
}
