package example;

import com.obvivio.jdbc.db2base.BaseClassUtility;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.jdbc.oracle.OracleImplDDBulkLoad;
import com.obvivio.jdbc.oraclebase.BaseBulkReader;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connects to a running Net8 stand-in (stubs.net8.Net8Server) and prints the server's version
 * string, version number and charsets.
 * Usage: OracleExample [host [port [serviceName]]]   (defaults 127.0.0.1 1521 XE)
 */
public class OracleExample {

    private static String footprint = "$Revision:   1.0  $";

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.setProperty("host", args.length > 0 ? args[0] : "127.0.0.1");
        props.setProperty("port", args.length > 1 ? args[1] : "1521");
        props.setProperty("serviceName", args.length > 2 ? args[2] : "XE");
        props.setProperty("user", System.getProperty("user.name"));

        BaseConnection connection = BaseClassUtility.getConnection("Oracle");
        connection.implConnection.open(props);
        OracleImplConnection oracle = (OracleImplConnection) connection.implConnection;
        System.out.println("Server version:   " + oracle.oracleServerVersionString);
        System.out.println("Version number:   " + oracle.oracleServerVersion);
        System.out.println("Charset:          " + oracle.currentOraCharset);
        System.out.println("National charset: " + oracle.originalReportedOraNCharset);
        loadRows(oracle);
        oracle.close();
    }

    /**
     * Direct path load of three rows from a reader into table EMP (ID, NAME, PAY), as the stand-in
     * started with stubs.net8.Net8DirectPath has it.
     */
    static void loadRows(OracleImplConnection oracle) {
        BaseBulkReader reader = new BaseBulkReader(new Object[][] {
            {1, "Ada", new BigDecimal("4200.50")}, {2, "Grace", 3900}, {3, "Alan", "4100"}});
        OracleImplDDBulkLoad load = new OracleImplDDBulkLoad(oracle);
        load.setTableName("EMP");
        try {
            System.out.println("Rows loaded:      " + load.load(reader));
        } catch (SQLException e) {
            System.out.println("Bulk load failed: " + e.getMessage());
        }
    }
}
