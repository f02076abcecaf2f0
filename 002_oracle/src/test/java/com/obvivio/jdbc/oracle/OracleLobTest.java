/*
 * Tests the driver's Blob and Clob classes against a Net8 server started in-process on a free port
 * for each test. Each test opens a new connection and wraps it in a statement. It then builds LOBs
 * from bytes, a stream, a string or a locator the server hands back, and checks length, reads,
 * searches, truncation and writes, with positions counted from 1. Some values are read from a
 * server locator after the connection is closed. Failures are checked through the error code the
 * SQLException carries.
 */
package com.obvivio.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.jdbc.db2base.BaseClassUtility;
import com.obvivio.jdbc.db2base.BaseConnection;
import com.obvivio.jdbc.db2base.BaseData;
import com.obvivio.jdbc.db2base.BaseParameter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.net8.Net8Server;

class OracleLobTest {

    /**
     * A new server for each test, so LOBs and locators made in one test never reach another.
     */
    Net8Server server;

    @BeforeEach
    void start() throws Exception {
        // Port 0 asks for any free port; statement() reads the port back through getPort.
        server = Net8Server.start(0, "XE");
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    /**
     * Opens a new connection each time it is called and wraps it in a statement; the statement's
     * SQL is never run here, and the LOB constructors take the statement only to reach its
     * connection, as stmt.implConn shows.
     */
    OracleImplStatement statement() throws SQLException {
        BaseConnection bc = BaseClassUtility.getConnection("Oracle");
        Properties p = new Properties();
        p.setProperty("port", String.valueOf(server.getPort()));
        p.setProperty("serviceName", "XE");
        bc.implConnection.open(p);
        OracleImplConnection c = (OracleImplConnection) bc.implConnection;
        return new OracleImplStatement(c, "select doc from docs");
    }

    @Test
    void blobFromBytesAndStream() throws Exception {
        OracleImplStatement stmt = statement();
        // With no parameter, the value comes from the byte array: 16 ASCII bytes.
        OracleImplBlob small = new OracleImplBlob(stmt, null, "hello blob world".getBytes(StandardCharsets.US_ASCII));
        assertEquals(16, small.getLength());
        // "hello " fills positions 1 to 6, so the 4 bytes from position 7 spell "blob".
        assertEquals("blob", new String(small.getBytes(7, 4), StandardCharsets.US_ASCII));
        assertEquals(7, small.find("blob".getBytes(), 1));
        // find returns the 1-based start of a match, or -1; the only "blob" starts at 7, before
        // the search start 8.
        assertEquals(-1, small.find("blob".getBytes(), 8));
        assertEquals(-1, small.find("nope".getBytes(), 1));

        // a stream of more than two chunks
        byte[] big = new byte[70000];
        // i % 251 yields only 0 to 250, so 0xff occurs nowhere except at index 65000, which find
        // reports as position 65001.
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) (i % 251);
        big[65000] = (byte) 0xff;
        BaseParameter param = new BaseParameter(Types.BLOB, BaseData.BINARY_STREAM, new ByteArrayInputStream(big));
        OracleImplBlob blob = new OracleImplBlob(stmt, param, null);
        assertEquals(70000, blob.getLength());
        // Asks for 80000 bytes from a 70000-byte Blob and gets back exactly the bytes that exist.
        assertArrayEquals(big, blob.getBytes(1, 80000));
        assertEquals(65001, blob.find(new byte[] {(byte) 0xff}, 1));

        blob.truncate(100);
        assertEquals(100, blob.getLength());
        assertArrayEquals(Arrays.copyOf(big, 100), blob.getBytes(1, 1000));
        assertEquals(-1, blob.find(new byte[] {(byte) 0xff}, 1));
        // Three bytes written at position 99 of the 100-byte Blob cover positions 99 to 101, so
        // the length grows by one to 101.
        blob.setBytes(99, new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff}, 0, 3);
        assertEquals(101, blob.getLength());
        assertEquals(99, blob.find(new byte[] {(byte) 0xff, (byte) 0xff}, 1));

        // Truncating to 500, beyond the 101-byte end, is refused with code 22926.
        SQLException e = assertThrows(SQLException.class, () -> blob.truncate(500));
        assertEquals(22926, e.getErrorCode());

        // the value embedded in the locator a query returns: read without a round trip
        OracleImplBlob embedded = new OracleImplBlob(server.lobs.selectLocator(small.bloblocator), stmt);
        // Closing the connection before reading means the checks below depend only on the bytes
        // the locator carries.
        stmt.implConn.close();
        assertEquals(16, embedded.getLength());
        assertEquals("world", new String(embedded.getBytes(12, 5), StandardCharsets.US_ASCII));
    }

    @Test
    void bfileIsOpenedReadAndRefusesWriting() throws Exception {
        OracleImplStatement stmt = statement();
        Path file = Files.createTempFile("bfile", ".bin");
        try {
            Files.write(file, "file on the server".getBytes(StandardCharsets.US_ASCII));
            // Built from a server locator that names the temp file; CheckIsBFILE confirms it is
            // handled as a BFILE.
            OracleImplBlob bfile = new OracleImplBlob(server.lobs.bfile(file.toString()), stmt, true);
            assertTrue(bfile.CheckIsBFILE());
            // "file on the " is 12 bytes, so 6 bytes from position 13 spell "server"; likewise
            // "on" starts at 6, after "file ".
            assertEquals("server", new String(bfile.getBytes(13, 6), StandardCharsets.US_ASCII));
            assertEquals(6, bfile.find("on".getBytes(), 1));
            assertEquals(-1, bfile.find("off".getBytes(), 1));
            // A BFILE is read-only: both a write and a truncate fail with code 7008.
            SQLException e = assertThrows(SQLException.class, () -> bfile.writeData(1, new byte[1], 0, 1));
            assertEquals(7008, e.getErrorCode());
            e = assertThrows(SQLException.class, () -> bfile.truncate(1));
            assertEquals(7008, e.getErrorCode());
            bfile.close();
            // closed on the server: reading again opens it again
            assertEquals("file", new String(bfile.getBytes(1, 4), StandardCharsets.US_ASCII));
            bfile.close();

            // A locator for a file that does not exist is accepted when the Blob is built; code
            // 22288 only appears on the first read.
            OracleImplBlob missing = new OracleImplBlob(server.lobs.bfile(file + ".none"), stmt, true);
            e = assertThrows(SQLException.class, () -> missing.getBytes(1, 1));
            assertEquals(22288, e.getErrorCode());
        } finally {
            // Runs even when an assertion fails, so the temp file never outlives the test.
            Files.delete(file);
        }
        stmt.implConn.close();
    }

    static final String TEXT = "Caf\u00e9 cr\u00e8me costs 3\u20ac; the needle sits here, then more text to span chunks.";

    /** Writes, reads, finds and trims a Clob in the encoding its locator selects. */
    void clobRoundTrip(OracleImplStatement stmt, int charset) throws Exception {
        // A chunk size of 20 makes the 73-character TEXT cross several chunks; é, è and € each
        // take more than one byte in these encodings, so the lengths checked below count
        // characters, not bytes.
        stmt.implConn.m_maxLOBChunkSize = 20;
        BaseParameter param = new BaseParameter(Types.CLOB, BaseData.STRING, TEXT);
        OracleImplClob clob = new OracleImplClob(stmt, param, charset, false, null, null);
        assertEquals(TEXT.length(), clob.getLength());
        assertEquals(TEXT, clob.getSubString(1, 1000));
        // "needle" starts at index 25 of TEXT, so find gives 26; € sits at index 18, so its search
        // gives 19.
        assertEquals(TEXT.indexOf("needle") + 1, clob.find("needle", 1));
        assertEquals(TEXT.indexOf('\u20ac') + 1, clob.find("\u20ac", 1));
        // The only "needle" is at 26, before the start position 40.
        assertEquals(-1, clob.find("needle", 40));
        assertEquals(-1, clob.find("haystack", 1));

        // a value small enough travels inside the locator a query returns
        OracleImplClob embedded = new OracleImplClob(server.lobs.selectLocator(clob.cloblocator), stmt);

        clob.truncate(10);
        assertEquals(10, clob.getLength());
        assertEquals("Caf\u00e9 cr\u00e8me", clob.getSubString(1, 100));
        // Five characters written at position 6 replace "crème" (positions 6 to 10), so the length
        // stays 10.
        clob.setString(6, "\u20acuro!");
        assertEquals("Caf\u00e9 \u20acuro!", clob.getSubString(1, 100));
        assertEquals(6, clob.find("\u20acuro", 1));
        stmt.implConn.close();
        assertEquals(TEXT.length(), embedded.getLength());
        // Positions 6 to 10 of the untruncated TEXT hold "crème".
        assertEquals("cr\u00e8me", embedded.getSubString(6, 5));
    }

    @Test
    void clobInEachEncoding() throws Exception {
        // UTF-16 big endian, then little endian (asked for as AL16UTF16 and its LE form)
        clobRoundTrip(statement(), 2000);
        clobRoundTrip(statement(), 2002);
        // the connection's charset (AL32UTF8): the charset form
        clobRoundTrip(statement(), 873);
        // a 9.2 server: UCS-2 goes as tagged chars
        server.versionNumber = (9 << 24) | (2 << 20) | (1 << 8);
        OracleImplStatement old = statement();
        assertEquals(902000100L, old.implConn.oracleServerVersion);
        clobRoundTrip(old, 2000);
    }

    @Test
    void clobFromAStringAndTheServersReadError() throws Exception {
        OracleImplStatement stmt = statement();
        // Built from the string alone: "møøse" is 5 characters, though each ø takes two bytes in
        // the connection's charset.
        OracleImplClob clob = new OracleImplClob(stmt, null, 873, false, "m\u00f8\u00f8se", null);
        assertEquals(5, clob.getLength());
        assertEquals("m\u00f8\u00f8se", clob.getSubString(1, 10));

        // The copy is altered, so clob's own locator stays as it was.
        byte[] unknown = clob.cloblocator.clone();
        unknown[10] = 0x7f; // the stand-in's LOB id: none such
        OracleImplClob gone = new OracleImplClob(unknown, stmt);
        // The altered locator is accepted when the Clob is built; the server's error 22922 only
        // comes with the read.
        SQLException e = assertThrows(SQLException.class, () -> gone.readData(new char[4], 0, 1, 4));
        assertEquals(22922, e.getErrorCode());
        stmt.implConn.close();
    }
}
