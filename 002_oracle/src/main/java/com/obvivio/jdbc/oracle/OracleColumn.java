package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.db2base.BaseColumn;

/**
 * A column as the server describes it: its Oracle type code (OCINativeType), maximum length in
 * bytes, precision, scale, nullability and character set form, plus the name.
 */
public class OracleColumn extends BaseColumn
{
	private static String footprint = "$Revision:   1.0  $";

	public int	OCINativeType;
	public int	maxLength;
	public int	charsetId;
	/** 1: database character set, 2: national character set. */
	public int	charsetForm;

	public OracleColumn()
	{
	}
}
