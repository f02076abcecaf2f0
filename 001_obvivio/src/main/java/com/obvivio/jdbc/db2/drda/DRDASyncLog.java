/*
 * Builds sync-log values from the local host, the clock and a DB2Xid, and formats the stored
 * address bytes as a 17-byte hex name. The values are a padded name, an 18-byte timestamp, a
 * 4-byte token and a 6-byte address. They live in static fields, so each construction with an XID
 * overwrites them for every instance, and getNetName reads whatever was stored last. The
 * one-argument constructor stores only the connection.
 */
package com.obvivio.jdbc.db2.drda;

import com.obvivio.jdbc.db2.DB2ImplConnection;
import com.obvivio.jdbcx.db2.DB2Xid;

import java.net.InetAddress;
import java.util.Calendar;

import javax.transaction.xa.XAException;

public class DRDASyncLog
{
    private static String footprint = "$Revision:   3.1.6.0  $";
    // variables from the synctab

    static String RDBNAM;
    static byte[] LOGNAME;
    static byte[] LOGTSTMP;
    static byte[] CNNTKN;
    static byte[] IPADDR;
    static String TCPHOST;

    static DB2ImplConnection implCon;


    public DRDASyncLog(DB2ImplConnection implCon)
    {
        this.implCon = implCon;
    }

    public DRDASyncLog(DB2ImplConnection implConnection , DB2Xid xid) throws Exception
    {
        this.implCon = implConnection;

        // build a synctab table

        // Pad the RDBNAM with spaces up to 18 bytes. Copy it up to 17 bytes.
        InetAddress local = InetAddress.getLocalHost();
        // Keeps the text of InetAddress.toString() after its first character; text longer than 18
        // characters is cut to 17, shorter text is padded with spaces to 18, so 8 characters gain
        // 10 spaces.
        String localhost = local.toString().substring(1);

        if(localhost.length() > 18)
        {
            RDBNAM = localhost.substring(0, 17);
        }
        else
        {
            RDBNAM = localhost;
            for(int i=RDBNAM.length(); i<18; i++)
            {
                RDBNAM = RDBNAM + ' ';
            }
        }


        LOGNAME = RDBNAM.getBytes();

        // now construct the LOGTSTMP
        LOGTSTMP = new byte[18];

        // LOGTSTMP receives the digit bytes from getBytes() as year 0-3, month 4-5, day 6-7, hour
        // 8-9, minute 10-11 and second 12-13, and bytes 14-17 stay zero; one is added to the month
        // because Calendar.MONTH starts at 0.
        Calendar instance = Calendar.getInstance();

        byte[] day = Integer.toString(instance.get(Calendar.DAY_OF_MONTH)).getBytes();
        byte[] hour = Integer.toString(instance.get(Calendar.HOUR_OF_DAY)).getBytes();
        byte[] min = Integer.toString(instance.get(Calendar.MINUTE)).getBytes();
        byte[] sec = Integer.toString(instance.get(Calendar.SECOND)).getBytes();
        byte[] month = Integer.toString(instance.get(Calendar.MONTH) + 1).getBytes();
        byte[] year = Integer.toString(instance.get(Calendar.YEAR)).getBytes();

        System.arraycopy(year, 0, LOGTSTMP, 0, 4);

        // A one-digit value puts a zero byte in the first position and its digit in the second, so
        // March gives a zero byte at 4 and the digit 3 at 5.
        if(month.length == 1)
        {
            System.arraycopy(new byte[] {0}, 0, LOGTSTMP, 4, 1);
            System.arraycopy(month, 0, LOGTSTMP, 5, 1);
        }
        else
        {
            System.arraycopy(month, 0, LOGTSTMP, 4, 2);
        }

        if(day.length == 1)
        {
            System.arraycopy(new byte[] {0}, 0, LOGTSTMP, 6, 1);
            System.arraycopy(day, 0, LOGTSTMP, 7, 1);
        }
        else
        {
            System.arraycopy(day, 0, LOGTSTMP, 6, 2);
        }

        if(hour.length == 1)
        {
            System.arraycopy(new byte[] {0}, 0, LOGTSTMP, 8, 1);
            System.arraycopy(hour, 0, LOGTSTMP, 9, 1);
        }
        else
        {
            System.arraycopy(hour, 0, LOGTSTMP, 8, 2);
        }

        if(min.length == 1)
        {
            System.arraycopy(new byte[] {0}, 0, LOGTSTMP, 10, 1);
            System.arraycopy(min, 0, LOGTSTMP, 11, 1);
        }
        else
        {
            System.arraycopy(min, 0, LOGTSTMP, 10, 2);
        }

        if(sec.length == 1)
        {
            System.arraycopy(new byte[] {0}, 0, LOGTSTMP, 12, 1);
            System.arraycopy(sec, 0, LOGTSTMP, 13, 1);
        }
        else
        {
            System.arraycopy(sec, 0, LOGTSTMP, 12, 2);
        }


        byte[] xidData = xid.getData();

        CNNTKN = new byte[4];

        // Only the first four bytes of the XID data are copied, so getData() must return at least
        // four.
        System.arraycopy(xidData, 0, CNNTKN, 0, 4);

        IPADDR = new byte[6];

        byte[] portNumber = new byte[2];

        portNumber[0] = new Integer(195).byteValue();
        portNumber[1] = new Integer(80).byteValue();

        // The first four bytes of the local address come before the two fixed port bytes, which
        // gives the 6 bytes that getNetName formats.
        System.arraycopy(local.getAddress(), 0, IPADDR, 0, 4);
        System.arraycopy(portNumber, 0, IPADDR, 4, 2);

        TCPHOST = localhost;

    }

    public byte[] getNetName(DB2ImplConnection implConnection) throws XAException
    {
        byte [] netName = new byte[17];

        // Create a hex representation using two characters for each
        // byte in the array.
        // A '.' follows the first 4 bytes of the IP address; positions
        // past the end of the array are filled with spaces.

        try
        {
            StringBuffer sb = new StringBuffer();
            Long tmp;

            // Each byte goes through its signed decimal text, is masked to 0-255 when negative and
            // is printed as two hex digits, so -64 becomes 192 and then c0.
            for (int i = 0; i < 4; i++)
            {
                tmp = new Long(Byte.toString(IPADDR[i]));
                if (tmp.intValue() < 0)
                    tmp =
                        new Long(tmp.longValue() & 0xFF);
                if (tmp.intValue() < 0x10)
                    sb.append('0');
                sb.append(Long.toHexString(tmp.longValue()));
            }
            sb.append('.');
            // Positions 4 and 5 add four more hex digits and positions 6 to 16 add one space each,
            // which makes 24 characters; only the first 17 encoded bytes are kept.
            for (int i = 4; i < 17; i++)
            {
                if (i > IPADDR.length -1) {
                    sb.append(" ");}
                else
                {
                    tmp = new Long(Byte.toString(IPADDR[i]));
                    if (tmp.intValue() < 0)
                        tmp =
                            new Long(tmp.longValue() & 0xFF);
                    if (tmp.intValue() < 0x10)
                        sb.append('0');
                    sb.append(Long.toHexString(tmp.longValue()));
                }

            }

            System.arraycopy(implConnection.comm.SingleByteServerTransliterator.encode(sb.toString()),0, netName,0,netName.length);


            return netName;
        }
        catch (Exception e)
        {
            // Any failure, such as IPADDR being null, surfaces as an XAException that carries only
            // the message.
            throw new XAException(e.getMessage());
        }
    }

}
