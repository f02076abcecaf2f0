/*
 * Stand-in for a Net8/TTC database listener and server (not the real product): written from what
 * the client's packet classes write and read. It answers Connect with Accept, Refuse (unknown
 * service) or Redirect (when given a redirect target), then serves each connection's TTC calls
 * in a Net8Session. XA branches live here, shared by all sessions; tables (for the calls that
 * need SQL) live in an embedded in-memory H2 database.
 *
 * Start by hand:  java [-DcallDelayMillis=ms] stubs.net8.Net8Server [port [serviceName [redirectHost:redirectPort]]]
 * In-process:     Net8Server s = Net8Server.start(0, "XE");  s.getPort();  s.close();
 *
 * TNS packet: 2 bytes length (header included, big-endian), 2 checksum, 1 type, 1 flags,
 * 2 header checksum. Data packets (type 6) carry 2 data-flag bytes after the header; the client
 * sets 0x0020 on every packet of a request but the last.
 */
package stubs.net8;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Net8Server implements Runnable {

    public static final int CONNECT = 1, ACCEPT = 2, REFUSE = 4, REDIRECT = 5, DATA = 6, MARKER = 12;

    public static final String VERSION = "Net8 stand-in server Release 11.2.0.4.0 - Production";
    /** 11.2.0.4.0 packed: 8 bits major, 4 minor, 8 patch, 4 port, 8 port patch. */
    public static final int VERSION_NUMBER = (11 << 24) | (2 << 20) | (0 << 12) | (4 << 8);
    /** The version this server reports (OVERSION); set an older one to serve older clients' layouts. */
    public volatile int versionNumber = VERSION_NUMBER;
    /** LOBs by locator, shared by the sessions. */
    public final Net8Lobs lobs = new Net8Lobs(this);
    /** AL32UTF8 and, as national charset, UTF8. */
    public static final int CHARSET = 873, NCHARSET = 871;

    private final ServerSocket listener;
    private final String serviceName;
    private String redirectTo;
    /** Holds each call this long, listening for a break, so a running call can be broken. */
    public volatile int callDelayMillis = Integer.getInteger("callDelayMillis", 0);
    final String dbUrl;
    private int lastSid;

    /** XA branches by Net8Session.xidKey: their state (Net8Session.XA_*). */
    final Map<String, Integer> branches = new HashMap<String, Integer>();

    private Net8Server(int port, String serviceName) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.serviceName = serviceName;
        dbUrl = "jdbc:h2:mem:net8_" + listener.getLocalPort() + ";DB_CLOSE_DELAY=-1";
    }

    public static Net8Server start(int port, String serviceName) throws IOException {
        Net8Server server = new Net8Server(port, serviceName);
        Thread t = new Thread(server, "net8-listener");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Net8Server server = new Net8Server(args.length > 0 ? Integer.parseInt(args[0]) : 1521,
                args.length > 1 ? args[1] : "XE");
        if (args.length > 2) {
            String[] hp = args[2].split(":");
            server.setRedirect(hp[0], Integer.parseInt(hp[1]));
        }
        System.out.println("Net8 stand-in listening on 127.0.0.1:" + server.getPort() + ", service " + server.serviceName);
        server.run();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Every Connect is then redirected to this address. */
    public void setRedirect(String host, int port) {
        redirectTo = "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port + "))";
    }

    public void close() throws IOException {
        listener.close();
    }

    public void run() {
        try {
            while (true) {
                final Socket s = listener.accept();
                Thread t = new Thread(() -> serve(s), "net8-session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    synchronized int nextSid() {
        return ++lastSid;
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] p = readPacket(in);
            if (p[4] != CONNECT)
                return;
            int sdu = ((p[14] & 0xff) << 8) | (p[15] & 0xff);
            int length = ((p[24] & 0xff) << 8) | (p[25] & 0xff);
            int offset = ((p[26] & 0xff) << 8) | (p[27] & 0xff);
            String connectData;
            if (p.length >= offset + length)
                connectData = new String(p, offset, length, StandardCharsets.ISO_8859_1);
            else // a long connect string follows in a Data packet
                connectData = new String(readMessage(in, readPacket(in)), StandardCharsets.ISO_8859_1);
            String service = part(connectData, "SERVICE_NAME");

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (redirectTo != null) {
                byte[] address = redirectTo.getBytes(StandardCharsets.ISO_8859_1);
                int16(body, address.length);
                body.write(address);
                writePacket(out, REDIRECT, body.toByteArray());
                return;
            }
            if (!serviceName.equalsIgnoreCase(service)) {
                body.write(4); // user reason
                body.write(0); // system reason
                byte[] text = ("(DESCRIPTION=(ERR=12514)(ERROR=unknown service " + service + "))")
                        .getBytes(StandardCharsets.ISO_8859_1);
                int16(body, text.length);
                body.write(text);
                writePacket(out, REFUSE, body.toByteArray());
                return;
            }
            sdu = Math.min(sdu, 8192);
            int16(body, 0x0134); // version
            int16(body, 0);      // options
            int16(body, sdu);
            int16(body, 32767);  // TDU
            int16(body, 1);      // byte order: 1 in the server's order
            int16(body, 0);      // no accept data
            int16(body, 24);     // its offset
            body.write(0);
            body.write(0);
            writePacket(out, ACCEPT, body.toByteArray());
            new Net8Session(this, socket, in, out, sdu).run();
        } catch (IOException e) {
        }
    }

    /** The value of (KEY=value) in a connect descriptor, or "" when absent. */
    static String part(String descriptor, String key) {
        int start = descriptor.toUpperCase().indexOf("(" + key + "=");
        if (start < 0)
            return "";
        start += key.length() + 2;
        return descriptor.substring(start, descriptor.indexOf(')', start)).trim();
    }

    /** One packet, header included. */
    static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] header = new byte[8];
        in.readFully(header);
        int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
        byte[] p = new byte[length];
        System.arraycopy(header, 0, p, 0, 8);
        in.readFully(p, 8, length - 8);
        return p;
    }

    /** The payload of a Data message starting with packet first: continuation packets follow while the data flags hold 0x0020. */
    static byte[] readMessage(DataInputStream in, byte[] first) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] p = first;
        while (true) {
            message.write(p, 10, p.length - 10);
            if ((p[9] & 0x20) == 0)
                return message.toByteArray();
            p = readPacket(in);
        }
    }

    static void writePacket(OutputStream out, int type, byte[] body) throws IOException {
        byte[] p = new byte[8 + body.length];
        p[0] = (byte) (p.length >> 8);
        p[1] = (byte) p.length;
        p[4] = (byte) type;
        System.arraycopy(body, 0, p, 8, body.length);
        out.write(p);
        out.flush();
    }

    static void int16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }
}
