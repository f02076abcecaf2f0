package com.obvivio.jdbc.oracle;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;
import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.jdbc.oracle.net8.OracleNet8Define;
import com.obvivio.jdbc.oraclebase.BaseBulkReader;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Rows in the direct path stream, for the load columns in order. A row is its length (4 bytes,
 * big-endian) and one field per column: 0xFF for null, else the length (one byte up to 0xFD, or
 * 0xFE and 4 bytes) and the value in the column type's server form: NUMBER (2) as the server's
 * base-100 number bytes, DATE (12) as 7 bytes, RAW/LONG RAW/BLOB (23, 24, 113) as the bytes, the
 * other types as characters in the column's character set. addRow encodes the reader's current
 * row after the accepted ones; acceptRow keeps it, a failed addRow leaves it out.
 */
public class OracleDataBuffer
{
	private static String footprint = "$Revision:   1.0  $";

	/** Accepted bytes after which the buffer takes no more rows. */
	protected static final int MAX_BYTES = 65536;

	public int							m_maxRows;
	protected OracleColumn[]			m_columns;
	protected int[]						m_mappings;
	protected BaseBulkReader			m_reader;
	protected BaseExceptions			m_exceptions;
	protected UtilTransliterator		m_transliterator;
	protected UtilTransliterator		m_nationalTransliterator;
	protected int						m_rowsInBuffer;
	protected int						m_acceptedLength;
	protected int						m_rowLength;
	private byte[]						m_data = new byte[4096];
	private ByteArrayOutputStream		m_row = new ByteArrayOutputStream();

	protected OracleDataBuffer( OracleImplConnection implConn, OracleColumn[] columns, BaseExceptions exceptions,
								BaseBulkReader reader, int[] mappings, int maxRows )
	{
		m_columns = columns;
		m_exceptions = exceptions;
		m_reader = reader;
		m_mappings = mappings;
		m_maxRows = maxRows > 0 ? maxRows : 2048;
		m_transliterator = implConn.comm.transliterator;
		m_nationalTransliterator = implConn.comm.transliteratorForNationalCharset != null ?
				implConn.comm.transliteratorForNationalCharset : m_transliterator;
	}

	/**
	 * A paged buffer when there are LONG or LOB columns, whose values may be large; the same
	 * stream for every stream version.
	 */
	public static OracleDataBuffer createDataBuffer( OracleImplConnection implConn, OracleColumn[] columns,
			BaseExceptions exceptions, BaseBulkReader reader, int[] mappings, int maxRows, short streamVersion )
	{
		if ( OracleImplConnection.containsLongsOrLOBs( columns ) )
			return new OracleDataBufferPaged( implConn, columns, exceptions, reader, mappings, maxRows );
		return new OracleDataBuffer( implConn, columns, exceptions, reader, mappings, maxRows );
	}

	public void clear()
	{
		m_rowsInBuffer = 0;
		m_acceptedLength = 0;
		m_rowLength = 0;
	}

	public boolean getRoomForAnotherRow()
	{
		return m_rowsInBuffer < m_maxRows && m_acceptedLength < MAX_BYTES;
	}

	public int getRowsInBuffer()
	{
		return m_rowsInBuffer;
	}

	public int getDataLength()
	{
		return m_acceptedLength;
	}

	/**
	 * Encodes the reader's current row; a value the column cannot take throws and the row is left
	 * out.
	 */
	public void addRow() throws SQLException
	{
		m_rowLength = 0;
		m_row.reset();
		m_row.write( 0 ); m_row.write( 0 ); m_row.write( 0 ); m_row.write( 0 );
		for ( int i = 0; i < m_columns.length; i++ )
			addValue( m_columns[i], m_reader.getObject( m_mappings[i] + 1 ) );
		byte[] row = m_row.toByteArray();
		int length = row.length - 4;
		row[0] = (byte) ( length >> 24 );
		row[1] = (byte) ( length >> 16 );
		row[2] = (byte) ( length >> 8 );
		row[3] = (byte) length;
		store( m_acceptedLength, row, row.length );
		m_rowLength = row.length;
	}

	public void acceptRow()
	{
		m_acceptedLength += m_rowLength;
		m_rowLength = 0;
		m_rowsInBuffer++;
	}

	protected void store( int offset, byte[] bytes, int length )
	{
		if ( offset + length > m_data.length )
		{
			byte[] larger = new byte[Math.max( m_data.length * 2, offset + length )];
			System.arraycopy( m_data, 0, larger, 0, offset );
			m_data = larger;
		}
		System.arraycopy( bytes, 0, m_data, offset, length );
	}

	/**
	 * Copies length bytes of the stream from offset, for the writer.
	 */
	public int read( int offset, byte[] dest, int destOffset, int length )
	{
		System.arraycopy( m_data, offset, dest, destOffset, length );
		return length;
	}

	private void addValue( OracleColumn col, Object value ) throws SQLException
	{
		if ( value == null )
		{
			if ( !col.nullable )
				throw error( col, "null is not allowed", "23000" );
			m_row.write( 0xFF );
			return;
		}
		byte[] data;
		try
		{
			switch ( col.OCINativeType )
			{
				case OracleNet8Define.ORA_NUMBER:
					BigDecimal number = new BigDecimal( value.toString().trim() );
					data = OracleVNU.convertBigDecimalToVNU( number );
					if ( data == null )
						throw error( col, "number out of range: " + number, "22003" );
					break;
				case OracleNet8Define.ORA_DATE:
					data = encodeDate( value );
					break;
				case OracleNet8Define.ORA_RAW: case OracleNet8Define.ORA_LONG_RAW: case OracleNet8Define.ORA_BLOB:
					if ( !( value instanceof byte[] ) )
						throw error( col, "bytes expected", "22005" );
					data = (byte[]) value;
					break;
				default:
					data = ( col.charsetForm == 2 ? m_nationalTransliterator : m_transliterator ).encode( value.toString() );
			}
		}
		catch ( NumberFormatException e )
		{
			throw error( col, "not a number: " + value, "22018" );
		}
		catch ( IllegalArgumentException e )
		{
			throw error( col, "not a date: " + value, "22007" );
		}
		catch ( UtilException e )
		{
			throw m_exceptions.getException( e );
		}
		if ( col.maxLength > 0 && data.length > col.maxLength &&
			 ( col.OCINativeType == OracleNet8Define.ORA_VARCHAR || col.OCINativeType == OracleNet8Define.ORA_CHAR || col.OCINativeType == OracleNet8Define.ORA_RAW ) )
			throw error( col, "value too large (" + data.length + " > " + col.maxLength + ")", "22001" );
		if ( data.length < 0xFE )
			m_row.write( data.length );
		else
		{
			m_row.write( 0xFE );
			m_row.write( data.length >> 24 ); m_row.write( data.length >> 16 );
			m_row.write( data.length >> 8 ); m_row.write( data.length );
		}
		m_row.write( data, 0, data.length );
	}

	private SQLException error( OracleColumn col, String text, String sqlState )
	{
		return m_exceptions.getException( 6001, new String[] { "Column " + col.name + ": " + text }, sqlState );
	}

	/**
	 * Century + 100, year in century + 100, month, day, hour + 1, minute + 1, second + 1.
	 */
	private byte[] encodeDate( Object value )
	{
		LocalDateTime t;
		if ( value instanceof java.util.Date )
			t = new java.sql.Timestamp( ( (java.util.Date) value ).getTime() ).toLocalDateTime();
		else if ( value instanceof LocalDateTime )
			t = (LocalDateTime) value;
		else if ( value instanceof LocalDate )
			t = ( (LocalDate) value ).atStartOfDay();
		else if ( value.toString().trim().length() <= 10 )
			t = java.sql.Date.valueOf( value.toString().trim() ).toLocalDate().atStartOfDay();
		else
			t = java.sql.Timestamp.valueOf( value.toString().trim() ).toLocalDateTime();
		return new byte[] { (byte) ( t.getYear() / 100 + 100 ), (byte) ( t.getYear() % 100 + 100 ),
			(byte) t.getMonthValue(), (byte) t.getDayOfMonth(), (byte) ( t.getHour() + 1 ),
			(byte) ( t.getMinute() + 1 ), (byte) ( t.getSecond() + 1 ) };
	}
}
