package com.obvivio.jdbc.db2;

import com.obvivio.db2util.UtilSecurityContextCreator;
import com.obvivio.jdbc.db2.drda.DRDACancelRequest;
import com.obvivio.jdbc.db2.drda.DRDACommunication;
import com.obvivio.jdbc.db2.drda.DRDALoginRequest;
import com.obvivio.jdbc.db2.drda.DRDASyncRequest;
import com.obvivio.jdbc.db2base.BaseExceptions;
import com.obvivio.jdbc.db2base.BaseImplConnection;
import com.obvivio.jdbc.db2base.BaseMessages;
import com.obvivio.jdbc.db2base.BaseWarnings;
import com.obvivio.jdbcx.db2.DB2Xid;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The DRDA connection to a DB2-style server. open reads the connection properties, opens the
 * socket and logs in with DRDALoginRequest. Properties: serverName (host, default localhost),
 * portNumber (default 50000), databaseName, user, password, securityMechanism (3 clear text,
 * 4 client, 5 new password, 7 encrypted password, 9 encrypted user and password, 11 Kerberos,
 * 13 data encryption) or authenticationMethod (clearText, client, newPassword,
 * encryptedPassword, encryptedUIDPassword, kerberos) with encryptionMethod (DBEncryption,
 * requestDBEncryption), newPassword, servicePrincipalName, clientProgramID, serverReleaseLevel,
 * loginTimeout (seconds).
 */
public class DB2ImplConnection extends BaseImplConnection
{
    private static String footprint = "$Revision:   1.0  $";

    public DRDACommunication comm;

    // connection properties; the login reads them as strings
    public HashMap<String, String> connectProps = new HashMap<String, String>();
    public String serverName;
    public int portNumber;
    public String databaseName;
    public String user;
    public String password;
    public String newPassword;
    public String clientProgramID = "";
    public String servicePrincipalName;
    public boolean isKerberosConnection;

    // where and how to cancel, from ACCRDBRM
    public String cancelHost;
    public String cancelPort;
    public byte[] cancelToken;

    // state the requests read
    public boolean isXAImplConn;
    public boolean inAutoCommit = true;
    public boolean inLocalTransaction;
    public boolean holdCursorsOverCommit;
    public boolean allowImplicitResultSetCloseForXA;
    public int queryBlockSize = 32767;

    public void open(Properties props) throws SQLException
    {
        exceptions = new BaseExceptions(new BaseMessages(new DB2LocalMessages()), false);
        warnings = new BaseWarnings(exceptions);
        for (String name : props.stringPropertyNames())
            connectProps.put(name, props.getProperty(name));

        serverName = props.getProperty("serverName", "localhost");
        portNumber = Integer.parseInt(props.getProperty("portNumber", "50000"));
        databaseName = props.getProperty("databaseName", "");
        user = props.getProperty("user", "");
        password = props.getProperty("password", "");
        newPassword = props.getProperty("newPassword");
        servicePrincipalName = props.getProperty("servicePrincipalName");
        clientProgramID = props.getProperty("clientProgramID", "");

        String secMec = props.getProperty("authenticationMethod", "clearText");
        String encryption = props.getProperty("encryptionMethod", "noEncryption");
        String mechanism = props.getProperty("securityMechanism");
        if (mechanism != null)
        {
            switch (Integer.parseInt(mechanism.trim()))
            {
                case 4: secMec = "Client"; break;
                case 5: secMec = "NewPassword"; break;
                case 7: secMec = "EncryptedPassword"; break;
                case 9: secMec = "EncryptedUIDPassword"; break;
                case 11: secMec = "Kerberos"; break;
                case 13: secMec = "ClearText"; encryption = "DBEncryption"; break;
                default: secMec = "ClearText"; break;
            }
        }
        isKerberosConnection = secMec.equalsIgnoreCase("Kerberos");
        // Kerberos: the login to the KDC takes the connection's user and password
        if (isKerberosConnection)
            UtilSecurityContextCreator.setLogin(user, password);

        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(serverName, portNumber),
                           1000 * Integer.parseInt(props.getProperty("loginTimeout", "0")));
            socket.setTcpNoDelay(true);
            comm = new DRDACommunication(this, socket);
            DRDALoginRequest login = new DRDALoginRequest(this, comm, comm.reader, comm.writer);
            login.setSecurityMechanism(secMec, encryption);
            login.setNewPassword(newPassword);
            login.useTXNMGR = isXAImplConn;
            login.submitRequest();
            login.processReply(warnings);
            comm.setServerType();
            if (newPassword != null && secMec.equalsIgnoreCase("NewPassword"))
                password = newPassword;
        }
        catch (SQLException e)
        {
            close();
            throw e;
        }
        catch (Exception e)
        {
            close();
            throw exceptions.getException(e);
        }
        finally
        {
            if (comm == null)
                try { socket.close(); } catch (Exception e) {}
        }
    }

    public void close() throws SQLException
    {
        if (comm != null)
            comm.close();
    }

    /** The server ended the unit of work (ENDUOWRM); no local transaction is open any more. */
    public void endUnitOfWork(byte type)
    {
        inLocalTransaction = false;
    }

    // cancel and XA

    /**
     * Cancels the request running on this connection: EXCSAT and INTRDBRQS with the cancel token,
     * on a connection of its own to the cancel address of ACCRDBRM. The cancelled request ends
     * with exception 6078 (HY008).
     */
    public void cancel() throws SQLException
    {
        Socket socket = null;
        try
        {
            socket = new Socket(cancelHost, Integer.parseInt(cancelPort));
            DRDACommunication cancelComm = new DRDACommunication(this, socket);
            DRDACancelRequest request = new DRDACancelRequest(this, cancelComm, cancelComm.reader, cancelComm.writer);
            request.writeCancelRequest(cancelToken);
            request.submitRequest();
            request.processReply(warnings);
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw exceptions.getException(e);
        }
        finally
        {
            if (socket != null)
                try { socket.close(); } catch (Exception e) {}
        }
    }

    /**
     * XA on a connection opened with isXAImplConn set (EXCSAT then asks for the XA manager). Each
     * call writes its SYNCCTL with DRDASyncRequest, sends it and reads SYNCCRD; an XARETVAL other
     * than XA_OK (and XA_RDONLY from prepare) is thrown as an XAException with that code.
     */
    public void xaStart(Xid xid, int flags) throws XAException
    {
        DRDASyncRequest request = syncRequest();
        request.start(new DB2Xid(xid), flags);
        submitSync(request);
    }

    public void xaEnd(Xid xid, int flags) throws XAException
    {
        DRDASyncRequest request = syncRequest();
        request.end(new DB2Xid(xid), flags);
        submitSync(request);
    }

    public int xaPrepare(Xid xid) throws XAException
    {
        DRDASyncRequest request = syncRequest();
        request.prepareToCommit(new DB2Xid(xid));
        return submitSync(request);
    }

    public void xaCommit(Xid xid, boolean onePhase) throws XAException
    {
        DRDASyncRequest request = syncRequest();
        request.commit(new DB2Xid(xid), onePhase);
        submitSync(request);
    }

    public void xaRollback(Xid xid) throws XAException
    {
        DRDASyncRequest request = syncRequest();
        request.rollBack(new DB2Xid(xid));
        submitSync(request);
    }

    /** The branches the server holds prepared. */
    public Xid[] xaRecover() throws XAException
    {
        DRDASyncRequest request = syncRequest();
        request.recover();
        submitSync(request);
        return request.recoveredXids == null ? new Xid[0] : request.recoveredXids;
    }

    private DRDASyncRequest syncRequest()
    {
        return new DRDASyncRequest(this, comm, comm.reader, comm.writer);
    }

    private int submitSync(DRDASyncRequest request) throws XAException
    {
        try
        {
            request.submitRequest();
            request.processReply(warnings);
        }
        catch (SQLException e)
        {
            XAException x = new XAException(XAException.XAER_RMERR);
            x.initCause(e);
            throw x;
        }
        if (request.xaStatus != XAResource.XA_OK && request.xaStatus != XAResource.XA_RDONLY)
            throw new XAException(request.xaStatus);
        return request.xaStatus;
    }
}
