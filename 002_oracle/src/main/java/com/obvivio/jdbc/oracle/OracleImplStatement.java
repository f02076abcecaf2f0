package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.OracleNet8Communication;
import com.obvivio.jdbc.oracle.net8.TTIOERDataPacket;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * A statement on an Oracle connection: its SQL text and the connection's communication objects
 * that LOBs and bulk loads made for it use.
 */
public class OracleImplStatement {

    private static String footprint = "$Revision:   1.0  $";

    public OracleImplConnection implConn;
    public OracleNet8Communication comm;
    public TTIOERDataPacket gTTIoer;
    private SQL sql;

    public OracleImplStatement(OracleImplConnection implConn, String sqlText) {
        this.implConn = implConn;
        comm = implConn.comm;
        gTTIoer = implConn.gTTIoer;
        sql = new SQL(sqlText);
    }

    public SQL getSQL() {
        return sql;
    }

    /**
     * A row of a parameter batch failed: the batch ends with a BatchUpdateException that carries
     * the row's error.
     */
    public void generateBatchUpdateException(SQLException rowError) throws SQLException {
        throw new BatchUpdateException(rowError.getMessage(), rowError.getSQLState(),
            rowError.getErrorCode(), new int[0], rowError);
    }

    /**
     * The statement's SQL text and what the driver needs to know about it.
     */
    public static class SQL {
        private static final Pattern FOR_UPDATE = Pattern.compile("\\bfor\\s+update\\b", Pattern.CASE_INSENSITIVE);
        public final String text;

        public SQL(String text) {
            this.text = text == null ? "" : text;
        }

        public boolean hasForUpdate() {
            return FOR_UPDATE.matcher(text).find();
        }
    }
}
