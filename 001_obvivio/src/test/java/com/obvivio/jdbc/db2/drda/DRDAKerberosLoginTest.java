/*
 * Tests Kerberos login (security mechanism 11) against a KDC that the script kdc.sh from the test
 * resources sets up in a temporary folder. start() waits until the KDC accepts connections, points
 * the JVM's Kerberos configuration at the generated krb5.conf, and starts two DRDA servers that
 * read the same keytab; only one of them names its service principal. connect() logs in with a
 * password and an optional service principal name. stop() ends the KDC and deletes the folder with
 * all its files.
 */
package com.obvivio.jdbc.db2.drda;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.BaseClassUtility;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.drda.DrdaKerberos;
import stubs.drda.DrdaServer;

/** Login with Kerberos (security mechanism 11): a real MIT KDC (krb5-kdc) set up in a temporary folder. */
class DRDAKerberosLoginTest {

    /**
     * The principal the named server announces and the one a caller sets for the unnamed server.
     */
    static final String SPN = "drda/localhost@OBVIVIO.TEST";
    static Path dir;
    /**
     * The KDC process, ended in stop().
     */
    static Process kdc;
    // one server names its principal, the other accepts any principal of its keytab and names none
    static DrdaServer named, unnamed;

    @BeforeAll
    static void start() throws Exception {
        // The script writes krb5.conf, drda.keytab and its own log into this folder.
        dir = Files.createTempDirectory("kdc");
        int port;
        // A socket bound to port 0 yields a free port number and is closed straight away, so that
        // the KDC can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String script = Paths.get(DRDAKerberosLoginTest.class.getResource("/kdc.sh").toURI()).toString();
        File out = dir.resolve("kdc.out").toFile();
        // Output and errors go to kdc.out, which the failure message below shows.
        kdc = new ProcessBuilder("sh", script, dir.toString(), Integer.toString(port))
            .redirectErrorStream(true).redirectOutput(out).start();
        // Polls up to 201 times, 100 ms apart (about 20 s), and fails early if the KDC process has
        // exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 200 || !kdc.isAlive())
                    fail("the KDC did not start: " + Files.readString(out.toPath()));
                Thread.sleep(100);
            }
        }
        // Set before the servers enable Kerberos and before any login, so that both read this
        // configuration.
        System.setProperty("java.security.krb5.conf", dir + "/krb5.conf");
        named = DrdaServer.start(0, "SAMPLE");
        DrdaKerberos.enable(named, dir + "/drda.keytab", SPN);
        unnamed = DrdaServer.start(0, "SAMPLE");
        DrdaKerberos.enable(unnamed, dir + "/drda.keytab", null);
    }

    @AfterAll
    static void stop() throws Exception {
        // destroy() is followed by waitFor(), so the process has exited before its folder is
        // deleted.
        kdc.destroy();
        kdc.waitFor();
        named.close();
        unnamed.close();
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts each file before the folder that holds it, so every folder is
            // already empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    static DB2ImplConnection connect(DrdaServer server, String password, String spn) throws SQLException {
        DB2ImplConnection ic = (DB2ImplConnection) BaseClassUtility.getConnection("DB2").implConnection;
        Properties p = new Properties();
        p.setProperty("serverName", "127.0.0.1");
        p.setProperty("portNumber", Integer.toString(server.getPort()));
        p.setProperty("databaseName", "SAMPLE");
        p.setProperty("user", "alice");
        p.setProperty("password", password);
        p.setProperty("securityMechanism", "11");
        // Without a caller-set principal the driver has to use the one the server names;
        // logsInWithKerberos and refusesKerberosLogins cover both cases.
        if (spn != null)
            p.setProperty("servicePrincipalName", spn);
        ic.open(p);
        return ic;
    }

    @Test
    void logsInWithKerberos() throws Exception {
        // no principal set: the one the server names is used
        DB2ImplConnection ic = connect(named, "alicepw", null);
        assertTrue(ic.isKerberosConnection);
        assertEquals(SPN, ic.servicePrincipalName);
        // The login has to yield an 8-byte cancel token, as the password logins do.
        assertEquals(8, ic.cancelToken.length);
        // The server has a logged-in session for the user.
        assertTrue(named.sessions.values().stream().anyMatch(s -> s.loggedIn && "alice".equals(s.user)));
        ic.close();
        // the principal set by the caller
        connect(unnamed, "alicepw", SPN).close();
    }

    @Test
    void refusesKerberosLogins() {
        // A wrong password fails at the KDC: code 7127, with a pre-authentication message.
        SQLException e = assertThrows(SQLException.class, () -> connect(named, "wrong", null));
        assertEquals(7127, e.getErrorCode());
        assertTrue(e.getMessage().contains("Pre-authentication"), e.getMessage());
        // no principal set and none sent
        e = assertThrows(SQLException.class, () -> connect(unnamed, "alicepw", null));
        assertEquals(7120, e.getErrorCode());
        // a principal the KDC does not know
        e = assertThrows(SQLException.class, () -> connect(named, "alicepw", "none/localhost@OBVIVIO.TEST"));
        assertEquals(7127, e.getErrorCode());
        // a ticket for a service whose key the server does not have
        e = assertThrows(SQLException.class, () -> connect(named, "alicepw", "other/localhost@OBVIVIO.TEST"));
        assertEquals("28000", e.getSQLState());
        assertTrue(e.getMessage().contains("security token"), e.getMessage());
    }
}
