package com.obvivio.jdbc.db2.drda;

/**
 * DDM code points and DSS values shared by the DRDA classes. Requests extend it so the names can
 * be used without a prefix.
 */
public class DRDAConstants
{
    private static String footprint = "$Revision:   1.0  $";

    // DSS header
    public static final int DSS_ID = 0xD0;
    public static final int DSS_RQSDSS = 1;
    public static final int DSS_RPYDSS = 2;
    public static final int DSS_OBJDSS = 3;
    public static final int DSS_ENCOBJDSS = 4;
    public static final int DSS_CHAINED = 0x40;
    public static final int DSS_CONTINUE_ON_ERROR = 0x20;
    public static final int DSS_SAME_CORRELATOR = 0x10;
    public static final int DSS_CONTINUED = 0x8000;
    public static final int DSS_MAX_SEGMENT = 32767;

    // commands and replies of the login
    public static final int EXCSAT = 0x1041;
    public static final int EXCSATRD = 0x1443;
    public static final int ACCSEC = 0x106D;
    public static final int ACCSECRD = 0x14AC;
    public static final int SECCHK = 0x106E;
    public static final int SECCHKRM = 0x1219;
    public static final int ACCRDB = 0x2001;
    public static final int ACCRDBRM = 0x2201;
    public static final int INTRDBRQS = 0x2003;

    // parameters
    public static final int EXTNAM = 0x115E;
    public static final int MGRLVLLS = 0x1404;
    public static final int SRVCLSNM = 0x1147;
    public static final int SRVNAM = 0x116D;
    public static final int SRVRLSLV = 0x115A;
    public static final int SECMEC = 0x11A2;
    public static final int SECTKN = 0x11DC;
    public static final int SECCHKCD = 0x11A4;
    public static final int USRID = 0x11A0;
    public static final int PASSWORD = 0x11A1;
    public static final int NEWPASSWORD = 0x11DE;
    public static final int RDBNAM = 0x2110;
    public static final int SVRCOD = 0x1149;
    public static final int PRDID = 0x112E;
    public static final int TYPDEFNAM = 0x002F;
    public static final int TYPDEFOVR = 0x0035;
    public static final int CCSIDSBC = 0x119C;
    public static final int CCSIDDBC = 0x119D;
    public static final int CCSIDMBC = 0x119E;
    public static final int CRRTKN = 0x2135;
    public static final int RDBINTTKN = 0x2103;
    public static final int PKGNAM = 0x210A;
    public static final int PKGNAMCT = 0x2112;
    public static final int PKGNAMCSN = 0x2113;
}
