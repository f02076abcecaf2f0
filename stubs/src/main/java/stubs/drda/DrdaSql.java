/*
 * Stand-in for the SQL side of a DRDA database server (DB2-style, not the real product), written
 * from the DRDA/DDM and FD:OCA specifications and from what the client's request classes write and
 * read. Part of DrdaServer (start that one): it keeps bound packages by name and section
 * (BGNBND, BNDSQLSTT with SQLSTTVRB, ENDBND, DRPPKG), runs a section's statement with its
 * parameters on the embedded H2 database when a query is opened (OPNQRY) and answers OPNQRYRM,
 * QRYDSC, QRYDTA (limited by QRYBLKSZ) and EXTDTA for LOB values; CNTQRY, CLSQRY, RDBCMM and
 * RDBRLLBCK; SQL errors and warnings go back as SQLCARDs with SQLCODE and SQLSTATE.
 * Numbers are big-endian (the server names QTDSQLJVM), character data UTF-8 (CCSID 1208).
 */
package stubs.drda;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import stubs.drda.DrdaServer.Dss;
import stubs.drda.DrdaServer.Obj;
import stubs.drda.DrdaServer.Session;

public class DrdaSql {

    private static String footprint = "$Revision:   1.0  $";

    public static final int BGNBND = 0x2002, BNDSQLSTT = 0x2004, ENDBND = 0x2009, DRPPKG = 0x2007,
        OPNQRY = 0x200C, CNTQRY = 0x2006, CLSQRY = 0x2005, RDBCMM = 0x200E, RDBRLLBCK = 0x200F;
    static final int PKGNAM = 0x210A, PKGNAMCT = 0x2112, PKGNAMCSN = 0x2113, PKGRPLOPT = 0x211C,
        PKGISOLVL = 0x2124, SQLSTT = 0x2414, SQLSTTVRB = 0x2419, SQLDTA = 0x2412, FDODSC = 0x0010,
        FDODTA = 0x147A, QRYBLKSZ = 0x2114, SQLCARD = 0x2408, OPNQRYRM = 0x2205, OPNQFLRM = 0x2212,
        QRYDSC = 0x241A, QRYDTA = 0x241B, EXTDTA = 0x146C, ENDQRYRM = 0x220B, QRYNOPRM = 0x2202,
        ENDUOWRM = 0x220C, PKGBNARM = 0x2206, PKGBPARM = 0x2209, SVRCOD = 0x1149, RDBNAM = 0x2110;

    /** A bound package: its consistency token and its statements by section. */
    static class Pkg {
        String token;
        Map<Integer, String> sql = new TreeMap<Integer, String>();
        Map<Integer, Integer> params = new HashMap<Integer, Integer>();
    }

    /** An open query: its statement, rows and the row that did not fit the last block. */
    static class Cursor {
        PreparedStatement ps;
        ResultSet rs;
        int[] types;
        Row pending;
    }

    static class Row {
        byte[] bytes;
        List<byte[]> lobs = new ArrayList<byte[]>();
        SQLException error;
        boolean end;
    }

    /** Packages of every server, by database URL, collection and name. */
    static final Map<String, Pkg> packages = new ConcurrentHashMap<String, Pkg>();

    final Session s;
    Connection db;
    String bindKey;
    Pkg binding;
    final Map<String, Cursor> cursors = new HashMap<String, Cursor>();
    /** The statement of the last query opened; INTRDBRQS (DrdaXa) cancels it. */
    volatile PreparedStatement running;

    DrdaSql(Session s) {
        this.s = s;
    }

    /** The session's H2 connection, made on first use (DrdaXa runs the XA branches on it). */
    static Connection connection(Session s) throws SQLException {
        DrdaSql sql = (DrdaSql) s.state.get("sql");
        if (sql == null)
            s.state.put("sql", sql = new DrdaSql(s));
        if (sql.db == null) {
            sql.db = DriverManager.getConnection(s.server.dbUrl);
            sql.db.setAutoCommit(false);
        }
        return sql.db;
    }

    /** The statement a cancel interrupts, or null. */
    static PreparedStatement running(Session s) {
        DrdaSql sql = (DrdaSql) s.state.get("sql");
        return sql == null ? null : sql.running;
    }

    /** Handles one of the commands above (DrdaServer's dispatch delegates them here). */
    public static void handle(Session s, Dss d) throws Exception {
        connection(s);
        DrdaSql sql = (DrdaSql) s.state.get("sql");
        // the command's objects (SQLSTT, SQLSTTVRB, SQLDTA) follow in DSSs with the same correlator
        List<Obj> objects = new ArrayList<Obj>();
        for (Dss o = d; o.sameCorrelator(); ) {
            o = s.readDss();
            objects.addAll(o.objs);
        }
        sql.command(d, objects);
    }

    void command(Dss d, List<Obj> objects) throws Exception {
        Obj c = d.obj;
        int corr = d.corr;
        switch (c.cp) {
        case BGNBND: {
            if (binding != null) {
                s.reply(PKGBPARM, corr, 8);
                return;
            }
            String key = key(c.get(PKGNAMCT), false);
            Obj rpl = c.get(PKGRPLOPT);
            if (packages.containsKey(key) && rpl != null && rpl.u16() == 0x2420) {
                sqlcard(corr, -719, "42710", key);
                return;
            }
            binding = new Pkg();
            binding.token = names(c.get(PKGNAMCT))[3];
            bindKey = key;
            sqlcard(corr, 0, null, null);
            return;
        }
        case BNDSQLSTT: {
            if (binding == null) {
                s.reply(PKGBNARM, corr, 8);
                return;
            }
            int section = Integer.parseInt(names(c.get(PKGNAMCSN))[4]);
            String text = null;
            Integer count = null;
            for (Obj o : objects) {
                if (o.cp == SQLSTT)
                    text = statement(o.data);
                else if (o.cp == SQLSTTVRB)  // count first, in either byte order: one byte is 0
                    count = (o.data[0] & 0xFF) + (o.data[1] & 0xFF);
            }
            try {
                db.prepareStatement(text).close();
            } catch (SQLException e) {
                sqlError(corr, e);
                return;
            }
            binding.sql.put(section, text);
            if (count != null)
                binding.params.put(section, count);
            sqlcard(corr, 0, null, null);
            return;
        }
        case ENDBND:
            if (binding == null) {
                s.reply(PKGBNARM, corr, 8);
                return;
            }
            packages.put(bindKey, binding);
            binding = null;
            sqlcard(corr, 0, null, null);
            return;
        case DRPPKG: {
            String key = key(c.get(PKGNAM), false);
            if (packages.remove(key) == null)
                sqlcard(corr, -204, "42704", key);
            else
                sqlcard(corr, 0, null, null);
            return;
        }
        case OPNQRY:
            openQuery(c, corr, objects);
            return;
        case CNTQRY: {
            Cursor cur = cursors.get(key(c.get(PKGNAMCSN), true));
            if (cur == null)
                s.reply(QRYNOPRM, corr, 8);
            else
                block(cur, key(c.get(PKGNAMCSN), true), c.get(QRYBLKSZ).u32(), corr);
            return;
        }
        case CLSQRY: {
            Cursor cur = cursors.remove(key(c.get(PKGNAMCSN), true));
            if (cur == null) {
                s.reply(QRYNOPRM, corr, 8);
                return;
            }
            cur.ps.close();
            sqlcard(corr, 0, null, null);
            return;
        }
        default: {  // RDBCMM, RDBRLLBCK
            boolean commit = c.cp == RDBCMM;
            try {
                if (commit)
                    db.commit();
                else
                    db.rollback();
            } catch (SQLException e) {
                sqlError(corr, e);
                return;
            }
            for (Cursor cur : cursors.values())
                cur.ps.close();
            cursors.clear();
            s.startDss(2, corr);
            int p = s.startObj(ENDUOWRM);
            s.scalar16(SVRCOD, 4);
            s.scalar8(0x2115, commit ? 1 : 2);
            s.endObj(p);
            sqlcard(corr, 0, null, null);
        }
        }
    }

    void openQuery(Obj c, int corr, List<Obj> objects) throws Exception {
        String key = key(c.get(PKGNAMCSN), true);
        String[] n = names(c.get(PKGNAMCSN));
        Pkg pkg = packages.get(key(c.get(PKGNAMCSN), false));
        String text = pkg == null || !pkg.token.equals(n[3]) ? null : pkg.sql.get(Integer.parseInt(n[4]));
        Cursor cur = new Cursor();
        try {
            if (text == null)
                throw new SQLException("Package " + n[1] + "." + n[2] + " section " + n[4] + " not found", "51002", -805);
            cur.ps = db.prepareStatement(text);
            List<Object> values = new ArrayList<Object>();
            for (Obj o : objects)
                if (o.cp == SQLDTA)
                    values = parameters(o.get(FDODSC).data, o.get(FDODTA).data);
            Integer described = pkg.params.get(Integer.parseInt(n[4]));
            if (values.size() != cur.ps.getParameterMetaData().getParameterCount()
                || (described != null && described != values.size()))
                throw new SQLException("Parameter count does not match", "07004", -313);
            for (int i = 0; i < values.size(); i++)
                cur.ps.setObject(i + 1, values.get(i));
            running = cur.ps;
            cur.rs = cur.ps.executeQuery();
        } catch (SQLException e) {
            if (cur.ps != null)
                cur.ps.close();
            s.startDss(2, corr);
            int p = s.startObj(OPNQFLRM);
            s.scalar16(SVRCOD, 8);
            s.scalarEbcdic(RDBNAM, s.database);
            s.endObj(p);
            sqlError(corr, e);
            return;
        }
        Cursor old = cursors.put(key, cur);
        if (old != null)
            old.ps.close();
        s.startDss(2, corr);
        int p = s.startObj(OPNQRYRM);
        s.scalar16(SVRCOD, 0);
        s.scalar16(0x2102, 0x2418);      // QRYPRCTYP: limited block protocol
        s.scalar8(0x211F, 0xF0);          // SQLCSRHLD: closed at commit
        s.scalar(0x215B, new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) cursors.size()});  // QRYINSID
        s.endObj(p);
        // QRYDSC: the column group (NGDA triplets, 84 columns each) and the row layout
        ResultSetMetaData md = cur.rs.getMetaData();
        cur.types = new int[md.getColumnCount()];
        ByteArrayOutputStream dsc = new ByteArrayOutputStream();
        for (int i = 0; i < cur.types.length; i += 84) {
            int k = Math.min(84, cur.types.length - i);
            dsc.write(new byte[] {(byte) (3 + 3 * k), 0x76, (byte) 0xD0}, 0, 3);
            for (int j = i; j < i + k; j++) {
                int t = cur.types[j] = fdocaType(md.getColumnType(j + 1));
                int len = t >= 0xC8 ? 0x8004 : t == 0x03 ? 4 : t == 0x05 ? 2 : t == 0x3F || t == 0x29 ? 32767 : 8;
                dsc.write(new byte[] {(byte) t, (byte) (len >> 8), (byte) len}, 0, 3);
            }
        }
        dsc.write(new byte[] {9, 0x71, (byte) 0xE0, 0x54, 0, 1, (byte) 0xD0, 0, 1, 6, 0x71, (byte) 0xF0, (byte) 0xE0, 0, 0}, 0, 15);
        s.startDss(3, corr);
        s.scalar(QRYDSC, dsc.toByteArray());
        block(cur, key, c.get(QRYBLKSZ).u32(), corr);
    }

    static int fdocaType(int sqlType) {
        switch (sqlType) {
        case Types.INTEGER: return 0x03;
        case Types.SMALLINT: case Types.TINYINT: return 0x05;
        case Types.BIGINT: return 0x17;
        case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return 0x0B;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return 0x29;
        case Types.BLOB: return 0xC9;
        case Types.CLOB: case Types.NCLOB: return 0xCF;
        default: return 0x3F;  // VARMIX: text in UTF-8
        }
    }

    /**
     * One query block: QRYDTA with the rows that fit blockSize (at least one), the EXTDTAs of a
     * row with LOB values (which ends the block), and at the end of the rows the +100 SQLCA row,
     * ENDQRYRM and SQLCARD (the cursor is closed).
     */
    void block(Cursor cur, String key, int blockSize, int corr) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<byte[]> lobs = new ArrayList<byte[]>();
        Row last = null;
        while (true) {
            if (cur.pending == null)
                cur.pending = row(cur);
            Row r = cur.pending;
            if (data.size() > 0 && data.size() + r.bytes.length > blockSize - 10)
                break;
            data.write(r.bytes, 0, r.bytes.length);
            cur.pending = null;
            last = r;
            if (r.end || r.error != null || !r.lobs.isEmpty()) {
                lobs = r.lobs;
                break;
            }
        }
        s.startDss(3, corr);
        s.scalar(QRYDTA, data.toByteArray());
        for (byte[] lob : lobs) {
            s.startDss(3, corr);
            int p = s.startObj(EXTDTA);
            s.u8(0);
            s.bytes(lob);
            s.endObj(p);
        }
        if (last.end || last.error != null) {
            cursors.remove(key);
            cur.ps.close();
            s.reply(ENDQRYRM, corr, 4);
            if (last.end)
                sqlcard(corr, 100, "02000", null);
            else
                sqlError(corr, last.error);
        }
    }

    /** The next row in QRYDTA form: SQLCA group, data group indicator, each nullable column. */
    Row row(Cursor cur) throws Exception {
        Row r = new Row();
        Out o = new Out();
        try {
            if (!cur.rs.next()) {
                r.end = true;
                o.sqlca(100, "02000", null);
                o.write(0xFF);
                r.bytes = o.toByteArray();
                return r;
            }
            o.write(0xFF);
            o.write(0);
            for (int i = 0; i < cur.types.length; i++) {
                int t = cur.types[i];
                Object v = t == 0xC9 || t == 0x29 ? cur.rs.getBytes(i + 1) : cur.rs.getObject(i + 1);
                if (v == null) {
                    o.write(0xFF);
                    continue;
                }
                o.write(0);
                switch (t) {
                case 0x03: o.num(cur.rs.getInt(i + 1), 4); break;
                case 0x05: o.num(cur.rs.getShort(i + 1), 2); break;
                case 0x17: o.num(cur.rs.getLong(i + 1), 8); break;
                case 0x0B: o.num(Double.doubleToLongBits(cur.rs.getDouble(i + 1)), 8); break;
                case 0x29: o.num(((byte[]) v).length, 2); o.write((byte[]) v, 0, ((byte[]) v).length); break;
                case 0xC9:
                case 0xCF: {
                    byte[] b = t == 0xC9 ? (byte[]) v : cur.rs.getString(i + 1).getBytes(StandardCharsets.UTF_8);
                    o.num(b.length, 4);
                    r.lobs.add(b);
                    break;
                }
                default: {
                    byte[] b = cur.rs.getString(i + 1).getBytes(StandardCharsets.UTF_8);
                    int len = Math.min(b.length, 32767);
                    o.num(len, 2);
                    o.write(b, 0, len);
                }
                }
            }
        } catch (SQLException e) {
            r.error = e;
            r.lobs.clear();
            o = new Out();
            o.sqlca(code(e), state(e, code(e)), e.getMessage());
            o.write(0xFF);
        }
        r.bytes = o.toByteArray();
        return r;
    }

    /** The parameter values of SQLDTA: FDODSC describes them (NGDA triplets), FDODTA holds them. */
    static List<Object> parameters(byte[] dsc, byte[] dta) {
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < dsc.length; i += dsc[i] & 0xFF)
            if (dsc[i + 1] == 0x76)
                for (int j = i + 3; j < i + (dsc[i] & 0xFF); j += 3)
                    types.add(dsc[j] & 0xFF);
        List<Object> values = new ArrayList<Object>();
        int off = 1;  // after the group indicator
        for (int t : types) {
            if ((t & 1) != 0 && dta[off++] != 0) {
                values.add(null);
                continue;
            }
            switch (t & 0xFE) {
            case 0x02: values.add((int) num(dta, off, 4)); off += 4; break;
            case 0x16: values.add(num(dta, off, 8)); off += 8; break;
            case 0x0A: values.add(Double.longBitsToDouble(num(dta, off, 8))); off += 8; break;
            default: {
                int len = (int) num(dta, off, 2) & 0xFFFF;
                byte[] b = java.util.Arrays.copyOfRange(dta, off + 2, off + 2 + len);
                values.add((t & 0xFE) == 0x28 ? b : new String(b, StandardCharsets.UTF_8));
                off += 2 + len;
            }
            }
        }
        return values;
    }

    static long num(byte[] b, int off, int n) {
        long v = 0;
        for (int i = 0; i < n; i++)
            v = (v << 8) | (b[off + i] & 0xFF);
        return n == 8 ? v : (v << (64 - 8 * n)) >> (64 - 8 * n);
    }

    /** SQLSTT: a null mixed-byte string, then the single-byte one (4-byte length, UTF-8). */
    static String statement(byte[] b) {
        int off = 0;
        for (int k = 0; k < 2; k++)
            if (b[off++] == 0)
                return new String(b, off + 4, (int) num(b, off, 4), StandardCharsets.UTF_8);
        return null;
    }

    /** Collection, package, token and section from PKGNAM(CT/CSN): 18-byte names, 8-byte token. */
    static String[] names(Obj o) {
        byte[] b = o.data;
        String[] r = new String[5];
        for (int i = 0; i < 3; i++)
            r[i] = DrdaServer.ebcdic(b, 18 * i, 18).trim();
        r[3] = b.length >= 62 ? DrdaServer.ebcdic(b, 54, 8) : "";
        r[4] = b.length >= 64 ? Integer.toString((int) num(b, 62, 2)) : "";
        return r;
    }

    String key(Obj o, boolean withSection) {
        String[] n = names(o);
        return s.server.dbUrl + "/" + n[1] + "." + n[2] + (withSection ? "#" + n[4] : "");
    }

    /** SQLCARD: code 0 without text is the null SQLCA. */
    void sqlcard(int corr, int code, String state, String text) throws Exception {
        Out o = new Out();
        if (code == 0 && text == null)
            o.write(0xFF);
        else
            o.sqlca(code, state, text);
        s.startDss(3, corr);
        s.scalar(SQLCARD, o.toByteArray());
    }

    void sqlError(int corr, SQLException e) throws Exception {
        sqlcard(corr, code(e), state(e, code(e)), e.getMessage());
    }

    /** The SQLCODE of an H2 error (its own error codes differ); -805 and -313 come from here. */
    static int code(SQLException e) {
        switch (e.getErrorCode()) {
        case -805: case -313: return e.getErrorCode();
        case 42102: case 42103: case 42104: return -204;
        case 42122: return -206;
        case 42000: case 42001: return -104;
        case 22012: return -802;
        case 23505: return -803;
        case 23502: return -407;
        case 22018: return -420;
        case 57014: return -952;
        default: return -901;
        }
    }

    static String state(SQLException e, int code) {
        switch (code) {
        case -204: return "42704";
        case -206: return "42703";
        case -104: return "42601";
        default: return e.getSQLState() == null ? "58004" : e.getSQLState();
        }
    }

    /** Bytes of a reply object. */
    static class Out extends ByteArrayOutputStream {
        void num(long v, int n) {
            for (int i = n - 1; i >= 0; i--)
                write((int) (v >> (8 * i)));
        }

        /** SQLCAGRP: code, state, SQLERRPROC, then SQLCAXGRP with the text as error token. */
        void sqlca(int code, String state, String text) {
            write(0);
            num(code, 4);
            write(state.getBytes(StandardCharsets.UTF_8), 0, 5);
            write("DRDASTND".getBytes(StandardCharsets.UTF_8), 0, 8);
            if (text == null) {
                write(0xFF);
            } else {
                write(0);
                write(new byte[35], 0, 35);  // SQLERRD1-6, SQLWARN0-A
                num(0, 2);                   // SQLRDBNAME
                byte[] t = text.substring(0, Math.min(text.length(), 60)).getBytes(StandardCharsets.UTF_8);
                num(t.length, 2);
                write(t, 0, t.length);
                num(0, 2);
            }
            write(0xFF);  // SQLDIAGGRP
        }
    }
}
