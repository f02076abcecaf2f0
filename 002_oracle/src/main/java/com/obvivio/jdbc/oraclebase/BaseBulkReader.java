package com.obvivio.jdbc.oraclebase;

/**
 * The rows a bulk load reads: each row holds one value per column (a String, a Number, a
 * java.util.Date, a byte[] or null). read() moves to the next row; values are then taken by
 * column number, 1-based.
 */
public class BaseBulkReader
{
	private static String footprint = "$Revision:   1.0  $";

	/** Reader type whose rows are numbered, so rows that fail can be listed by number. */
	public static final int ROWS = 1;

	private Object[][] rows;
	private int currentRow;

	public BaseBulkReader( Object[][] rows )
	{
		this.rows = rows;
		currentRow = 0;
	}

	/** Moves to the next row; false when there is none. */
	public boolean read()
	{
		if ( currentRow >= rows.length )
			return false;
		currentRow++;
		return true;
	}

	/** The value of a column, 1-based, in the current row. */
	public Object getObject( int column )
	{
		return rows[currentRow - 1][column - 1];
	}

	public int getColumnCount()
	{
		return rows.length == 0 ? 0 : rows[0].length;
	}

	public int getReaderType()
	{
		return ROWS;
	}

	/** The current row's number, 1-based; 0 before the first read. */
	public long getCurrentRowNum()
	{
		return currentRow;
	}
}
