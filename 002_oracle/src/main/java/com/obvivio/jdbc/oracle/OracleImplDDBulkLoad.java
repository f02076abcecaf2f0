/*
 * Loads rows from a bulk reader into an Oracle table with the direct-path protocol. doBulkLoad
 * resolves the table and its columns, reorders the columns with generateMapping, then runs a
 * prepare, repeated loads and a finish. Each exchange appends one sub-packet, registers it as the
 * connection's bulkLoadObject, sends it and receives the reply. The connection then processes the
 * reply into the shared error packet, where a nonzero return code becomes exception 6001.
 * m_prepared and m_cursorID carry the prepared cursor from prepare to load and finish. When built
 * from a statement, the loader serves parameter batching and defers the finish.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.OracleNet8Define;
import com.obvivio.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.obvivio.jdbc.oracle.net8.TTIFUN_DIRECTPATHFINISH;
import com.obvivio.jdbc.oracle.net8.TTIFUN_DIRECTPATHLOAD;
import com.obvivio.jdbc.oracle.net8.TTIFUN_DIRECTPATHPREPARE;
import com.obvivio.jdbc.oracle.net8.TTIOERDataPacket;
import com.obvivio.jdbc.oraclebase.BaseBulkReader;
import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.jdbc.oraclebase.BaseImplDDBulkLoad;
import com.obvivio.oracleutil.UtilDebug;
import com.obvivio.db2util.UtilException;

import java.sql.SQLException;

public class OracleImplDDBulkLoad extends BaseImplDDBulkLoad 
{
	static private String 					footprint = "$Revision:   1.10.1.3  $";
	private OracleImplConnection			m_implConn;
	private BaseExceptions					m_exceptions;
	private OracleNet8NSPTDAPacket			m_NSPTDAPacket;
	private TTIOERDataPacket				m_gTTIoer;
	private OracleImplStatement				m_implStmt;
	private OracleColumn[]					m_bulkLoadColumns;
	private OracleColumn[]					m_mappedColumns;
	private int[]							m_mappings;
	private OracleDataBuffer				m_loadBuffer;
	/**
	 * Defaults to 300 until a prepare reply replaces it; each load sends it, and commitLoadedRows
	 * compares it with 200.
	 */
	private short							m_directPathStreamVersion = 300;	
	/**
	 * True only between a successful prepare and a finish that clears it; while it is true,
	 * doBulkLoad skips the prepare and the error path finishes with action 1.
	 */
	public  boolean							m_prepared = false;
	private TTIFUN_DIRECTPATHPREPARE		m_directPathPrepare;
	private TTIFUN_DIRECTPATHLOAD			m_directPathLoad;
	private TTIFUN_DIRECTPATHFINISH			m_directPathFinish;
	private short							m_cursorID;
	boolean isForParamBatch;
	
	public OracleImplDDBulkLoad( OracleImplConnection implConn ) 
	{
		super( implConn.connection );
		m_implConn = implConn;
		m_implStmt = null;
		m_NSPTDAPacket = new OracleNet8NSPTDAPacket( m_implConn.comm );
		m_gTTIoer = m_implConn.gTTIoer;
		m_exceptions = m_implConn.exceptions;
		isForParamBatch = false;
	}

	/**
	 * Statement-bound loader for parameter batching: errors are read into the statement's error
	 * packet and built by the communication layer's exceptions.
	 */
	public OracleImplDDBulkLoad( OracleImplStatement implStmt)
	{	
		super ( implStmt.implConn.connection );
		m_implStmt = implStmt;
		m_implConn = implStmt.implConn;
		m_NSPTDAPacket = new OracleNet8NSPTDAPacket( m_implConn.comm );
		m_gTTIoer = m_implStmt.gTTIoer;
		m_exceptions = m_implConn.comm.exceptions;
		isForParamBatch = true;
	}
	
	// Initialize the column descriptions for the table
	public void setColumnDescriptions( OracleColumn[] bulkLoadColumns ) 
	{
		m_bulkLoadColumns = bulkLoadColumns;
	}
	
	// Generate the mappings between the Bulk Reader column descriptions and the load column
	// descriptions.  LONG (RAW) columns go last, if there are any.  LOB columns come just
	// before LONG (RAW) if there are any.
	private void generateMapping() 
	{
		int mappedIndex=0;
		// m_mappings[k] is the source index of the k-th load column. For columns NUMBER, CLOB,
		// LONG, VARCHAR the load order is NUMBER, VARCHAR, CLOB, LONG, so m_mappings is {0, 3, 1,
		// 2}.
		m_mappings = new int[m_bulkLoadColumns.length];
		m_mappedColumns = new OracleColumn[m_bulkLoadColumns.length];
		
		// lobColIndex is sized to the column count, its worst case, and lobIndex is its last
		// filled slot, or -1 when the table has no LOB.
		int longColIndex=-1; int[] lobColIndex = new int[m_bulkLoadColumns.length]; int lobIndex=-1;
		OracleColumn col;
		for( int index=0; index<m_bulkLoadColumns.length; ++index ) 
		{
			col = m_bulkLoadColumns[index];
			if(( col.OCINativeType == OracleNet8Define.ORA_LONG) || (col.OCINativeType == OracleNet8Define.ORA_LONG_RAW)) 
				longColIndex = index;
			else if (( col.OCINativeType == OracleNet8Define.ORA_CLOB) || (col.OCINativeType == OracleNet8Define.ORA_BLOB) )
			{
				++lobIndex; 
				lobColIndex[lobIndex] = index;
			}

			else 
			{
				m_mappedColumns[mappedIndex] = col;
				m_mappings[mappedIndex] = index;
				++mappedIndex;
			} 
		}

		if ( lobIndex != -1 )
			for( int lobcol = 0; lobcol <= lobIndex; ++lobcol )
			{
				m_mappedColumns[mappedIndex]=m_bulkLoadColumns[lobColIndex[lobcol]];
				m_mappings[mappedIndex] = lobColIndex[lobcol];
				++mappedIndex;
			}

		if ( longColIndex != -1)
		{
			m_mappedColumns[mappedIndex] = m_bulkLoadColumns[longColIndex];
			m_mappings[mappedIndex] = longColIndex;
		}
    }

	//TTIFUN_DIRECTPATHPREPARE: marshal and send, receive, unmarshal
	private void directPathPrepare () throws SQLException 
	{

		// The server prepares the columns in mapped order, which matches the m_mappings given to
		// the data buffer in doBulkLoad.
		m_directPathPrepare.setMappedColumns(m_mappedColumns);
		m_NSPTDAPacket.appendTTISubPacket( m_directPathPrepare );
		m_implConn.bulkLoadObject = m_directPathPrepare;
		m_NSPTDAPacket.sendRequest();
		m_NSPTDAPacket.receiveReply();
		// Cleared before processing so that a return code left from an earlier exchange is not
		// read as this reply's error.
		m_gTTIoer.retCode = 0;	
		m_implConn.processReply( m_directPathPrepare, m_gTTIoer);
		
		// Cursor ID and stream version are taken before the error check; m_prepared is set only
		// after it, so a failed prepare leaves directPathFinish a no-op.
		m_cursorID = m_directPathPrepare.getCursorID();
		UtilDebug.DDTek_assert( "cursor IDs don't match", (m_cursorID == m_gTTIoer.getCursorID()));
		m_directPathStreamVersion = m_directPathPrepare.getDirectPathStreamVersion();			
		if ( m_gTTIoer.retCode !=0)
		{
			String[] args = {m_gTTIoer.errMsg};
			throw m_exceptions.getException(
						6001 ,args,m_gTTIoer.getSQLState(), m_gTTIoer.retCode );
		}

		m_prepared = true;
	}	
	
	//TTIFUN_DIRECTPATHLOAD
	private void directPathLoad() throws SQLException 
	{		
		m_directPathLoad.setCursorID(m_cursorID);
		m_directPathLoad.setLoadBuffer(m_loadBuffer);
		m_directPathLoad.setDirectPathStreamVersion(m_directPathStreamVersion);
		m_NSPTDAPacket.appendTTISubPacket(m_directPathLoad);
		m_implConn.bulkLoadObject=m_directPathLoad;
		m_NSPTDAPacket.sendRequest();
		m_NSPTDAPacket.receiveReply();
		m_gTTIoer.retCode = 0;
		m_implConn.processReply(m_directPathLoad, m_gTTIoer);
		if ( m_gTTIoer.retCode !=0)
		{
			String[] args = {m_gTTIoer.errMsg};
			throw m_exceptions.getException(
						6001 ,args,m_gTTIoer.getSQLState(), m_gTTIoer.retCode );
		}
	}

	//TTIFUN_DIRECTPATHFINISH: action = commit, done, or abort
	public void directPathFinish( byte action ) throws SQLException 
	{
		if (!m_prepared) return;
		m_directPathFinish.setCursorID(m_cursorID);
		m_directPathFinish.setAction(action);
		m_NSPTDAPacket.appendTTISubPacket(m_directPathFinish);
		m_implConn.bulkLoadObject = m_directPathFinish;
		m_NSPTDAPacket.sendRequest();
		m_NSPTDAPacket.receiveReply();
		m_gTTIoer.retCode = 0;
		m_implConn.processReply(m_directPathFinish, m_gTTIoer);
		if ( m_gTTIoer.retCode != 0)
		{
			String[] args = {m_gTTIoer.errMsg};
			throw m_exceptions.getException(
					6001 ,args, m_gTTIoer.getSQLState(), m_gTTIoer.retCode );
		}
	}

	/**
	 * Fills the load buffer row by row until it is full or the reader is empty, and sends each
	 * nonempty buffer with directPathLoad. It repeats until newTargetsLength rows have been
	 * accepted, adds each load's server row count to rows[0], and returns whether the reader still
	 * has a row.
	 */
	private boolean writeBatchToServer(BaseBulkReader bulkReader, 
									   int 				newTargetsLength, long[] rows ) throws SQLException
	{
		int 		i = 0;
		boolean 	bulkReaderHasData = true;
		
		// Zero means no target, so the loop stops only when the reader runs out.
		if ( newTargetsLength ==0 ) {newTargetsLength=Integer.MAX_VALUE;}
		while ( i<newTargetsLength && bulkReaderHasData )
		{
			try 
			{
				m_loadBuffer.clear();
				while (m_loadBuffer.getRoomForAnotherRow()&& bulkReaderHasData )
				{  
					// Counts every row tried, rejected ones too, and doBulkLoad measures rowLimit
					// against this count; i counts only accepted rows.
					this.rows ++;
					try
					{
						m_loadBuffer.addRow();
						m_loadBuffer.acceptRow();
						i++;
					}
					catch( SQLException batchupdatex )
					{
						// In parameter batching a failed row goes to the statement's batch error
						// handling instead of the tolerance count.
						if (isForParamBatch)
							m_implStmt.generateBatchUpdateException(batchupdatex );
						else
						{
							if ( bulkReader.getReaderType() == BaseBulkReader.ROWS )
							{
								discardList.add(new Long(bulkReader.getCurrentRowNum()));
							}
							logExceptions( batchupdatex );
							this.errorCount++;
							// A tolerance of -1 means no limit; with a tolerance of 2, the third
							// rejected row throws 6175.
							if ((this.errorTolerance != -1) && (this.errorCount > this.errorTolerance)) 
							{
								logExceptions( "Error tolerance limit exceeded.\n", null );
								throw m_exceptions.getException(6175, "HY000");
							}
						}
					}
					// addRow uses the reader's current row, so the reader advances after each row,
					// failed or not; doBulkLoad does the first read.
					bulkReaderHasData = bulkReader.read();
				} 
			}
			catch (SQLException e)
			{	
				throw e;
			}
			catch (Exception e) 
			{
				throw m_exceptions.getException(e);			
			}
			if ( m_loadBuffer.getRowsInBuffer() > 0 )
			{	
				this.directPathLoad();
				// rows is a one-element array so that the loaded count reaches doBulkLoad; after
				// each load it adds the current row number reported in the error packet.
				rows[0] += m_gTTIoer.curRowNumber;
			}
		}//end big while
		return bulkReaderHasData;
	}

	protected void commitLoadedRows( boolean bulkReaderHasData ) throws SQLException 
	{
		// With more rows ahead, an unpaged buffer and a stream version other than 200, it finishes
		// with action 4 and keeps m_prepared so the next batch reuses the cursor. Otherwise it
		// finishes with action 2 and clears m_prepared so the next batch prepares again.
		if ( bulkReaderHasData && (!( m_loadBuffer instanceof OracleDataBufferPaged )) &&
			 m_directPathStreamVersion != 200 )
		{
			this.directPathFinish((byte) 4);
		}
		else
		{
			this.directPathFinish((byte) 2);
			m_prepared = false;
		}
	}

	protected long doBulkLoad() throws SQLException 
	{
		OracleColumn[]			tabCols;
		long[]					rows = new long[1];
		
		// timeout is in seconds and is set on the socket in milliseconds, then reset to 0 in the
		// finally block; failures to set it are ignored.
		if (timeout > 0)
		{
			try { m_implConn.comm.socket.setSoTimeout((int)timeout * 1000); }
			catch ( Exception e ) {}
		}
        
		try 
		{
			// Split the full table name into schema and table name
			int index;
			String fulltableName= getTableName();
			String schemaName = null;
			String tableName = null;
            
			// Splits at the first dot only: "S.T" gives schema "S" and table "T", and "a.b.c"
			// gives schema "a" and table "b.c". The table is described in its schema when one is
			// given.
			index= fulltableName.indexOf( '.' , 0 );
			if (index != -1 )
			{
				schemaName	= fulltableName.substring(0,index).trim();
				tableName	= fulltableName.substring(index +1).trim();
			}
			else
			{
				tableName = fulltableName.trim();
			}
			// if user did not call setColumnDescription then we have
			// to describe the table.
			if ( m_bulkLoadColumns == null )
			{
				// Columns are described with the pattern "*", qualified by schema when one was
				// given; a null result throws 6167.
				tabCols = m_implConn.getColumnDescriptionsForTable(
					schemaName == null ? tableName : schemaName + "." + tableName, "*" );
		
				if ( tabCols == null )
					throw connection.getExceptions().getException( 6167);

				// Below server version 902000000, tables with LONG or LOB columns go to the base
				// class's load instead of direct path.
				if (( m_implConn.oracleServerVersion < 902000000) && ( OracleImplConnection.containsLongsOrLOBs ( tabCols )))
				{
					m_bulkLoadColumns = tabCols;
					return super.doBulkLoad();
				}

				else m_bulkLoadColumns = tabCols;
				tabCols = null;
			}

			generateMapping();
			if ( bulkReader.read() == false ) return ( 0 );  // Don't call the database if bulk reader is empty
		
			if ( m_directPathPrepare == null ) m_directPathPrepare=new TTIFUN_DIRECTPATHPREPARE(m_implConn);
			m_directPathPrepare.setTableName(schemaName, tableName);

			if (m_prepared !=true)
				this.directPathPrepare();

			BaseBulkReader br= this.getBulkReader();
			// The buffer is built from the server's load columns and m_mappings, with the batch
			// size and the prepare reply's stream version.
			m_loadBuffer = OracleDataBuffer.createDataBuffer( m_implConn, m_directPathPrepare.getLoadColumns(), 
				 					m_exceptions, br, m_mappings, (int)getBatchSize(), m_directPathPrepare.getDirectPathStreamVersion());
		
			if ( m_directPathLoad == null ) m_directPathLoad 	= new TTIFUN_DIRECTPATHLOAD();
			if ( m_directPathFinish == null ) m_directPathFinish = new TTIFUN_DIRECTPATHFINISH();
		
			boolean bulkReaderHasData;
		
			this.rows = 0;
			do
			{		
				if (m_prepared !=true)
					this.directPathPrepare();
				
				// Example: m_maxRows 100, rowLimit 250 and 200 rows already tried give a target of
				// 50 rows.
				int newTargetLength = m_loadBuffer.m_maxRows;
				if (rowLimit> 0)
				{
					newTargetLength = Math.min( m_loadBuffer.m_maxRows,(int)(rowLimit - this.rows));
				}
				bulkReaderHasData = writeBatchToServer(br, newTargetLength, rows);			
				// When rowLimitReached is true, commitLoadedRows receives false, so the last batch
				// before the limit takes the finish that clears m_prepared.
				boolean rowLimitReached = rowLimit > 0 && (rowLimit - this.rows) <= 0;
				if ( isForParamBatch ==false ) commitLoadedRows( bulkReaderHasData && !rowLimitReached );		
				
				// If rows are left but the limit was hit, warning 6173 is logged, kept in
				// publicWarnings and printed, and the loop stops.
				if ( bulkReaderHasData && rowLimitReached ) 
				{
					SQLException warning = this.connection.getExceptions().getException( 6173) ;
					logExceptions( warning );
					publicWarnings.addExceptionAsWarning( warning );
					System.out.println(publicWarnings.getLast().getMessage());
					System.err.println(publicWarnings.getLast().getMessage());
					break;
				}
			}
			while( bulkReaderHasData ==true );
			if ( isForParamBatch )
			{
				// In autocommit mode the load is finished now; otherwise the connection keeps this
				// object to finish it later.
				if (m_implConn.connection.exposedAutoCommitMode )
					commitLoadedRows( false );
				else {  m_implConn.saveBulkLoadObject(this);}
			}
			
			rowsInserted = rows[0];
			return rows[0];
		}//END OF SQL TRY
		catch (SQLException e)
		{
			// A socket timeout is recognized from the message text. A break marker is sent, the
			// connection is marked cancelled, and 6161 with SQLSTATE HYT00 is thrown without a
			// finish.
			if ( e.getMessage().indexOf ("SOCKETTIMEOUT") != -1)
			{
				try { m_NSPTDAPacket.SendBreakMarkerPacket(); } 
				catch( UtilException e1 ) {}
				m_implConn.bulkLoadCancelled = true;
				throw this.connection.getExceptions().getException (
					6161, "HYT00");
			}
			// For other errors a prepared load is finished with action 1, any failure of that
			// finish is ignored, and the original error is rethrown.
			if( m_prepared== true )
			{
				try { this.directPathFinish((byte) 1); } 
				catch( Exception e1 ){}
				m_prepared = false;
			}

			throw e;
		}
        finally
        {
            if (timeout > 0)
            {
                try { m_implConn.comm.socket.setSoTimeout(0); }
                catch ( Exception e ) {}
            }
        }		
	}


	public void reset ()
	{
		super.reset();
		this.m_bulkLoadColumns=null;
	}
}
