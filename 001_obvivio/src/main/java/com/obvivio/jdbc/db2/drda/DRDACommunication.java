package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;
import com.obvivio.db2util.UtilTransliteratorPool;
import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbc.db2base.BaseExceptions;

import java.io.IOException;
import java.net.Socket;

/**
 * One DRDA conversation: the socket, what the client tells the server about itself, what the
 * server answered during the login (manager levels, product, code pages) and the transliterators
 * derived from it. Requests share one communication and use its reader and writer (or their own,
 * made by the reader and writer constructors).
 */
public class DRDACommunication
{
    private static String footprint = "$Revision:   1.0  $";

    public DB2ImplConnection implConn;
    public BaseExceptions exceptions;
    public DRDAUtil drdaUtil = new DRDAUtil();
    public DRDACrypto drdaCrypto;
    public boolean encryptData;
    public boolean useBetaXAImplementation;

    private Socket socket;
    public DRDAByteOrderedDataReader reader;
    public DRDAByteOrderedDataWriter writer;
    // the reader whose reply is being read from the socket
    public DRDAByteOrderedDataReader currentlyRegisteredReader;

    // manager levels: the client's wishes in EXCSAT, then what the server granted
    public short DDMAgentLevel = 7;
    public short CMNTCPIPLevel = 5;
    public short SQLAMLevel = 7;
    public short RDBLevel = 7;
    public short SECMGRLevel = 7;
    public short SYNCPTMGRLevel;
    public short RSYNCMGRLevel;
    public short XAMGRLevel;

    // the client
    public String ExternalName = "OBVIVIOJDBC";
    public String ClientName;
    public String ProductReleaseLevel = "OBV01000";
    public String ProductData = "OBV01000";
    public String ClientAddress;
    public int clientSBCS = 1208;
    public int clientDBCS = 1200;
    public int clientMBCS = 1208;

    // the server
    public String ServerClassName;
    public String ServerName;
    public String ServerExternalName;
    public String ServerReleaseLevel;
    public String ServerProductID;
    public String ServerTypDefname;
    public String databasePatchVersion;
    public int serverMajorVersion;
    public int serverMinorVersion;
    public short sbcs;
    public short dbcs;
    public short mbcs;
    public short serverXmlCCSID;
    public boolean isUnicodeDB;
    public boolean isServerBigEndianOS = true;
    // 3 and 8 are the big-endian host systems, 1 any other
    public int serverOS = 1;
    // 1 from the product id "SQL", 2 "DSN", 3 "QSQ", 9 any other
    public int serverType = 1;

    // transliterators
    public UtilTransliteratorPool transliteratorPool = new UtilTransliteratorPool(4);
    public UtilTransliterator defaultCCSIDTransliterator;
    public UtilTransliterator SingleByteClientTransliterator;
    public UtilTransliterator SingleByteServerTransliterator;
    public UtilTransliterator DoubleByteServerTransliterator;
    public UtilTransliterator MultiByteServerTransliterator;
    public UtilTransliterator TempSingleByteServerTransliterator;
    public UtilTransliterator TempDoubleByteServerTransliterator;
    public UtilTransliterator TempMultiByteServerTransliterator;

    public DRDACommunication(DB2ImplConnection implConn, Socket socket) throws UtilException
    {
        this.implConn = implConn;
        this.exceptions = implConn.exceptions;
        this.socket = socket;
        // DDM character parameters are EBCDIC
        defaultCCSIDTransliterator = transliteratorPool.getTransliteratorForCodePage("500");
        SingleByteClientTransliterator = transliteratorPool.getTransliteratorForCodePage(Integer.toString(clientSBCS));
        SingleByteServerTransliterator = defaultCCSIDTransliterator;
        MultiByteServerTransliterator = SingleByteClientTransliterator;
        DoubleByteServerTransliterator = SingleByteClientTransliterator;
        ClientAddress = socket.getLocalAddress().getHostAddress();
        ClientName = socket.getLocalAddress().getHostName();
        reader = new DRDAByteOrderedDataReader(this);
        writer = new DRDAByteOrderedDataWriter(this);
    }

    public Socket getSocket()
    {
        return socket;
    }

    public void close()
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * True for the servers of the family (class names QDB2... and QAS); the user id keeps its case.
     */
    public boolean isUDBCompatible()
    {
        return ServerClassName != null &&
            (ServerClassName.startsWith("QDB2") || ServerClassName.startsWith("QAS"));
    }

    /**
     * Sets the server transliterators from the code pages in ACCRDBRM (a code page no
     * transliterator knows keeps the previous one), and the server's system and byte order from
     * its class name.
     */
    public void setServerSideTransliteration() throws UtilException
    {
        UtilTransliterator t;
        if (sbcs != 0 && (t = transliteratorPool.getTransliteratorForCodePage(Integer.toString(sbcs))) != null)
            SingleByteServerTransliterator = t;
        if (mbcs != 0 && (t = transliteratorPool.getTransliteratorForCodePage(Integer.toString(mbcs))) != null)
            MultiByteServerTransliterator = t;
        if (dbcs != 0 && (t = transliteratorPool.getTransliteratorForCodePage(Integer.toString(dbcs))) != null)
            DoubleByteServerTransliterator = t;
        TempSingleByteServerTransliterator = SingleByteServerTransliterator;
        TempDoubleByteServerTransliterator = DoubleByteServerTransliterator;
        TempMultiByteServerTransliterator = MultiByteServerTransliterator;

        String cls = ServerClassName == null ? "" : ServerClassName.toUpperCase();
        if (cls.startsWith("QAS"))
            serverOS = 3;
        else if (cls.equals("QDB2"))
            serverOS = 8;
        else
            serverOS = 1;
        isServerBigEndianOS = serverOS != 1 ||
            !(cls.contains("NT") || cls.contains("X86") || cls.contains("LINUX"));
    }

    /** Called with the product id of ACCRDBRM. */
    public void setServerType()
    {
        String p = ServerProductID == null ? "" : ServerProductID;
        if (p.startsWith("SQL"))
            serverType = 1;
        else if (p.startsWith("DSN"))
            serverType = 2;
        else if (p.startsWith("QSQ"))
            serverType = 3;
        else
            serverType = 9;
    }
}
