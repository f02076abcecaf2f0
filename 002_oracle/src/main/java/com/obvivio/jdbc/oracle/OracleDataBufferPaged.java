package com.obvivio.jdbc.oracle;

import com.obvivio.db2util.UtilPagedTempBuffer;
import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.jdbc.oraclebase.BaseBulkReader;

/**
 * The data buffer for loads with LONG or LOB columns: the stream is kept in pages, so large
 * values do not need one large array, and only the row count limits a buffer.
 */
public class OracleDataBufferPaged extends OracleDataBuffer
{
	private static String footprint = "$Revision:   1.0  $";

	private UtilPagedTempBuffer m_pages = new UtilPagedTempBuffer();

	protected OracleDataBufferPaged( OracleImplConnection implConn, OracleColumn[] columns, BaseExceptions exceptions,
									 BaseBulkReader reader, int[] mappings, int maxRows )
	{
		super( implConn, columns, exceptions, reader, mappings, maxRows );
	}

	public void clear()
	{
		super.clear();
		m_pages.clear();
	}

	public boolean getRoomForAnotherRow()
	{
		return m_rowsInBuffer < m_maxRows;
	}

	protected void store( int offset, byte[] bytes, int length )
	{
		try
		{
			m_pages.write( offset, bytes, 0, length );
		}
		catch( com.obvivio.db2util.UtilException e )
		{
			// paged memory writes do not fail; the exception is declared for the DRDA callers
			throw new IllegalStateException( e );
		}
	}

	public int read( int offset, byte[] dest, int destOffset, int length )
	{
		return m_pages.read( offset, dest, destOffset, length );
	}
}
