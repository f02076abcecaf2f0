/*
 * Keeps client info entries in insertion order in a UtilVectorUnsynced; count gives the row limit
 * that BaseClientInfoImplResultSet uses.
 */
package com.obvivio.jdbc.db2base;

import com.obvivio.db2util.UtilVectorUnsynced;

public class BaseClientInfos {
    private static String footprint =
        "$Revision:   1.0.3.0  $";

    UtilVectorUnsynced clientinfos;
    
    public BaseClientInfos() {
        clientinfos = new UtilVectorUnsynced();
    }
    
    public void add(BaseClientInfo info) {
        clientinfos.addElement(info);
    }
    
    /**
     * Indexes from 0, so n must lie between 0 and count() - 1; the stored element is cast back to
     * BaseClientInfo.
     */
    public BaseClientInfo get(int n) {
        return (BaseClientInfo)clientinfos.elementAt(n);
    }
    
    public int count() {
        return clientinfos.size();
    }
}
