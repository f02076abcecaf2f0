/*
 * Stand-in for the XA and interrupt side of a DRDA database server (DB2-style, not the real
 * product), written from the DRDA/DDM specification and from what the client's DRDASyncRequest,
 * DRDATransactionRequest and DRDACancelRequest write and read. Part of DrdaServer (start that one).
 *
 * SYNCCTL (SYNCTYPE 9 start, 11 end, 1 prepare, 3 commit, 4 roll back, 12 recover; XID; XAFLAGS)
 * keeps the branches of a server with their real states (active, ended, prepared) and runs them
 * on the H2 connection of the session that started them: prepare is H2's PREPARE COMMIT, commit
 * and roll back are H2's COMMIT/ROLLBACK TRANSACTION (or the connection's commit and rollback for
 * a one-phase commit or an unprepared branch). The XID -1 is the session's local transaction. The
 * answer is SYNCCRD with XARETVAL (0 or an XA error code) and, for recover, PRPHRCLST with XIDCNT
 * and the prepared XIDs.
 * INTRDBRQS (sent on a connection of its own to the address announced in ACCRDBRM, after EXCSAT)
 * with a known RDBINTTKN cancels the statement running on that session (H2's Statement.cancel),
 * which then ends with SQLCODE -952 / SQLSTATE 57014; an unknown token is answered by INTTKNRM.
 */
package stubs.drda;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.drda.DrdaServer.Dss;
import stubs.drda.DrdaServer.Obj;
import stubs.drda.DrdaServer.Session;

public class DrdaXa {

    private static String footprint = "$Revision:   1.0  $";

    public static final int SYNCCTL = 0x1055, INTRDBRQS = 0x2003;
    static final int SYNCTYPE = 0x1187, XID = 0x1801, XAFLAGS = 0x1903, XARETVAL = 0x1904,
        SYNCCRD = 0x1248, PRPHRCLST = 0x1905, XIDCNT = 0x1906, INTTKNRM = 0x2210;
    // XA return values
    static final int XA_OK = 0, XAER_RMERR = -3, XAER_NOTA = -4, XAER_PROTO = -6, XAER_DUPID = -8;
    static final int TMJOIN = 0x00200000, TMONEPHASE = 0x40000000;
    static final int ACTIVE = 1, ENDED = 2, PREPARED = 3;

    /** A transaction branch: its XID as sent, the session it runs on, its state. */
    static class Branch {
        byte[] xid;
        Session owner;
        int state;
        String name;
    }

    /** The branches of every server, by database URL and XID (hex). */
    static final Map<String, Branch> branches = new ConcurrentHashMap<String, Branch>();
    static final AtomicInteger names = new AtomicInteger();

    /** Handles SYNCCTL and INTRDBRQS (DrdaServer's dispatch delegates them here). */
    public static void handle(Session s, Dss d) throws Exception {
        if (d.obj.cp == INTRDBRQS) {
            Obj token = d.obj.get(DrdaServer.RDBINTTKN);
            Session target = token == null ? null : s.server.sessions.get(DrdaServer.hex(token.data));
            if (target == null) {
                s.reply(INTTKNRM, d.corr, 8);
                return;
            }
            PreparedStatement running = DrdaSql.running(target);
            try {
                if (running != null)
                    running.cancel();
            } catch (SQLException e) {
                // closed: nothing runs
            }
            return;
        }
        int type = d.obj.get(SYNCTYPE).u8();
        Obj x = d.obj.get(XID);
        Obj f = d.obj.get(XAFLAGS);
        int flags = f == null ? 0 : f.u32();
        Branch[] prepared = null;
        int ret;
        try {
            if (type == 12) {
                prepared = recover(s);
                ret = XA_OK;
            } else if (x == null || x.data.length < 12) {
                ret = local(s, type);
            } else {
                ret = branch(s, type, x.data, flags);
            }
        } catch (SQLException e) {
            ret = XAER_RMERR;
        }
        s.startDss(2, d.corr);
        int p = s.startObj(SYNCCRD);
        s.u16(8);
        s.u16(XARETVAL);
        s.u32(ret);
        if (prepared != null) {
            int q = s.startObj(PRPHRCLST);
            s.scalar16(XIDCNT, prepared.length);
            for (Branch b : prepared)
                s.scalar(XID, b.xid);
            s.endObj(q);
        }
        s.endObj(p);
    }

    /** The local transaction of the session (XID -1): commit (3) and roll back (4) apply to it. */
    static int local(Session s, int type) throws SQLException {
        Connection db = DrdaSql.connection(s);
        if (type == 3)
            db.commit();
        else if (type == 4)
            db.rollback();
        return XA_OK;
    }

    static int branch(Session s, int type, byte[] xid, int flags) throws SQLException {
        String key = s.server.dbUrl + "/" + DrdaServer.hex(xid);
        Branch b = branches.get(key);
        if (type == 9 && (flags & TMJOIN) == 0) {
            if (b != null)
                return XAER_DUPID;
            // one open branch per session: its H2 connection holds one transaction
            for (Branch o : branches.values())
                if (o.owner == s && o.state != PREPARED)
                    return XAER_PROTO;
            b = new Branch();
            b.xid = xid;
            b.owner = s;
            b.state = ACTIVE;
            b.name = "XA_BRANCH_" + names.incrementAndGet();
            DrdaSql.connection(s);
            branches.put(key, b);
            return XA_OK;
        }
        if (b == null)
            return XAER_NOTA;
        Connection db = DrdaSql.connection(b.owner);
        switch (type) {
        case 9:   // join or resume, on the session it started on
            if (b.state != ENDED || b.owner != s)
                return XAER_PROTO;
            b.state = ACTIVE;
            return XA_OK;
        case 11:
            if (b.state != ACTIVE)
                return XAER_PROTO;
            b.state = ENDED;
            return XA_OK;
        case 1:
            if (b.state != ENDED)
                return XAER_PROTO;
            db.createStatement().execute("PREPARE COMMIT " + b.name);
            b.state = PREPARED;
            return XA_OK;
        case 3:
            if ((flags & TMONEPHASE) != 0 ? b.state != ENDED : b.state != PREPARED)
                return XAER_PROTO;
            if (b.state == PREPARED)
                db.createStatement().execute("COMMIT TRANSACTION " + b.name);
            else
                db.commit();
            branches.remove(key);
            return XA_OK;
        case 4:
            if (b.state == PREPARED)
                db.createStatement().execute("ROLLBACK TRANSACTION " + b.name);
            else
                db.rollback();
            branches.remove(key);
            return XA_OK;
        default:
            return XAER_PROTO;
        }
    }

    /** The prepared branches of this server. */
    static Branch[] recover(Session s) {
        String prefix = s.server.dbUrl + "/";
        return branches.entrySet().stream()
            .filter(e -> e.getKey().startsWith(prefix) && e.getValue().state == PREPARED)
            .map(Map.Entry::getValue).toArray(Branch[]::new);
    }
}
