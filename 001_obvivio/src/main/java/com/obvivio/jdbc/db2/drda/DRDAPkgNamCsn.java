/*
 * Carries the database, collection and package names, the section number and the consistency token
 * that name one package section in requests; package name and section number can be changed later
 * through setters, and the constructor leaves queryInstanceId unset.
 */
package com.obvivio.jdbc.db2.drda;

public class DRDAPkgNamCsn
{
    private static String footprint = "$Revision:   3.3.8.0  $";
    public String databaseName;
    public String collectionId;
    public String packageName;
    public String consistencyToken;
    public int sectionNumber;
    public byte[] queryInstanceId;

    public DRDAPkgNamCsn(String databaseName,
                          String collectionId,
                          String packageName,
                          int sectionNumber,
                          String consistencyToken)
    {
        this.databaseName = databaseName;
        this.collectionId = collectionId;
        this.packageName = packageName;
        this.sectionNumber = sectionNumber;
        // A null token is replaced by the fixed literal, so consistencyToken is never null after
        // construction and callers need not test it.
        if(consistencyToken == null)
        {
            this.consistencyToken = "JDBC4DB2";
        }
        else
        {
            this.consistencyToken = consistencyToken;
        }
    }

    public void setPackageName(final String packageName)
    {
        this.packageName = packageName;
    }

    public void setSectionNumber(final int sectionNumber)
    {
        this.sectionNumber = sectionNumber;
    }

    public int getSectionNumber()
    {
        return sectionNumber;
    }
}
