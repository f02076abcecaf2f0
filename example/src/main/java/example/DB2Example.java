/*
 * Command-line walk through the DB2 driver's DRDA request classes, used directly rather than
 * through JDBC. It logs in with up to six positional arguments and prints the server attributes
 * and cancel details the connection holds afterwards. It then binds a one-statement package, opens
 * it with a parameter, prints the rows and commits. Each request is written, sent with
 * submitRequest and answered with processReply before the next request is built, so the steps run
 * in order over the one connection.
 */
package example;

import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2.DB2ImplResultSet;
import com.obvivio.jdbc.db2.drda.DRDABindRequest;
import com.obvivio.jdbc.db2.drda.DRDACommunication;
import com.obvivio.jdbc.db2.drda.DRDAPkgNamCsn;
import com.obvivio.jdbc.db2.drda.DRDAQueryStatementRequest;
import com.obvivio.jdbc.db2.drda.DRDATransactionRequest;
import com.obvivio.jdbc.db2base.BaseClassUtility;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseParameter;
import com.obvivio.jdbc.db2base.BaseParameters;

import java.sql.Types;
import java.util.Properties;

/**
 * Connects to a running DRDA server (e.g. the stand-in: java stubs.drda.DrdaServer 50000 SAMPLE
 * db2user=db2pass) and prints what the server told the login; then binds a package with a query,
 * opens it with a parameter, prints its rows, closes it and commits.
 *
 * Usage: DB2Example [host [port [database [user [password [securityMechanism]]]]]]
 * (defaults 127.0.0.1 50000 SAMPLE db2user db2pass 3; mechanisms 3, 4, 5, 7, 9, 11, 13)
 */
public class DB2Example {

    private static String footprint = "$Revision:   1.0  $";

    public static void main(String[] args) throws Exception {
        // arraycopy overlays the given arguments on the defaults and drops any past the sixth; for
        // example, args {"myhost", "50001"} keep SAMPLE, db2user, db2pass and mechanism 3.
        String[] v = {"127.0.0.1", "50000", "SAMPLE", "db2user", "db2pass", "3"};
        System.arraycopy(args, 0, v, 0, Math.min(args.length, v.length));
        Properties props = new Properties();
        props.setProperty("serverName", v[0]);
        props.setProperty("portNumber", v[1]);
        props.setProperty("databaseName", v[2]);
        props.setProperty("user", v[3]);
        props.setProperty("password", v[4]);
        props.setProperty("securityMechanism", v[5]);

        BaseConnection connection = BaseClassUtility.getConnection("DB2");
        // The cast gives access to the DB2 fields (comm, user, cancel host, port and token) read
        // below.
        DB2ImplConnection ic = (DB2ImplConnection) connection.implConnection;
        ic.open(props);
        DRDACommunication comm = ic.comm;
        System.out.println("Logged in to " + v[2] + " at " + v[0] + ":" + v[1] + " as " + ic.user
            + " with security mechanism " + v[5]);
        System.out.println("Server class " + comm.ServerClassName + ", name " + comm.ServerName
            + ", external name " + comm.ServerExternalName + ", release " + comm.ServerReleaseLevel);
        System.out.println("Product id " + comm.ServerProductID + " (version " + comm.serverMajorVersion
            + "." + comm.serverMinorVersion + ")");
        System.out.println("Manager levels: agent " + comm.DDMAgentLevel + ", TCP/IP " + comm.CMNTCPIPLevel
            + ", SQLAM " + comm.SQLAMLevel + ", RDB " + comm.RDBLevel + ", security " + comm.SECMGRLevel
            + ", XA " + comm.XAMGRLevel);
        System.out.println("Data types " + comm.ServerTypDefname + ", code pages SBCS " + comm.sbcs
            + ", DBCS " + comm.dbcs + ", MBCS " + comm.mbcs);
        StringBuilder token = new StringBuilder();
        for (byte b : ic.cancelToken)
            token.append(String.format("%02X", b & 0xFF));
        System.out.println("Cancel requests go to " + ic.cancelHost + ":" + ic.cancelPort + " with token " + token);
        bindAndQuery(ic);
        ic.close();
    }

    /**
     * Binds package NULLID.EXAMPLE with a query taking one parameter as section 1, opens it with
     * the parameter 5, prints the rows, closes the query and commits.
     */
    static void bindAndQuery(DB2ImplConnection ic) throws Exception {
        // SYSTEM_RANGE is an H2 table function, so this needs a server whose SQL runs on H2; with
        // the parameter 5 it yields X = 1 to 5 and "row 1" to "row 5".
        String sql = "SELECT X, CONCAT('row ', X) FROM SYSTEM_RANGE(1, ?)";
        DRDABindRequest bind = new DRDABindRequest(ic, ic.comm, ic.comm.reader, ic.comm.writer,
            "EXAMPLE", "NULLID", "C", null, null, "", true);
        bind.setPackageName("EXAMPLE");
        // A bind takes three request/reply rounds: begin, one statement, end; each reply is
        // processed before the next request is written.
        bind.writeBGNBND();
        bind.submitRequest();
        bind.processReply(ic.warnings);
        BaseParameters described = new BaseParameters();
        // At bind time the parameter is only described, as INTEGER with no value.
        described.set(1, new BaseParameter(Types.INTEGER, BaseData.INTEGER, null));
        // Section 1 here must equal the section number given to DRDAPkgNamCsn below, so the open
        // finds this statement.
        bind.writeBNDSQLSTT(sql, 1, described);
        bind.submitRequest();
        bind.processReply(ic.warnings);
        bind.writeENDBND(0);
        bind.submitRequest();
        bind.processReply(ic.warnings);
        System.out.println("Bound NULLID.EXAMPLE section 1: " + sql);

        // Names the bound statement by database, collection NULLID, package EXAMPLE and section 1.
        DRDAQueryStatementRequest query = new DRDAQueryStatementRequest(ic, ic.comm, ic.comm.reader,
            ic.comm.writer, new DRDAPkgNamCsn(ic.databaseName, "NULLID", "EXAMPLE", 1, null));
        query.parameterDescriptions = new BaseParameters();
        // The value 5 is supplied only now, at open time.
        query.parameterDescriptions.set(1, new BaseParameter(Types.INTEGER, BaseData.INTEGER, 5));
        query.numParams = 1;
        query.openQuery(ic.warnings, ic.inAutoCommit, (short) 1);
        query.submitRequest();
        query.processReply(ic.warnings);
        // The open's rows arrive as the first entry of the result set array.
        DB2ImplResultSet rows = query.resultSetArray[0];
        while (rows.next())
            System.out.println("  " + rows.getData(1, Types.BIGINT).getString(-1, ic.exceptions) + "  "
                + rows.getData(2, Types.VARCHAR).getString(-1, ic.exceptions));
        rows.close();

        DRDATransactionRequest commit = new DRDATransactionRequest(ic, ic.comm, ic.comm.reader, ic.comm.writer);
        commit.submitRequest(1);
        commit.processReply(ic.warnings);
        System.out.println("Query closed, unit of work committed");
    }
}
