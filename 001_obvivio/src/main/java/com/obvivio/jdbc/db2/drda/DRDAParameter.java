/*
 * Holds the fdoca type, length, scale and precision of one statement parameter next to the
 * BaseParameter it belongs to, plus flags for output use, LOB locators, nullability and extended
 * data.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.jdbc.db2base.BaseParameter;

public class DRDAParameter
{
    private static String footprint = "$Revision:   3.3.7.1  $";
    public int fdocaType;
    public int fdocaLen;
    public int fdocaScale;
    public int precision;
    public boolean isOutParam;
    public boolean isLobLocator;
    public long lobLength;
    public boolean isNullable;
    public boolean hasExtendedData;
    public boolean readExtendedData;

    public BaseParameter baseParam;

    /**
     * Every new instance starts non-nullable, with lobLength at -1 and both extended-data flags
     * false, so callers must set these fields after construction.
     */
    public DRDAParameter(BaseParameter baseParam,
                         int fdocaType,
                         int fdocaLen,
                         int fdocaScale,
                         boolean isOutParam,
                         int precision)
    {
        this.baseParam = baseParam;
        this.fdocaType = fdocaType;
        this.fdocaScale = fdocaScale;
        this.fdocaLen = fdocaLen;
        this.isOutParam = isOutParam;
        this.isNullable = false;
        this.lobLength = -1;
        this.precision = precision;
        this.hasExtendedData = false;
        this.readExtendedData = false;
    }

}
