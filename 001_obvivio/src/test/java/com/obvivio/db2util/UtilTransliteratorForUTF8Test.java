/*
 * Checks the UTF-8 transliterator for code page 1208 against the JDK's UTF-8 codec: pool caching,
 * array and stream encoding and decoding, bounded output and padding, then refusal of malformed or
 * short input by reason code.
 */
package com.obvivio.db2util;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class UtilTransliteratorForUTF8Test {

    /**
     * Six UTF-16 units in 11 UTF-8 bytes: 1 + 2 + 3 + 4 (the surrogate pair) + 1.
     */
    static final String S = "a\u00e9\u20ac\ud83d\ude00z";

    @Test
    void utf8ThroughPool() throws Exception {
        UtilTransliteratorPool pool = new UtilTransliteratorPool(2);
        UtilTransliterator t = pool.getTransliteratorForCodePage("1208");
        assertInstanceOf(UtilTransliteratorForUTF8.class, t);
        // The pool hands back the same instance for a code page already asked for, and a different
        // one for another code page.
        assertSame(t, pool.getTransliteratorForCodePage("1208"));
        assertNotSame(t, pool.getTransliteratorForCodePage("500"));

        byte[] b = t.encode(S);
        assertArrayEquals(S.getBytes(UTF_8), b);
        assertEquals(S, t.decode(b, 0, b.length));
        // Chars 1 and 2, é and €, take 2 + 3 = 5 bytes.
        assertArrayEquals("\u00e9\u20ac".getBytes(UTF_8), t.encode(S.toCharArray(), 1, 2));
        char[] chars = new char[S.length()];
        assertEquals(S.length(), t.decode(b, 0, b.length, chars, 0));
        assertEquals(S, new String(chars));
        // a full output stops the decode: 3 of 6 chars fit at position 2; the pair needs 2 places
        assertEquals(3, t.decode(b, 0, b.length, new char[5], 2));
        // Three places: a and b fill two, the pair needs two more, so 2 chars are written.
        assertEquals(2, t.decode("ab\ud83d\ude80".getBytes(UTF_8), 0, 6, new char[3], 0));
        // padding: "a\u00e9" takes 3 bytes and is padded to 5 chars
        assertEquals("a\u00e9   ", t.decode(b, 0, 3, 5));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.encode(new StringReader(S), S.length(), out);
        assertArrayEquals(b, out.toByteArray());
        out.reset();
        // Each input byte is read as one character, so 0xe9 becomes é and is written as two UTF-8
        // bytes.
        t.encode(new ByteArrayInputStream(new byte[] {0x41, (byte) 0xe9}), 2, out);
        assertEquals("A\u00e9", out.toString(UTF_8));

        Reader r = t.decodeAsReader(new ByteArrayInputStream(b));
        char[] rc = new char[20];
        assertEquals(S, new String(rc, 0, r.read(rc)));
        InputStream ucs2 = t.decodeAsUCS2ByteStream(new ByteArrayInputStream(b), 0);
        // The pair comes out as two UTF-16BE units, so 6 chars give 12 bytes.
        assertArrayEquals(S.getBytes(UTF_16BE), ucs2.readAllBytes());

        // two streams of one transliterator each read their own input; a pair read 2 bytes at a time
        InputStream first = t.decodeAsUCS2ByteStream(new ByteArrayInputStream(b), 0);
        InputStream second = t.decodeAsUCS2ByteStream(new ByteArrayInputStream("xy".getBytes(UTF_8)), 0);
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        byte[] two = new byte[2];
        for (int n; (n = first.read(two, 0, 2)) > 0; )
            pairs.write(two, 0, n);
        assertArrayEquals(S.getBytes(UTF_16BE), pairs.toByteArray());
        assertArrayEquals("xy".getBytes(UTF_16BE), second.readAllBytes());
    }

    @Test
    void invalidUtf8AndShortInputRefused() throws Exception {
        UtilTransliterator t = UtilTransliterator.GetNewTransliterator("1208");
        // A lone continuation byte, a lead byte followed by ASCII, and a three-byte sequence cut
        // after two bytes.
        for (byte[] bad : new byte[][] {{(byte) 0x80}, {(byte) 0xc3, 0x41}, {(byte) 0xe2, (byte) 0x82}}) {
            UtilException e = assertThrows(UtilException.class, () -> t.decode(bad, 0, bad.length));
            assertEquals(1008, e.getReason());
            InputStream s = t.decodeAsUCS2ByteStream(new ByteArrayInputStream(bad), 0);
            // The stream reports the same malformed input as an IOException on read.
            assertThrows(IOException.class, () -> s.read(new byte[8], 0, 8));
        }
        // The reader holds 2 chars but 5 are asked for, which fails with reason 1002.
        UtilException e = assertThrows(UtilException.class,
            () -> t.encode(new StringReader("ab"), 5, new ByteArrayOutputStream()));
        assertEquals(1002, e.getReason());
    }
}
