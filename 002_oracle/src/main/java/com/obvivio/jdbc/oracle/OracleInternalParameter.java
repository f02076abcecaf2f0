/*
 * Holds one bind parameter's type, size, character-set and direction settings, together with its
 * input bytes and returned values, and moves those values over the Net8 stream. setInfo or copy
 * fill in the description. writeData marshals m_nativeDataIn, or the streamed BaseParameter, to a
 * consumer according to m_nativeBindType. readData unmarshals numRows returned values from a
 * provider into per-row arrays. The output getters then read those arrays, checking indexes
 * against the count readData stored, which nullifyOutputValue sets back to zero.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.OracleDataConsumer;
import com.obvivio.jdbc.oracle.net8.OracleDataProvider;
import com.obvivio.jdbc.oracle.net8.OracleNet8Define;
import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.jdbc.db2base.BaseParameter;
import com.obvivio.oracleutil.UtilDebug;
import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.sql.SQLException;

public class OracleInternalParameter 
{
	static private String 	footprint = "$Revision:   1.14.1.0  $";
	public int 				m_nativeBindType;
	public int 				m_precision;
	public int 				m_scale;
	public long 			m_maxlen;
	public int 				m_direction = OracleInternalParameter.IN;
	/**
	 * When not UNKNOWN, this overrides m_direction in isActualOutputParam; setInfo resets it.
	 */
	private int 			m_actualDirection = OracleInternalParameter.UNKNOWN;
	public int 				m_charSetId;
	public int 				m_charSetForm;
	public UtilTransliterator 	m_transliterator;
	
	//data element used to hold parameter value between setXXXXX() and execute()
	public byte[] 			m_nativeDataIn;
	// These fields define the portion of m_nativeDataIn to be written from the buffer
	// during execute.  The buffer may be bigger than we need.
	public int 				m_nativeDataInLength;
	public int 				m_nativeDataInOffset;
	
	// data structure used to hold return values from execute.
	// m_nativeDataOut[i] == null indicates no return value.
	// NB: m_nativeDataOut represents an array of values for binding an array of INOUT or OUT
	// parameters for parameter batching.  If parameter batching is not used, m_nativeDataOut would 
	// have just one element.  
	private byte[][] 		m_nativeDataOut;	// m_nativeDataOut[i][j]
	/**
	 * Parallel to m_nativeDataOut; rows whose value is null keep length 0.
	 */
	private int[]			m_nativeDataOutLength;
	/**
	 * Number of rows from the last readData; the indexed getters reject any index at or above it.
	 */
	private int				m_numOutputValues=0;

	// the BaseParameter object whose value is streamed; the reference may change
	// for the same InternalParameter because of repetitive setXXX() method calls.
	public BaseParameter	m_baseParameter;

	// array of output columns
	public OracleColumn		m_columnDescriptions[];

	// parameter modes
	public static final byte IN = (byte)0x20;
	/**
	 * IN and OUT are separate bits, so isActualOutputParam checks only for the OUT bit.
	 */
	public static final byte OUT = (byte)0x10;
	public static final byte UNKNOWN = (byte)0xFF;
    /**
     * Shared zero-length array for empty values, so their recorded length is 0, while null rows
     * stay null.
     */
    private static byte[]   nullValue = new byte[0];
	
	public void setInfo (
		int nativeBindType,
		int precision,
		int scale,
		int maxlen,
		int charSetId,
		int charSetForm,
		UtilTransliterator transliterator
	)
	{
		// Replaces the type description and clears any streamed parameter and actual direction
		// from earlier use; m_direction and the data buffers are kept.
		m_nativeBindType = nativeBindType;
		m_precision = precision;
		m_scale = scale;
		m_maxlen = maxlen;
		m_charSetId = charSetId;
		m_charSetForm = charSetForm;
		m_transliterator = transliterator;
		m_baseParameter =null;
		m_actualDirection = UNKNOWN;
	}

	public boolean isActualOutputParam()
	{
		// Example: m_direction OUT with actual direction IN gives false, since a set actual
		// direction decides on its own.
		if(m_actualDirection == UNKNOWN)
			return (m_direction&OUT) != 0;
		else
			return (m_actualDirection&OUT) != 0;
	}

	public void setActualDirection ( int direction )
	{
		m_actualDirection = direction;
	}

	public void nullifyOutputValue ()
	{
		// Only the count is cleared: the arrays stay, but every indexed getter then throws 7049
		// and getNumOutputValues returns 0.
		m_numOutputValues = 0;
	}

	public void copy (OracleInternalParameter other)
	{
		// Copies the description, direction and streamed parameter, but not the input bytes or
		// output arrays.
		m_nativeBindType = other.m_nativeBindType;
		m_precision = other.m_precision;
		m_scale = other.m_scale;
		m_maxlen = other.m_maxlen;
		m_charSetId = other.m_charSetId;
		m_charSetForm = other.m_charSetForm;
		m_transliterator = other.m_transliterator;
		m_direction = other.m_direction;
		m_actualDirection = other.m_actualDirection;
		m_baseParameter = other.m_baseParameter;
	}

	public byte[] getSingleOutputValue (BaseExceptions exceptions) throws SQLException
	{
		// Throws 7049 only when more than one value was read; otherwise it returns element 0.
		if ( m_numOutputValues > 1)
			throw exceptions.getException( 7049);
		else return m_nativeDataOut[0];
	}

	public int getSingleOutputValueLength (BaseExceptions exceptions) throws SQLException
	{
		if ( m_numOutputValues > 1 )
			throw exceptions.getException( 7049);
		else return m_nativeDataOutLength[0];
	}

	public byte[] getOutputValue (int i, BaseExceptions exceptions) throws SQLException
	{
		if ( i >= m_numOutputValues )
			throw exceptions.getException( 7049);
		else return m_nativeDataOut[i];
			
	}

	public int getOutputValueLength (int i, BaseExceptions exceptions) throws SQLException
	{
		if ( i >= m_numOutputValues )
			throw exceptions.getException( 7049);
		else return m_nativeDataOutLength[i];
			
		
	}

	public byte[][] getAllOutputValues() 
	{
		// Returns the internal array itself, with one entry per row of the last readData.
		return m_nativeDataOut;
	}

	public int getNumOutputValues()	
	{
		// A single row that came back null counts as no output.
		if ( m_numOutputValues == 1 && m_nativeDataOut[0] == null) 
			return 0;
		else
			return m_numOutputValues;
	}

	public void setupNativeDataInBuffer(int size)	
	{
		// The buffer is reused when it is large enough and otherwise replaced by one of exactly
		// size bytes; old contents are not cleared.
		if ( m_nativeDataIn == null || size > m_nativeDataIn.length )
			m_nativeDataIn = new byte[size];
	}

	public void readData(int numRows, OracleDataProvider tmpProvider) throws UtilException, SQLException
	{
		byte[] 	cltData = null;
		byte[] 	bindData = null;
		// Fresh arrays of numRows entries are made on each call, so values from an earlier execute
		// are dropped.
		m_nativeDataOut = new byte[numRows][];
		m_nativeDataOutLength = new int[numRows];
		m_numOutputValues = numRows;

		switch( m_nativeBindType )
		{
		case OracleNet8Define.ORA_VARCHAR:
		case OracleNet8Define.ORA_NUMBER:
		case OracleNet8Define.ORA_VARNUM:
		case OracleNet8Define.ORA_LONG:
		case OracleNet8Define.ORA_ROWID2:
		case OracleNet8Define.ORA_DATE:
		case OracleNet8Define.ORA_RAW:
		case OracleNet8Define.ORA_LONG_RAW:
		case OracleNet8Define.ORA_CHAR:
		case OracleNet8Define.ORA_BINARY_FLOAT:
		case OracleNet8Define.ORA_BINARY_DOUBLE:
		case OracleNet8Define.ORA_RESULT_SET:
		case OracleNet8Define.ORA_ROWID:
		case OracleNet8Define.ORA_TIMESTAMP:
		case OracleNet8Define.ORA_TIMESTAMPTZ:
		case OracleNet8Define.ORA_UROWID:
		case OracleNet8Define.ORA_TIMESTAMPLTZ:
				// Each row is a CLR value, read with limit argument 4000, followed by a B2
				// indicator: 0 keeps the value and any other value stores null.
				for ( int i=0; i < numRows; i++ )
				{
					byte[] normalOutBuffer = tmpProvider.readCLR( 4000);
					if( tmpProvider.readB2() == 0)
					{
						m_nativeDataOut[i] = normalOutBuffer;
						m_nativeDataOutLength[i] = normalOutBuffer.length;
					}
					else
						m_nativeDataOut[i] = null;					
				}

				break;

		case OracleNet8Define.ORA_NAMED_TYPE:
			for ( int i=0; i < numRows; i++ )
			{
				// Three length-prefixed chunks come first and are read only to advance the stream;
				// their bytes are overwritten by the value read below.
				int getDataLen = tmpProvider.readB4();
				if(getDataLen > 0)
				{
					bindData = tmpProvider.readCLR( getDataLen);
				}
				getDataLen = tmpProvider.readB4();
				if(getDataLen > 0 )
				{
					bindData = tmpProvider.readCLR( getDataLen);
				}
				getDataLen = tmpProvider.readB4();
				if(getDataLen > 0)
				{
					bindData = tmpProvider.readCLR( getDataLen);
				}
				tmpProvider.readB2();
				// After a B2, dataOutLen gives the value's length, followed by another B2 that is
				// skipped.
				int dataOutLen = tmpProvider.readB4();
				tmpProvider.readB2();

				if(dataOutLen > 0)
				{
					bindData = tmpProvider.readCLR( dataOutLen);

					// The header bytes choose either the empty array or how many leading bytes to
					// drop before copying the rest.
					if (bindData[4] == 0x01)
						cltData = nullValue;
					else{
						int skip = 0;
						if (bindData[2] == (byte)254){
							if (bindData[9] == 0x02){
								if (bindData[8] == 0x01){
									cltData = nullValue;
								}
								else if (bindData[10] == 0x02){
									cltData = nullValue;
								}
								else if (bindData[11] == 0x19){
									skip = 32;
								}
								else
									skip = 12;
							}
							else	
								skip = 12;
						}
						else if (bindData[7] == 0x19){
							//TIME_TZ
							skip = 28;
						}
						else if(bindData[7] == 0x14){
							//TIMESTAMP
							skip = 8;
						}
						else{
							//DATE
							skip = 8;
						}
				
						// Example: dataOutLen 20 with skip 8 copies the 12 bytes starting at
						// offset 8. A skip of 0 keeps the empty value set above.
						if (skip != 0) {
							cltData = new byte[dataOutLen - skip];
							System.arraycopy(bindData, skip, cltData, 0, dataOutLen - skip);
						}
					}
				}
				else
					cltData = nullValue;
				
				// As in the other branches, a trailing B2 of 0 keeps the value and any other value
				// stores null.
				if(tmpProvider.readB2() == 0)
				{	
					m_nativeDataOut[i] = cltData;
					m_nativeDataOutLength[i] = cltData.length;
				} 
				else 
				{
					m_nativeDataOut[i] = null;					
				}
			}

            break;
		
		case OracleNet8Define.ORA_CLOB:
		case OracleNet8Define.ORA_BLOB:
		case OracleNet8Define.ORA_BFILE:
			for ( int i=0; i < numRows; i++ )
			{
				// A zero B4 means no value bytes follow for this row: an empty value.
				if ( tmpProvider.readB4() !=0)
					cltData = tmpProvider.readCLR( (int)m_maxlen );
				else
					cltData = nullValue;

				if(tmpProvider.readB2() == 0)
				{	
					m_nativeDataOut[i] = cltData;
					m_nativeDataOutLength[i] = cltData.length;
				}
				else
					m_nativeDataOut[i] = null;							
			}
			
			break;
		default:
			// Any other bind type asserts, leaving every row null while the count stays numRows.
			UtilDebug.DDTek_assert( "Unexpected output parameter type", false);
			break;

		}
	}

	public void writeData ( OracleDataConsumer dataConsumer) throws UtilException {
		try {

			// Plain types write a single zero byte when there is no input, and otherwise the CLR
			// slice of m_nativeDataInLength bytes starting at m_nativeDataInOffset.
			switch ( m_nativeBindType ) {
				
				case OracleNet8Define.ORA_CLOB:
				case OracleNet8Define.ORA_BLOB:
				case OracleNet8Define.ORA_BFILE:
					// Types 112/113/114 send their max length first, then the same value as the plain
					// types below.
					dataConsumer.writeB4(m_maxlen);	// the maxlength
					// fall through

				case OracleNet8Define.ORA_VARNUM:
				case OracleNet8Define.ORA_DATE:
				case OracleNet8Define.ORA_CHAR:
				case OracleNet8Define.ORA_BINARY_FLOAT:
				case OracleNet8Define.ORA_BINARY_DOUBLE:
				case OracleNet8Define.ORA_RESULT_SET:
				case OracleNet8Define.ORA_TIMESTAMP:
				case OracleNet8Define.ORA_TIMESTAMPTZ:
				case OracleNet8Define.ORA_TIMESTAMPLTZ:
					if (m_nativeDataIn == null)
						dataConsumer.writeByte((byte)0);
					else
						dataConsumer.writeCLR( m_nativeDataIn, m_nativeDataInOffset, m_nativeDataInLength);
					break;
				
				// For VARCHAR and LONG a set m_baseParameter takes precedence: its character
				// stream is written through m_transliterator instead of m_nativeDataIn.
				case OracleNet8Define.ORA_VARCHAR:
				case OracleNet8Define.ORA_LONG:
					// stream the character data if a streaming parameter is set
					if (m_baseParameter != null) 
						dataConsumer.writeCLR( m_baseParameter.getCharacterStreamReader(-1, m_baseParameter.connection, m_baseParameter.connection.getExceptions()), m_transliterator);
					else	if (m_nativeDataIn == null)
						dataConsumer.writeByte((byte)0);
					else
						dataConsumer.writeCLR( m_nativeDataIn, m_nativeDataInOffset, m_nativeDataInLength);
					
					break;
				
				// Raw types likewise prefer the parameter's binary stream, which is written
				// without transliteration.
				case OracleNet8Define.ORA_RAW:
				case OracleNet8Define.ORA_LONG_RAW:
					if (m_baseParameter != null) 
						dataConsumer.writeCLR( m_baseParameter.getBinaryStream(-1, m_baseParameter.connection, m_baseParameter.connection.getExceptions()));
					else	if( m_nativeDataIn == null )
						dataConsumer.writeByte((byte)0);
					else
						dataConsumer.writeCLR( m_nativeDataIn, m_nativeDataInOffset, m_nativeDataInLength);
					
					break;			

				// With no input, a named type sends three zeros, B2 0, B4 0 and B2 1. Otherwise it
				// sends four zero bytes, then the length and 1 as B2 fields, then the value.
				case OracleNet8Define.ORA_NAMED_TYPE:
					if ( m_nativeDataIn == null )
					{
						dataConsumer.writeZero();
						dataConsumer.writeZero();
						dataConsumer.writeZero();
						dataConsumer.writeB2((short)0);
						dataConsumer.writeB4(0);
						dataConsumer.writeB2((short)1);
					} else
					{
					    // All  zero addresses
						dataConsumer.writeZeros(4);
						// The length is cast to short, so the B2 field carries only its low 16
						// bits.
						dataConsumer.writeB2((short)m_nativeDataInLength);
						dataConsumer.writeB2((short)1);
						dataConsumer.writeCLR( m_nativeDataIn, m_nativeDataInOffset, m_nativeDataInLength);
					}
		
					break;
			
				default:
					UtilDebug.DDTek_assert( "Unexpected data type", false);
					break;

			}	// end of switch  	
		} // end of try block    
		catch( Exception e ) 
		{
			// Any failure, stream errors included, becomes UtilException 1030, and the original
			// exception is not attached.
			throw new UtilException( 1030 );
		}
		
	}  
}  // end of OracleInternalParameter
