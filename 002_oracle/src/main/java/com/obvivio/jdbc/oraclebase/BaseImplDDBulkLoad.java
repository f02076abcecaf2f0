package com.obvivio.jdbc.oraclebase;

import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseWarnings;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A bulk load into one table: its settings (table, batch size, row limit, timeout, error
 * tolerance), the reader the rows come from and the counts of a load. load() starts a load and
 * runs doBulkLoad, which a part overrides with its own way of moving the rows.
 */
public abstract class BaseImplDDBulkLoad
{
	private static String footprint = "$Revision:   1.0  $";

	public BaseConnection	connection;
	public BaseBulkReader	bulkReader;
	public String			tableName;
	public long				batchSize = 2048;
	/** 0: no limit. */
	public long				rowLimit = 0;
	/** Seconds; 0: no timeout. */
	public long				timeout = 0;
	/** Rows that may fail before the load stops; -1: no limit. */
	public long				errorTolerance = 0;
	public long				errorCount;
	/** Rows attempted, failed ones included. */
	public long				rows;
	public long				rowsInserted;
	/** Numbers of the reader's rows that failed. */
	public ArrayList<Long>	discardList = new ArrayList<Long>();
	public BaseWarnings		publicWarnings;
	public Writer			logWriter;

	public BaseImplDDBulkLoad( BaseConnection connection )
	{
		this.connection = connection;
		publicWarnings = new BaseWarnings( connection.getExceptions() );
	}

	public void setTableName( String tableName ) { this.tableName = tableName; }
	public String getTableName() { return tableName; }
	public void setBatchSize( long batchSize ) { this.batchSize = batchSize; }
	public long getBatchSize() { return batchSize; }
	public void setRowLimit( long rowLimit ) { this.rowLimit = rowLimit; }
	public void setTimeout( long timeout ) { this.timeout = timeout; }
	public void setErrorTolerance( long errorTolerance ) { this.errorTolerance = errorTolerance; }
	public void setLogWriter( Writer logWriter ) { this.logWriter = logWriter; }
	public BaseBulkReader getBulkReader() { return bulkReader; }

	/**
	 * Loads the rows of reader into the table; returns the number of rows the server inserted.
	 */
	public long load( BaseBulkReader reader ) throws SQLException
	{
		if ( tableName == null )
			throw connection.getExceptions().getException( 6167, new String[] { "no table name" } );
		bulkReader = reader;
		clearCounts();
		return doBulkLoad();
	}

	/**
	 * Used for servers that take no direct path: this layer has no other way to move rows, so
	 * the load is refused.
	 */
	protected long doBulkLoad() throws SQLException
	{
		throw connection.getExceptions().getException( 6091, "HYC00" );
	}

	/** Ready for a new load: counts, discarded rows and warnings are cleared. */
	public void reset()
	{
		clearCounts();
		publicWarnings.clear();
	}

	private void clearCounts()
	{
		rows = 0;
		rowsInserted = 0;
		errorCount = 0;
		discardList.clear();
	}

	protected void logExceptions( SQLException e )
	{
		log( "Row " + ( bulkReader == null ? 0 : bulkReader.getCurrentRowNum() ) + ": " + e.getMessage() + "\n" );
	}

	protected void logExceptions( String message, SQLException e )
	{
		log( e == null ? message : message + e.getMessage() + "\n" );
	}

	private void log( String text )
	{
		if ( logWriter == null )
			return;
		try
		{
			logWriter.write( text );
			logWriter.flush();
		}
		catch ( IOException e ) {}
	}
}
