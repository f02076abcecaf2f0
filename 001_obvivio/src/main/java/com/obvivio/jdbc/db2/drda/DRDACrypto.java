package com.obvivio.jdbc.db2.drda;

import com.obvivio.db2util.UtilException;
import com.obvivio.db2util.UtilTransliterator;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The encrypted security mechanisms (7, 9, 13): a Diffie-Hellman exchange over the 256-bit DRDA
 * prime gives a shared key; its middle 8 bytes are the DES key, and DES in CBC mode encrypts the
 * user id, the password and, for mechanism 13, the data DSSs.
 */
public class DRDACrypto
{
    private static String footprint = "$Revision:   1.0  $";

    static final BigInteger PRIME = new BigInteger(
        "C62112D73EE613F0947AB31F0F6846A1BFF5B3A4CA0D60BC1E4C7A0D8C16B3E3", 16);
    static final BigInteger BASE = new BigInteger(
        "4690FA1F7B9E1D4442C86C9114603FDECF071EDCEC5F626E21E256AED9EA34E4", 16);
    static final int KEY_BYTES = 32;

    DRDACommunication comm;
    private BigInteger privateKey;
    private byte[] connectionKey;
    private byte[] desKey;
    private byte[] desInitVector;

    // the server's public key, from the SECTKN of ACCSECRD
    public byte[] serverPubKeyBytes;

    public DRDACrypto(DRDACommunication comm)
    {
        this.comm = comm;
        privateKey = new BigInteger(KEY_BYTES * 8 - 1, new SecureRandom());
        connectionKey = toKeyBytes(BASE.modPow(privateKey, PRIME));
    }

    static byte[] toKeyBytes(BigInteger v)
    {
        byte[] b = v.toByteArray();
        byte[] r = new byte[KEY_BYTES];
        int n = Math.min(b.length, KEY_BYTES);
        System.arraycopy(b, b.length - n, r, KEY_BYTES - n, n);
        return r;
    }

    /** Our public key, sent in ACCSEC. */
    public byte[] getConnectionKey()
    {
        return connectionKey;
    }

    /** The shared key computed from the server's public key. */
    public byte[] getSharedSessionKey() throws UtilException
    {
        if (serverPubKeyBytes == null)
            throw new UtilException(7037, new String[] {"", "no server key"});
        return toKeyBytes(new BigInteger(1, serverPubKeyBytes).modPow(privateKey, PRIME));
    }

    /** The DES key: the 8 bytes in the middle of the shared key. */
    public void deriveDESKey(byte[] sharedKey)
    {
        desKey = new byte[8];
        System.arraycopy(sharedKey, (sharedKey.length - 8) / 2, desKey, 0, 8);
    }

    /**
     * The DES initial vector: the middle 8 bytes of a key (mechanisms 9, 13), or a short value
     * such as the user id padded with EBCDIC blanks to 8 bytes (mechanism 7).
     */
    public void deriveDESInitVector(byte[] source)
    {
        desInitVector = new byte[8];
        if (source.length >= KEY_BYTES)
            System.arraycopy(source, (source.length - 8) / 2, desInitVector, 0, 8);
        else
        {
            java.util.Arrays.fill(desInitVector, (byte) 0x40);
            System.arraycopy(source, 0, desInitVector, 0, Math.min(8, source.length));
        }
    }

    public byte[] DES_Encrypt(String s, UtilTransliterator xltor) throws UtilException
    {
        return crypt(Cipher.ENCRYPT_MODE, xltor.encode(s));
    }

    /** Encrypts the data of an encrypted object DSS. */
    public byte[] encrypt(byte[] data) throws UtilException
    {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    /** Decrypts the data of an encrypted object DSS from the server. */
    public byte[] decrypt(byte[] data) throws UtilException
    {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    private byte[] crypt(int mode, byte[] data) throws UtilException
    {
        try
        {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(desKey)),
                        new IvParameterSpec(desInitVector));
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            throw new UtilException(1018, e.toString());
        }
    }
}
