package com.obvivio.jdbc.db2.drda;

/**
 * DDM code points shared by the DRDA classes. Requests extend it so the names can be used without
 * a prefix.
 */
public class DRDAConstants
{
    private static String footprint = "$Revision:   1.0  $";

    // package names: PKGNAM, with consistency token, with section number
    public static final int PKGNAM = 0x210A;
    public static final int PKGNAMCT = 0x2112;
    public static final int PKGNAMCSN = 0x2113;
}
