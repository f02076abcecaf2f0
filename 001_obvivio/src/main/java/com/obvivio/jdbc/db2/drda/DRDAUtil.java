package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Small helpers of the DRDA layer: code point names for messages, SQLCA token lists, hex text and
 * the DB2 SQL type of a JDBC type.
 */
public class DRDAUtil
{
    private static String footprint = "$Revision:   1.0  $";

    private static final int[] CP_CODES = {
        0x1041, 0x1443, 0x106D, 0x14AC, 0x106E, 0x1219, 0x2001, 0x2201, 0x2002, 0x2003,
        0x2004, 0x2005, 0x2006, 0x200A, 0x200C, 0x200E, 0x200F, 0x2014, 0x1055,
        0x1232, 0x1233, 0x1245, 0x124C, 0x1250, 0x1251, 0x1252, 0x1254, 0x125F,
        0x2204, 0x2207, 0x220D, 0x2218, 0x2408, 0x241A, 0x241B, 0x2412, 0x146C};
    private static final String[] CP_NAMES = {
        "EXCSAT", "EXCSATRD", "ACCSEC", "ACCSECRD", "SECCHK", "SECCHKRM", "ACCRDB", "ACCRDBRM",
        "BGNBND", "INTRDBRQS", "BNDSQLSTT", "CLSQRY", "CNTQRY", "EXCSQLIMM", "OPNQRY", "RDBCMM",
        "RDBRLLBCK", "ENDBND", "SYNCCTL",
        "CMDCHKRM", "MGRLVLRM", "PRCCNVRM", "SYNTAXRM", "CMDNSPRM", "PRMNSPRM", "VALNSPRM",
        "OBJNSPRM", "TRGNSPRM", "RDBNACRM", "ENDQRYRM", "ABNUOWRM", "RDBUPDRM", "SQLCARD",
        "QRYDSC", "QRYDTA", "SQLDTA", "EXTDTA"};

    /**
     * The DDM name of a code point, or its hex value when it has none here.
     */
    public String getNameForCPType(int codePoint)
    {
        for (int i = 0; i < CP_CODES.length; i++)
            if (CP_CODES[i] == codePoint)
                return CP_NAMES[i];
        return "0x" + Integer.toHexString(codePoint & 0xFFFF).toUpperCase();
    }

    /**
     * Splits bytes at each delimiter byte into at most maxTokens strings, decoded by xltor. Null or
     * empty bytes give one empty token.
     */
    public String[] readDelimitedStringFromBytes(byte[] bytes, int maxTokens, short delimiter,
                                                  UtilTransliterator xltor)
        throws UtilException
    {
        ArrayList<String> tokens = new ArrayList<String>();
        int start = 0;
        int length = bytes == null ? 0 : bytes.length;
        for (int i = 0; i <= length && tokens.size() < maxTokens; i++)
        {
            if (i == length || (bytes[i] & 0xFF) == (delimiter & 0xFF))
            {
                tokens.add(xltor.decode(bytes, start, i - start));
                start = i + 1;
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    public String byteToHex(byte b)
    {
        String s = Integer.toHexString(b & 0xFF).toUpperCase();
        return s.length() == 1 ? "0" + s : s;
    }

    /**
     * The DB2 SQL type code for a JDBC type; a nullable column has the code plus one.
     */
    public int JdbcToDB2Type(int jdbcType, boolean nullable)
    {
        int t;
        switch (jdbcType)
        {
            case Types.SMALLINT: case Types.TINYINT: t = 500; break;
            case Types.INTEGER: t = 496; break;
            case Types.BIGINT: t = 492; break;
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: t = 480; break;
            case Types.DECIMAL: case Types.NUMERIC: t = 484; break;
            case Types.CHAR: case Types.NCHAR: t = 452; break;
            case Types.LONGVARCHAR: case Types.LONGNVARCHAR: t = 456; break;
            case Types.DATE: t = 384; break;
            case Types.TIME: t = 388; break;
            case Types.TIMESTAMP: t = 392; break;
            case Types.BLOB: t = 404; break;
            case Types.CLOB: case Types.NCLOB: t = 408; break;
            case Types.BINARY: t = 912; break;
            case Types.VARBINARY: case Types.LONGVARBINARY: t = 908; break;
            case Types.SQLXML: t = 988; break;
            case Types.BOOLEAN: case Types.BIT: t = 2436; break;
            default: t = 448; break;
        }
        return nullable ? t + 1 : t;
    }
}
