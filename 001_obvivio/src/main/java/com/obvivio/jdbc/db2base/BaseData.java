/*
 * Holds one value with a type code and an extra object, and converts the value on request.
 * getString turns bytes, readers, Clobs or any other object into text. The stream getters return a
 * stream or Blob/Clob stream as it is, or wrap that text. Null data gives null from every
 * conversion.
 */
package com.obvivio.jdbc.db2base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

/**
 * One value with its kind: the type codes below say what Java object data holds.
 */
public class BaseData {

    private static String footprint = "$Revision:   1.0  $";

    public static final int INTEGER = 4;
    public static final int LONG = 5;
    public static final int DOUBLE = 7;
    public static final int BIGDECIMAL = 8;
    public static final int STRING = 10;
    public static final int BYTES = 11;
    public static final int BINARY_STREAM = 12;
    public static final int CHARACTER_STREAM = 13;
    public static final int BLOB = 14;
    public static final int CLOB = 15;

    protected int type;
    protected Object data;
    protected Object extra;

    public BaseData(int type, Object data, Object extra) {
        this.type = type;
        this.data = data;
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return data;
    }

    public boolean isNull() {
        return data == null;
    }

    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return null;
        String s;
        try {
            if (data instanceof byte[])
                s = new String((byte[]) data, "ISO-8859-1");
            else if (data instanceof Reader)
                s = readAll((Reader) data);
            else if (data instanceof java.sql.Clob)
                s = ((java.sql.Clob) data).getSubString(1, (int) ((java.sql.Clob) data).length());
            else
                s = data.toString();
        } catch (IOException e) {
            // Only reading a Reader throws IOException here; it is turned into a SQLException by
            // the given exceptions object.
            throw exceptions.getException(e);
        }
        // A negative maxLength means no limit; otherwise the whole value is read first and then
        // cut, so "ABCDEF" with maxLength 4 gives "ABCD".
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return null;
        // An InputStream or Blob stream is returned as it is, without applying maxLength.
        if (data instanceof InputStream)
            return (InputStream) data;
        if (data instanceof java.sql.Blob)
            return ((java.sql.Blob) data).getBinaryStream();
        byte[] b = data instanceof byte[] ? (byte[]) data : getString(-1, exceptions).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        // The stream covers at most maxLength bytes: 10 bytes with maxLength 3 give a stream of
        // the first 3.
        return new ByteArrayInputStream(b, 0, maxLength >= 0 ? Math.min(maxLength, b.length) : b.length);
    }

    public Reader getCharacterStreamReader(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        if (data == null)
            return null;
        if (data instanceof Reader)
            return (Reader) data;
        if (data instanceof java.sql.Clob)
            return ((java.sql.Clob) data).getCharacterStream();
        // The limit here counts characters, not bytes, since getString does the cutting.
        return new StringReader(getString(maxLength, exceptions));
    }

    public static byte[] stringToBytes(String s, UtilTransliterator transliterator, BaseExceptions exceptions) throws SQLException {
        try {
            // A UtilException from encoding is rethrown as a SQLException through exceptions.
            return transliterator.encode(s);
        } catch (UtilException e) {
            throw exceptions.getException(e);
        }
    }

    private static String readAll(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        // Stops when read returns -1 at the end of the stream, or returns 0.
        for (int n; (n = r.read(buf)) > 0;)
            sb.append(buf, 0, n);
        return sb.toString();
    }
}
