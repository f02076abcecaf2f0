/*
 * Stand-in for the Kerberos part of a DRDA server's security manager (security mechanism 11,
 * Kerberos v5 through the JDK's GSS-API), not the real product: the service key comes from a
 * keytab; ACCSECRD names the service principal (KERSECPPL); SECCHK's token (an object DSS after
 * it) is accepted, the server's answer token goes back with SECCHKCD 25 ("continue"), and the
 * client's next SECCHK ends the exchange, after which the held-back ACCRDB is answered.
 * Written from the DRDA/GSS-API protocol and from what the client writes and reads.
 */
package stubs.drda;

import java.io.File;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import stubs.drda.DrdaServer.Dss;
import stubs.drda.DrdaServer.Session;

public class DrdaKerberos {

    private static String footprint = "$Revision:   1.0  $";

    static final int KERSECPPL = 0x1C02, CONTINUE = 25;

    /** The service principal sent in ACCSECRD; null: any principal of the keytab, none sent. */
    public final String principal;
    private final Subject subject = new Subject();

    private DrdaKerberos(String keyTab, String principal) {
        this.principal = principal;
        File file = new File(keyTab);
        subject.getPrivateCredentials().add(principal == null ? KeyTab.getUnboundInstance(file)
                : KeyTab.getInstance(new KerberosPrincipal(principal), file));
    }

    /** Lets the server accept mechanism 11; the Kerberos settings are the JVM's (java.security.krb5.conf). */
    public static void enable(DrdaServer server, String keyTab, String principal) {
        server.kerberos = new DrdaKerberos(keyTab, principal);
        server.mechanisms.add(11);
    }

    /**
     * By hand: java -Djava.security.krb5.conf=KRB5CONF stubs.drda.DrdaKerberos port database keytab [principal]
     * starts a DRDA stand-in that also accepts Kerberos (mechanism 11).
     */
    public static void main(String[] args) throws Exception {
        DrdaServer server = DrdaServer.start(Integer.parseInt(args[0]), args[1]);
        enable(server, args[2], args.length > 3 ? args[3] : null);
        System.out.println("DRDA stand-in server with Kerberos on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /** ACCSECRD of mechanism 11: the service principal, when there is one. */
    void accsec(Session s) {
        if (principal != null)
            s.scalarEbcdic(KERSECPPL, principal);
    }

    /** SECCHK of mechanism 11: reads the SECTKN object DSS after it and answers. */
    void secchk(Session s, Dss d) throws Exception {
        Dss t = s.readDss();
        GSSContext context = (GSSContext) s.state.get("kerberos");
        byte[] out = null;
        int code;
        try {
            if (t == null || t.obj == null || t.obj.cp != DrdaServer.SECTKN)
                throw new Exception("no security token");
            if (context == null) {
                GSSManager manager = GSSManager.getInstance();
                context = run(() -> manager.createContext(manager.createCredential(principal == null ? null
                        : manager.createName(principal, new Oid("1.2.840.113554.1.2.2.1")),
                        GSSCredential.INDEFINITE_LIFETIME, new Oid("1.2.840.113554.1.2.2"),
                        GSSCredential.ACCEPT_ONLY)));
                s.state.put("kerberos", context);
            }
            GSSContext c = context;
            byte[] token = t.obj.data;
            if (token.length > 0)
                out = run(() -> c.acceptSecContext(token, 0, token.length));
            code = out != null && out.length > 0 ? CONTINUE : c.isEstablished() ? 0 : 11;
        } catch (Exception e) {
            code = 11;
        }
        s.securityFailed = code != 0;
        if (code == 0) {
            String name = context.getSrcName().toString();
            s.user = name.indexOf('@') < 0 ? name : name.substring(0, name.indexOf('@'));
        }
        s.startDss(2, d.corr);
        int p = s.startObj(DrdaServer.SECCHKRM);
        s.scalar16(DrdaServer.SVRCOD, code == 0 ? 0 : 8);
        s.scalar8(DrdaServer.SECCHKCD, code);
        s.endObj(p);
        if (code == CONTINUE) {
            s.startDss(3, d.corr);
            s.scalar(DrdaServer.SECTKN, out);
            // ACCRDB, chained after the token, is answered when the exchange is done
            if (t.chained())
                s.state.put("kerberosAccrdb", s.readDss());
        } else if (code == 0 && s.state.get("kerberosAccrdb") != null) {
            s.accrdb((Dss) s.state.remove("kerberosAccrdb"));
        }
        // the client's last token comes flagged as chained, with nothing after it
        s.flush();
    }

    private <T> T run(PrivilegedExceptionAction<T> action) throws Exception {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }
}
