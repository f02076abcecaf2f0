/*
 * Stand-in for a DRDA database server (DB2-style, not the real product): written from the
 * DRDA/DDM specification and from what the client's request classes write and read. It speaks
 * DSS framing, EBCDIC (CCSID 500) DDM character values, the login (EXCSAT, ACCSEC, SECCHK with
 * real user/password checks, also DES-encrypted after a Diffie-Hellman exchange, ACCRDB) and
 * hands other commands to their own classes (DrdaSql: bind, queries, commit; DrdaXa: XA, cancel).
 * SQL runs on an embedded in-memory H2 database (dbUrl).
 *
 * Start by hand:  java stubs.drda.DrdaServer [port [database [user=password ...]]]
 * In-process:     DrdaServer s = DrdaServer.start(0, "SAMPLE", "alice=secret");  s.getPort();  s.close();
 *
 * Session API (one Session per connection; handlers get the Session and the request Dss):
 *   Dss d = s.readDss();        the next request DSS (null at end of stream): d.type (1 request,
 *                               3 object, 4 encrypted object, decrypted already), d.corr,
 *                               d.chained(), d.sameCorrelator(), d.obj (its first object), d.objs
 *   Obj o: o.cp, o.data; o.get(cp) first nested object with that code point (or null),
 *          o.all(cp), o.children(), o.u8(), o.u16(), o.u32(), o.ebcdic() (trailing blanks cut)
 *   Replies are collected and sent when the request chain ends (s.flush() is called by the loop):
 *   s.startDss(type, corr)      2 reply, 3 object, 4 encrypted object (encrypted when finished);
 *                               the DSS before it in the chain gets the chained flag (and the
 *                               same-correlator flag when corr is the same)
 *   int p = s.startObj(cp) ... s.endObj(p)   an object; lengths above 32767 become extended
 *   s.u8(v) s.u16(v) s.u32(v) s.bytes(b) s.ebcdic(str)   data (big-endian)
 *   s.scalar(cp, bytes) s.scalar8(cp, v) s.scalar16(cp, v) s.scalarEbcdic(cp, str)
 *   s.reply(cp, corr, svrcod)   a whole reply message holding only SVRCOD, e.g. an error
 *   static DrdaServer.ebcdic(String) / DrdaServer.ebcdic(byte[], off, len)
 *   s.server (users, dbUrl, sessions by cancel token), s.user, s.database, s.clientCcsids
 */
package stubs.drda;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DrdaServer implements Runnable {

    private static String footprint = "$Revision:   1.0  $";

    static final Charset EBCDIC = Charset.forName("IBM500");
    // code points of the login
    static final int EXCSAT = 0x1041, EXCSATRD = 0x1443, ACCSEC = 0x106D, ACCSECRD = 0x14AC,
        SECCHK = 0x106E, SECCHKRM = 0x1219, ACCRDB = 0x2001, ACCRDBRM = 0x2201,
        SVRCOD = 0x1149, SECMEC = 0x11A2, SECTKN = 0x11DC, SECCHKCD = 0x11A4, USRID = 0x11A0,
        PASSWORD = 0x11A1, NEWPASSWORD = 0x11DE, RDBNAM = 0x2110, MGRLVLLS = 0x1404,
        EXTNAM = 0x115E, SRVCLSNM = 0x1147, SRVNAM = 0x116D, SRVRLSLV = 0x115A, PRDID = 0x112E,
        TYPDEFNAM = 0x002F, TYPDEFOVR = 0x0035, RDBINTTKN = 0x2103, RDBNFNRM = 0x2211,
        CMDNSPRM = 0x1250, CODPNT = 0x000C;
    // the Diffie-Hellman prime and generator of the encrypted security mechanisms
    static final BigInteger PRIME = new BigInteger(
        "C62112D73EE613F0947AB31F0F6846A1BFF5B3A4CA0D60BC1E4C7A0D8C16B3E3", 16);
    static final BigInteger BASE = new BigInteger(
        "4690FA1F7B9E1D4442C86C9114603FDECF071EDCEC5F626E21E256AED9EA34E4", 16);

    public static final String PRODUCT_ID = "SQL11050";
    public static final String SERVER_CLASS = "QDB2/JVM";

    private final ServerSocket listener;
    public final String databaseName;
    /** user -> password; NEWPASSWORD changes the entry. */
    public final Map<String, String> users = new ConcurrentHashMap<String, String>();
    /** The security mechanisms accepted. */
    public final Set<Integer> mechanisms = new HashSet<Integer>(Arrays.asList(3, 4, 5, 7, 9, 13));
    /** The embedded database the SQL runs on. */
    public final String dbUrl;
    /** Open sessions by their cancel token (hex). */
    public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /** Kerberos (mechanism 11), when configured. */
    public DrdaKerberos kerberos;

    private DrdaServer(int port, String databaseName) throws IOException {
        // Binds the loopback address only, so clients on other hosts cannot connect, whereas a DB2
        // server accepts connections over the network.
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.databaseName = databaseName;
        dbUrl = "jdbc:h2:mem:drda_" + listener.getLocalPort() + ";DB_CLOSE_DELAY=-1";
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) with users given as "user=password". */
    public static DrdaServer start(int port, String databaseName, String... users) throws IOException {
        DrdaServer server = new DrdaServer(port, databaseName);
        for (String u : users) {
            int eq = u.indexOf('=');
            server.users.put(u.substring(0, eq), u.substring(eq + 1));
        }
        Thread t = new Thread(server, "drda-listener");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 50000;
        String db = args.length > 1 ? args[1] : "SAMPLE";
        String[] users = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[] {"db2user=db2pass"};
        DrdaServer s = start(port, db, users);
        System.out.println("DRDA stand-in server on 127.0.0.1:" + s.getPort() + ", database " + db
            + ", users " + s.users.keySet());
        Thread.currentThread().join();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void close() throws IOException {
        listener.close();
        for (Session s : sessions.values())
            s.close();
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread t = new Thread(new Session(this, socket), "drda-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    public static byte[] ebcdic(String s) {
        return s.getBytes(EBCDIC);
    }

    public static String ebcdic(byte[] b, int off, int len) {
        return new String(b, off, len, EBCDIC);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    static byte[] keyBytes(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] r = new byte[32];
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, r, 32 - n, n);
        return r;
    }

    static byte[] middle8(byte[] b) {
        return Arrays.copyOfRange(b, (b.length - 8) / 2, (b.length - 8) / 2 + 8);
    }

    /** One DDM object: its code point and its data (the bytes after the header). */
    public static class Obj {
        public final int cp;
        public final byte[] data;

        public Obj(int cp, byte[] data) {
            this.cp = cp;
            this.data = data;
        }

        /** The objects in data[off..end). */
        public static List<Obj> parse(byte[] b, int off, int end) {
            List<Obj> list = new ArrayList<Obj>();
            while (off + 4 <= end) {
                int ll = ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
                int cp = ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
                int start = off + 4, len;
                if ((ll & 0x8000) != 0) {
                    int n = (ll & 0x7FFF) - 4;
                    len = 0;
                    for (int i = 0; i < n; i++)
                        len = (len << 8) | (b[start + i] & 0xFF);
                    start += n;
                    if (n == 0)
                        len = end - start;
                } else {
                    len = ll - 4;
                }
                list.add(new Obj(cp, Arrays.copyOfRange(b, start, start + len)));
                off = start + len;
            }
            return list;
        }

        public List<Obj> children() {
            return parse(data, 0, data.length);
        }

        public Obj get(int cp) {
            for (Obj o : children())
                if (o.cp == cp)
                    return o;
            return null;
        }

        public List<Obj> all(int cp) {
            List<Obj> r = new ArrayList<Obj>();
            for (Obj o : children())
                if (o.cp == cp)
                    r.add(o);
            return r;
        }

        public int u8() {
            return data[0] & 0xFF;
        }

        public int u16() {
            return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        }

        public int u32() {
            return (u16() << 16) | (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
        }

        public String ebcdic() {
            return DrdaServer.ebcdic(data, 0, data.length).replaceAll(" +$", "");
        }
    }

    /** One request DSS, its continued segments joined (and decrypted when encrypted). */
    public static class Dss {
        public int type, flags, corr;
        public byte[] data;
        public List<Obj> objs;
        public Obj obj;

        public boolean chained() {
            return (flags & 0x40) != 0;
        }

        public boolean sameCorrelator() {
            return (flags & 0x10) != 0;
        }
    }

    /** One client connection. */
    public static class Session implements Runnable {
        public final DrdaServer server;
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        private final ByteArrayOutputStreamX buf = new ByteArrayOutputStreamX();
        private int dssStart = -1;
        private boolean lastChained;

        public String user;
        public String database;
        public boolean loggedIn;
        /** The client's single-, double- and mixed-byte CCSIDs from ACCRDB. */
        public int[] clientCcsids = {1208, 1200, 1208};
        public byte[] cancelToken;
        public Map<String, Object> state = new HashMap<String, Object>();

        // login
        int secmec;
        BigInteger dhPrivate;
        byte[] serverPublicKey;
        byte[] desKey, desIv;
        boolean securityFailed;

        Session(DrdaServer server, Socket socket) throws IOException {
            this.server = server;
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                Dss d;
                while ((d = readDss()) != null) {
                    dispatch(d);
                    if (!lastChained)
                        flush();
                }
            } catch (Exception e) {
                // connection ends
            } finally {
                if (cancelToken != null)
                    server.sessions.remove(hex(cancelToken));
                close();
            }
        }

        void dispatch(Dss d) throws Exception {
            int cp = d.obj == null ? 0 : d.obj.cp;
            switch (cp) {
            case EXCSAT: excsat(d); break;
            case ACCSEC: accsec(d); break;
            case SECCHK: secchk(d); break;
            case ACCRDB: accrdb(d); break;
            case DrdaSql.BGNBND: case DrdaSql.BNDSQLSTT: case DrdaSql.ENDBND: case DrdaSql.DRPPKG:
            case DrdaSql.OPNQRY: case DrdaSql.CNTQRY: case DrdaSql.CLSQRY:
            case DrdaSql.RDBCMM: case DrdaSql.RDBRLLBCK: DrdaSql.handle(this, d); break;
            case DrdaXa.SYNCCTL: case DrdaXa.INTRDBRQS: DrdaXa.handle(this, d); break;
            // other commands: a case line each, delegating to their class
            default:
                // Commands not listed, such as EXCSQLIMM or PRPSQLSTT, are answered here with
                // CMDNSPRM, while a DB2 server executes them.
                startDss(2, d.corr);
                int p = startObj(CMDNSPRM);
                scalar16(SVRCOD, 8);
                scalar16(CODPNT, cp);
                endObj(p);
            }
        }

        // ---------------------------------------------------------------- reading

        /** The next request DSS, or null at the end of the stream. */
        public Dss readDss() throws Exception {
            byte[] h = new byte[6];
            try {
                in.readFully(h);
            } catch (EOFException e) {
                return null;
            }
            int len = ((h[0] & 0xFF) << 8) | (h[1] & 0xFF);
            boolean continued = (len & 0x8000) != 0;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] seg = new byte[(len & 0x7FFF) - 6];
            in.readFully(seg);
            data.write(seg);
            while (continued) {
                int l = in.readUnsignedShort();
                continued = (l & 0x8000) != 0;
                seg = new byte[(l & 0x7FFF) - 2];
                in.readFully(seg);
                data.write(seg);
            }
            Dss d = new Dss();
            d.flags = h[3] & 0xF0;
            d.type = h[3] & 0x0F;
            d.corr = ((h[4] & 0xFF) << 8) | (h[5] & 0xFF);
            d.data = data.toByteArray();
            if (d.type == 4 && desKey != null)
                d.data = crypt(Cipher.DECRYPT_MODE, d.data);
            d.objs = Obj.parse(d.data, 0, d.data.length);
            d.obj = d.objs.isEmpty() ? null : d.objs.get(0);
            lastChained = d.chained();
            return d;
        }

        // ---------------------------------------------------------------- writing

        /** Starts a reply DSS; the one before it in the chain gets the chained flag. */
        public void startDss(int type, int corr) throws Exception {
            if (dssStart >= 0) {
                byte[] b = buf.array();
                int prevCorr = ((b[dssStart + 4] & 0xFF) << 8) | (b[dssStart + 5] & 0xFF);
                b[dssStart + 3] |= 0x40 | (prevCorr == corr ? 0x10 : 0);
                endDss();
            }
            dssStart = buf.size();
            buf.write(new byte[] {0, 0, (byte) 0xD0, (byte) type, (byte) (corr >> 8), (byte) corr});
        }

        private void endDss() throws Exception {
            byte[] b = buf.array();
            if ((b[dssStart + 3] & 0x0F) == 4 && desKey != null) {
                byte[] enc = crypt(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(b, dssStart + 6, buf.size()));
                buf.truncate(dssStart + 6);
                buf.write(enc);
                b = buf.array();
            }
            int len = buf.size() - dssStart;
            if (len <= 0x7FFF) {
                b[dssStart] = (byte) (len >> 8);
                b[dssStart + 1] = (byte) len;
            } else {
                byte[] rest = Arrays.copyOfRange(b, dssStart + 0x7FFF, buf.size());
                b[dssStart] = (byte) 0xFF;
                b[dssStart + 1] = (byte) 0xFF;
                buf.truncate(dssStart + 0x7FFF);
                for (int done = 0; done < rest.length; ) {
                    int n = Math.min(0x7FFD, rest.length - done);
                    u16((n + 2) | (done + n < rest.length ? 0x8000 : 0));
                    buf.write(rest, done, n);
                    done += n;
                }
            }
            dssStart = -1;
        }

        /** Sends the collected replies. */
        public void flush() throws Exception {
            if (dssStart >= 0)
                endDss();
            if (buf.size() > 0) {
                out.write(buf.array(), 0, buf.size());
                out.flush();
            }
            buf.reset();
        }

        public int startObj(int cp) {
            int p = buf.size();
            u16(0);
            u16(cp);
            return p;
        }

        public void endObj(int p) {
            int len = buf.size() - p;
            byte[] b = buf.array();
            if (len <= 0x7FFF) {
                b[p] = (byte) (len >> 8);
                b[p + 1] = (byte) len;
                return;
            }
            byte[] data = Arrays.copyOfRange(b, p + 4, buf.size());
            buf.truncate(p + 4);
            b[p] = (byte) 0x80;
            b[p + 1] = 0x08;
            u32(data.length);
            buf.write(data, 0, data.length);
        }

        public void u8(int v) {
            buf.write(v);
        }

        public void u16(int v) {
            buf.write(v >> 8);
            buf.write(v);
        }

        public void u32(int v) {
            u16(v >>> 16);
            u16(v);
        }

        public void bytes(byte[] b) {
            buf.write(b, 0, b.length);
        }

        public void ebcdic(String s) {
            bytes(DrdaServer.ebcdic(s));
        }

        public void scalar(int cp, byte[] v) {
            int p = startObj(cp);
            bytes(v);
            endObj(p);
        }

        public void scalar8(int cp, int v) {
            u16(5);
            u16(cp);
            u8(v);
        }

        public void scalar16(int cp, int v) {
            u16(6);
            u16(cp);
            u16(v);
        }

        public void scalarEbcdic(int cp, String s) {
            scalar(cp, DrdaServer.ebcdic(s));
        }

        /** A reply message that holds only its severity code. */
        public void reply(int cp, int corr, int svrcod) throws Exception {
            startDss(2, corr);
            int p = startObj(cp);
            scalar16(SVRCOD, svrcod);
            endObj(p);
        }

        // ---------------------------------------------------------------- encryption

        /** DES/CBC with the key agreed in ACCSEC (mechanisms 7, 9 and 13). */
        public byte[] crypt(int mode, byte[] data) throws Exception {
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(desKey)),
                new IvParameterSpec(desIv));
            return c.doFinal(data);
        }

        // ---------------------------------------------------------------- login

        void excsat(Dss d) throws Exception {
            startDss(2, d.corr);
            int p = startObj(EXCSATRD);
            scalarEbcdic(EXTNAM, "DRDASTANDIN");
            Obj levels = d.obj.get(MGRLVLLS);
            if (levels != null) {
                int q = startObj(MGRLVLLS);
                for (int i = 0; i + 4 <= levels.data.length; i += 4) {
                    int manager = ((levels.data[i] & 0xFF) << 8) | (levels.data[i + 1] & 0xFF);
                    int level = ((levels.data[i + 2] & 0xFF) << 8) | (levels.data[i + 3] & 0xFF);
                    // agent, TCP/IP, SQLAM, RDB, security, XA manager up to level 7; others 0
                    boolean known = manager == 0x1403 || manager == 0x1474 || manager == 0x2407
                        || manager == 0x240F || manager == 0x1440 || manager == 0x1C01;
                    u16(manager);
                    u16(known ? Math.min(level, 7) : 0);
                }
                endObj(q);
            }
            scalarEbcdic(SRVCLSNM, SERVER_CLASS);
            scalarEbcdic(SRVNAM, "127.0.0.1");
            scalarEbcdic(SRVRLSLV, PRODUCT_ID);
            endObj(p);
        }

        void accsec(Dss d) throws Exception {
            secmec = d.obj.get(SECMEC).u16();
            startDss(2, d.corr);
            int p = startObj(ACCSECRD);
            if (server.mechanisms.contains(secmec)) {
                scalar16(SECMEC, secmec);
                if (secmec == 11)
                    server.kerberos.accsec(this);
                Obj key = d.obj.get(SECTKN);
                if (key != null) {
                    dhPrivate = new BigInteger(255, new SecureRandom());
                    serverPublicKey = keyBytes(BASE.modPow(dhPrivate, PRIME));
                    byte[] shared = keyBytes(new BigInteger(1, key.data).modPow(dhPrivate, PRIME));
                    desKey = middle8(shared);
                    scalar(SECTKN, serverPublicKey);
                }
            } else {
                // the mechanisms we accept
                int q = startObj(SECMEC);
                for (int m : server.mechanisms)
                    u16(m);
                endObj(q);
            }
            endObj(p);
        }

        void secchk(Dss d) throws Exception {
            if (secmec == 11 && server.kerberos != null) {
                server.kerberos.secchk(this, d);
                return;
            }
            int code = check(d);
            securityFailed = code != 0;
            startDss(2, d.corr);
            int p = startObj(SECCHKRM);
            scalar16(SVRCOD, code == 0 ? 0 : 8);
            scalar8(SECCHKCD, code);
            endObj(p);
        }

        /** The security check code: 0 accepted, 1 mechanism, 15 password, 16/18 missing, 19 user. */
        int check(Dss d) throws Exception {
            int mech = d.obj.get(SECMEC).u16();
            if (mech != secmec || !server.mechanisms.contains(mech))
                return 1;
            Obj u = d.obj.get(USRID), pw = d.obj.get(PASSWORD), np = d.obj.get(NEWPASSWORD);
            List<Obj> tokens = d.obj.all(SECTKN);
            String password = pw == null ? null : pw.ebcdic();
            String newPassword = np == null ? null : np.ebcdic();
            user = u == null ? null : u.ebcdic();
            if (mech == 7 || mech == 9 || mech == 13) {
                if (desKey == null || tokens.size() < (mech == 7 ? 1 : 2) || (mech == 7 && user == null))
                    return 11;
                if (mech == 7) {
                    desIv = new byte[8];
                    Arrays.fill(desIv, (byte) 0x40);
                    byte[] ub = DrdaServer.ebcdic(user);
                    System.arraycopy(ub, 0, desIv, 0, Math.min(8, ub.length));
                } else {
                    desIv = middle8(serverPublicKey);
                    byte[] ub = crypt(Cipher.DECRYPT_MODE, tokens.get(0).data);
                    user = DrdaServer.ebcdic(ub, 0, ub.length);
                }
                try {
                    byte[] pb = crypt(Cipher.DECRYPT_MODE, tokens.get(tokens.size() - 1).data);
                    password = DrdaServer.ebcdic(pb, 0, pb.length);
                } catch (Exception e) {
                    return 15;
                }
                if (mech != 13) {
                    desKey = null;
                }
            }
            if (user == null || user.isEmpty())
                return 18;
            String stored = server.users.get(user);
            if (stored == null)
                return 19;
            if (mech == 4)
                return 0;
            if (password == null)
                return 16;
            if (!stored.equals(password))
                return 15;
            if (mech == 5) {
                if (newPassword == null || newPassword.isEmpty())
                    return 21;
                // The changed password lives only in this in-memory map and is lost when the
                // process ends, unlike a DB2 server, where a password change persists.
                server.users.put(user, newPassword);
            }
            return 0;
        }

        void accrdb(Dss d) throws Exception {
            if (securityFailed || user == null)
                return;
            Obj rdb = d.obj.get(RDBNAM);
            database = rdb == null ? "" : rdb.ebcdic();
            if (!database.equalsIgnoreCase(server.databaseName)) {
                startDss(2, d.corr);
                int p = startObj(RDBNFNRM);
                scalar16(SVRCOD, 8);
                scalar(RDBNAM, rdb == null ? new byte[0] : rdb.data);
                endObj(p);
                return;
            }
            Obj ovr = d.obj.get(TYPDEFOVR);
            if (ovr != null) {
                for (Obj c : ovr.children())
                    if (c.cp >= 0x119C && c.cp <= 0x119E)
                        clientCcsids[c.cp - 0x119C] = c.u16();
            }
            cancelToken = new byte[8];
            new SecureRandom().nextBytes(cancelToken);
            server.sessions.put(hex(cancelToken), this);
            loggedIn = true;

            startDss(2, d.corr);
            int p = startObj(ACCRDBRM);
            scalar16(SVRCOD, 0);
            scalarEbcdic(PRDID, PRODUCT_ID);
            scalarEbcdic(TYPDEFNAM, "QTDSQLJVM");
            int q = startObj(TYPDEFOVR);
            scalar16(0x119C, 1208);
            scalar16(0x119D, 1200);
            scalar16(0x119E, 1208);
            endObj(q);
            // where to send a cancel: port, then the host
            q = startObj(0x1912);
            u16(server.getPort());
            scalarEbcdic(SRVNAM, "127.0.0.1");
            endObj(q);
            scalar(RDBINTTKN, cancelToken);
            endObj(p);
        }
    }

    /** A ByteArrayOutputStream whose buffer can be patched and cut. */
    static class ByteArrayOutputStreamX extends ByteArrayOutputStream {
        byte[] array() {
            return buf;
        }

        void truncate(int size) {
            count = size;
        }
    }
}
