/*
 * Copies an Xid's format id and two id arrays and builds their wire layout once, in the
 * constructor; equals and hashCode compare only those formatted bytes, so equal parts make equal
 * DB2Xids whatever Xid they came from.
 */
package com.obvivio.jdbcx.db2;

import javax.transaction.xa.Xid;

/**
 * A transaction branch identifier. formatted holds it as the sync requests send it: format id,
 * global transaction id length and branch qualifier length (4 bytes each, big-endian), then the
 * two ids.
 */
public class DB2Xid implements Xid
{
    private static String footprint = "$Revision:   1.0  $";

    private int formatId;
    private byte[] globalTransactionId;
    private byte[] branchQualifier;
    public byte[] formatted;
    public int formattedLen;

    public DB2Xid(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
    {
        this.formatId = formatId;
        // Cloned so later changes to the caller's arrays alter neither the stored ids nor
        // formatted; a null array throws NullPointerException here.
        this.globalTransactionId = globalTransactionId.clone();
        this.branchQualifier = branchQualifier.clone();
        // Example: a 3-byte global id and a 2-byte branch qualifier give 12 + 3 + 2 = 17 bytes.
        formattedLen = 12 + globalTransactionId.length + branchQualifier.length;
        formatted = new byte[formattedLen];
        putInt(formatId, 0);
        putInt(globalTransactionId.length, 4);
        putInt(branchQualifier.length, 8);
        System.arraycopy(globalTransactionId, 0, formatted, 12, globalTransactionId.length);
        System.arraycopy(branchQualifier, 0, formatted, 12 + globalTransactionId.length, branchQualifier.length);
    }

    public DB2Xid(Xid xid)
    {
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    private void putInt(int value, int offset)
    {
        // Big-endian: 0x01020304 is stored as 01, 02, 03, 04; each byte cast keeps the low 8 bits
        // of its shift.
        formatted[offset] = (byte)(value >>> 24);
        formatted[offset + 1] = (byte)(value >>> 16);
        formatted[offset + 2] = (byte)(value >>> 8);
        formatted[offset + 3] = (byte)value;
    }

    public int getFormatId()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        // Returns a copy so callers cannot change this Xid's identity.
        return globalTransactionId.clone();
    }

    public byte[] getBranchQualifier()
    {
        return branchQualifier.clone();
    }

    /** The global transaction id followed by the branch qualifier. */
    public byte[] getData()
    {
        byte[] data = new byte[globalTransactionId.length + branchQualifier.length];
        System.arraycopy(globalTransactionId, 0, data, 0, globalTransactionId.length);
        System.arraycopy(branchQualifier, 0, data, globalTransactionId.length, branchQualifier.length);
        return data;
    }

    public boolean equals(Object o)
    {
        // Only another DB2Xid can compare equal; a different Xid class with the same values does
        // not.
        return (o instanceof DB2Xid) && java.util.Arrays.equals(formatted, ((DB2Xid)o).formatted);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(formatted);
    }
}
