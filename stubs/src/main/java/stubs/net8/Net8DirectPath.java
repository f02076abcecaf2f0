/*
 * Stand-in for the direct path part of a Net8/TTC server (not the real product), written from
 * what the client's TTIFUN_ODNY, TTIFUN_DIRECTPATHPREPARE/LOAD/FINISH and OracleDataBuffer write
 * and read. Tables are the session's embedded H2 tables:
 *   ODNY (98)     describe a table: column count, then per column type, maximum length,
 *                 precision, scale, nullable, charset id and form, name; ORA-00942 if unknown.
 *   prepare (128) opens a load cursor on a table for named columns; the reply holds the cursor
 *                 id, the stream version (300) and a TTIDCB column block.
 *   load (129)    decodes a buffer of rows of the direct path stream and inserts them; the
 *                 TTIOER carries the cursor id and the number of rows inserted. The call is
 *                 held for the server's callDelayMillis, so a break or a timeout can end it.
 *   finish (130)  action 1 aborts (roll back, close), 2 finishes (commit, close), 4 saves
 *                 (commit, the cursor stays open).
 * Started through Net8Server (its sessions hand these calls here). By hand, with a table EMP
 * (ID, NAME, PAY) to load into:  java [-DcallDelayMillis=ms] stubs.net8.Net8DirectPath [port]
 */
package stubs.net8;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Net8DirectPath {

    /** A column as described: Oracle type code, max length, precision, scale, nullable, name. */
    static class Column {
        String schema, table, name;
        int type, maxLength, precision, scale;
        boolean nullable;
    }

    /** An open load cursor: its table's columns in stream order and the rows inserted. */
    static class Load {
        List<Column> columns = new ArrayList<Column>();
        long rows;
    }

    public static void main(String[] args) throws Exception {
        Net8Server server = Net8Server.start(args.length > 0 ? Integer.parseInt(args[0]) : 1521, "XE");
        try (Connection db = DriverManager.getConnection(server.dbUrl)) {
            db.createStatement().execute("CREATE TABLE EMP (ID INT NOT NULL, NAME VARCHAR(20), PAY NUMERIC(10,2))");
        }
        System.out.println("Net8 stand-in with table EMP listening on 127.0.0.1:" + server.getPort() + ", service XE");
        Thread.currentThread().join();
    }

    private static final Map<Net8Session, Map<Integer, Load>> loads = new WeakHashMap<Net8Session, Map<Integer, Load>>();

    private static synchronized Map<Integer, Load> loads(Net8Session s) {
        Map<Integer, Load> m = loads.get(s);
        if (m == null)
            loads.put(s, m = new HashMap<Integer, Load>());
        return m;
    }

    /** ODNY: table name, with its schema before a dot when given, column list ("*"). */
    static void describe(Net8Session s) throws IOException {
        s.ub1();
        String table = text(s.clr());
        s.clr();
        int dot = table.indexOf('.');
        try {
            List<Column> columns = dot < 0 ? columns(s.db(), null, table)
                    : columns(s.db(), table.substring(0, dot), table.substring(dot + 1));
            if (columns.isEmpty()) {
                s.error(0, 942, "ORA-00942: table or view does not exist");
                return;
            }
            s.rpa();
            s.outB(columns.size());
            for (Column c : columns)
                writeColumn(s, c);
            s.ok(0);
        } catch (SQLException e) {
            s.error(0, 604, "ORA-00604: " + e.getMessage());
        }
    }

    /** Prepare (128), load (129), finish (130). */
    static void call(Net8Session s, int fun) throws IOException {
        if (fun == 128)
            prepare(s);
        else if (fun == 129)
            load(s);
        else
            finish(s);
    }

    private static void prepare(Net8Session s) throws IOException {
        s.ub1();
        byte[] schema = s.clr();
        String table = text(s.clr());
        s.b(); // stream version wanted
        int count = (int) s.b();
        Load load = new Load();
        try {
            List<Column> columns = columns(s.db(), schema.length == 0 ? null : text(schema), table);
            if (columns.isEmpty()) {
                for (int i = 0; i < count; i++)
                    s.clr();
                s.error(0, 942, "ORA-00942: table or view does not exist");
                return;
            }
            for (int i = 0; i < count; i++) {
                String name = text(s.clr());
                Column found = null;
                for (Column c : columns)
                    if (c.name.equalsIgnoreCase(name))
                        found = c;
                if (found == null) {
                    s.error(0, 904, "ORA-00904: \"" + name + "\": invalid identifier");
                    for (i++; i < count; i++)
                        s.clr();
                    return;
                }
                load.columns.add(found);
            }
        } catch (SQLException e) {
            s.error(0, 604, "ORA-00604: " + e.getMessage());
            return;
        }
        int cursor = ++s.cursors;
        loads(s).put(cursor, load);
        s.rpa();
        s.outB(cursor);
        s.outB(300);
        // TTIDCB column block
        s.outCLR(new byte[0]);
        s.outB(0);
        s.outB(load.columns.size());
        s.out(0);
        for (Column c : load.columns)
            writeColumn(s, c);
        s.outB(0); // no VCS
        s.outB(0); // two values for 10g and later, two more for 10.2 and later
        s.outB(0);
        s.outB(0);
        s.outB(0);
        s.ok(cursor);
    }

    private static void load(Net8Session s) throws IOException {
        s.ub1();
        int cursor = (int) s.b();
        s.b(); // stream version
        int rowCount = (int) s.b();
        byte[] stream = s.bytes((int) s.b());
        if (!s.pause())
            return;
        Load load = loads(s).get(cursor);
        if (load == null) {
            s.error(cursor, 1001, "ORA-01001: invalid cursor");
            return;
        }
        StringBuilder sql = new StringBuilder("INSERT INTO \"" + load.columns.get(0).schema + "\".\""
                + load.columns.get(0).table + "\" (");
        for (int i = 0; i < load.columns.size(); i++)
            sql.append(i == 0 ? "\"" : ", \"").append(load.columns.get(i).name).append('"');
        sql.append(") VALUES (");
        for (int i = 0; i < load.columns.size(); i++)
            sql.append(i == 0 ? "?" : ", ?");
        sql.append(')');
        int inserted = 0;
        try (PreparedStatement ps = s.db().prepareStatement(sql.toString())) {
            int[] pos = {0};
            for (int r = 0; r < rowCount; r++) {
                pos[0] += 4; // row length
                for (int i = 0; i < load.columns.size(); i++)
                    ps.setObject(i + 1, field(stream, pos, load.columns.get(i).type));
                inserted += ps.executeUpdate();
            }
        } catch (SQLException e) {
            load.rows += inserted;
            s.error(cursor, e.getSQLState().startsWith("23") ? 1 : 604, "ORA-" + (e.getSQLState().startsWith("23") ? "00001" : "00604") + ": " + e.getMessage());
            return;
        }
        load.rows += inserted;
        oer(s, cursor, inserted);
    }

    private static void finish(Net8Session s) throws IOException {
        s.ub1();
        int action = s.ub1();
        int cursor = (int) s.b();
        s.bytes(4);
        Load load = loads(s).get(cursor);
        if (load == null) {
            s.error(cursor, 1001, "ORA-01001: invalid cursor");
            return;
        }
        try {
            if (action == 1)
                s.db().rollback();
            else
                s.db().commit();
        } catch (SQLException e) {
            s.error(cursor, 604, "ORA-00604: " + e.getMessage());
            return;
        }
        if (action != 4)
            loads(s).remove(cursor);
        s.rpa();
        s.out(0);
        oer(s, cursor, load.rows);
    }

    /** The TTIOER with a row count. */
    private static void oer(Net8Session s, int cursor, long rows) {
        s.out(4);
        s.outB(cursor);
        s.outB(rows);
        s.outB(0);
        s.outCLR(new byte[0]);
    }

    private static void writeColumn(Net8Session s, Column c) {
        s.outB(c.type);
        s.outB(c.maxLength);
        s.outB(c.precision);
        s.outB(c.scale);
        s.out(c.nullable ? 1 : 0);
        s.outB(c.type == 1 || c.type == 96 || c.type == 8 || c.type == 112 ? Net8Server.CHARSET : 0);
        s.out(1);
        s.outCLR(c.name.getBytes(StandardCharsets.UTF_8));
    }

    /** The table's columns in table order, by exact name or else upper-cased. */
    private static List<Column> columns(Connection db, String schema, String table) throws SQLException {
        List<Column> columns = new ArrayList<Column>();
        String sql = "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION,"
                + " NUMERIC_SCALE, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?"
                + " AND TABLE_SCHEMA = COALESCE(?, CURRENT_SCHEMA) ORDER BY ORDINAL_POSITION";
        for (String name : new String[] {table, table.toUpperCase()}) {
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                ps.setString(1, name);
                ps.setString(2, schema == null ? null : schema.toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Column c = new Column();
                        c.schema = rs.getString(1);
                        c.table = rs.getString(2);
                        c.name = rs.getString(3);
                        String type = rs.getString(4);
                        c.maxLength = (int) Math.min(rs.getLong(5), Integer.MAX_VALUE);
                        c.precision = rs.getInt(6);
                        c.scale = rs.getInt(7);
                        c.nullable = "YES".equals(rs.getString(8));
                        if (type.endsWith("LARGE OBJECT"))
                            c.type = type.startsWith("CHARACTER") ? 112 : 113;
                        else if (type.startsWith("CHARACTER VARYING"))
                            c.type = 1;
                        else if (type.startsWith("CHARACTER"))
                            c.type = 96;
                        else if (type.startsWith("BINARY"))
                            c.type = 23;
                        else if (type.equals("DATE") || type.startsWith("TIMESTAMP")) {
                            c.type = 12;
                            c.maxLength = 7;
                        } else if (type.matches("INTEGER|BIGINT|SMALLINT|TINYINT|NUMERIC|DECIMAL|DOUBLE PRECISION|REAL|DECFLOAT")) {
                            c.type = 2;
                            c.maxLength = 22;
                        } else
                            c.type = 1;
                        columns.add(c);
                    }
                }
            }
            if (!columns.isEmpty())
                break;
        }
        return columns;
    }

    /** One field of the stream at pos[0], in the form for the column's type. */
    private static Object field(byte[] b, int[] pos, int type) {
        int length = b[pos[0]++] & 0xff;
        if (length == 0xff)
            return null;
        if (length == 0xfe) {
            length = ((b[pos[0]] & 0xff) << 24) | ((b[pos[0] + 1] & 0xff) << 16) | ((b[pos[0] + 2] & 0xff) << 8) | (b[pos[0] + 3] & 0xff);
            pos[0] += 4;
        }
        int p = pos[0];
        pos[0] += length;
        switch (type) {
        case 2:
            return number(b, p, length);
        case 12:
            return LocalDateTime.of(((b[p] & 0xff) - 100) * 100 + (b[p + 1] & 0xff) - 100, b[p + 2], b[p + 3], b[p + 4] - 1, b[p + 5] - 1, b[p + 6] - 1);
        case 23: case 24: case 113:
            byte[] bytes = new byte[length];
            System.arraycopy(b, p, bytes, 0, length);
            return bytes;
        default:
            return new String(b, p, length, StandardCharsets.UTF_8);
        }
    }

    /** The server's number form: exponent byte (192 + exponent, inverted when negative), base-100 digits. */
    private static BigDecimal number(byte[] b, int p, int length) {
        int e = b[p] & 0xff;
        if (e == 0x80)
            return BigDecimal.ZERO;
        boolean negative = e < 128;
        int n = length - 1;
        if (negative && (b[p + n] & 0xff) == 102)
            n--;
        int exponent = negative ? 63 - e : e - 192;
        StringBuilder digits = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            int d = negative ? 101 - (b[p + i] & 0xff) : (b[p + i] & 0xff) - 1;
            digits.append(d < 10 ? "0" : "").append(d);
        }
        BigDecimal v = new BigDecimal(new BigInteger(digits.toString()), 2 * (n - exponent));
        return negative ? v.negate() : v;
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
