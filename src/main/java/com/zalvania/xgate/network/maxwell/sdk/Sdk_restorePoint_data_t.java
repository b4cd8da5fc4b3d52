/*
 * Describes one restore point: a backup name, a user name, the date taken, a version-match flag
 * and a firmware version, which ksoap2 sees as five indexed properties. getProperty,
 * getPropertyInfo and setProperty all use indexes 0 to 4 in that order, and getPropertyCount
 * reports 5, so all four must change together. The date is kept as plain text and is not parsed
 * here. The typed getters ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_restorePoint_data_t extends SoapObject
{

    public Sdk_restorePoint_data_t()
    {
        super("", "");
    }

    public void setBackupName(String backupName)
    {
        this.backupName = backupName;
    }

    public String getBackupName(String s)
    {
        return backupName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserName(String s)
    {
        return userName;
    }

    public void setDateTaken(String dateTaken)
    {
        this.dateTaken = dateTaken;
    }

    public String getDateTaken(String s)
    {
        return dateTaken;
    }

    public void setAre_version_matched(boolean are_version_matched)
    {
        this.are_version_matched = are_version_matched;
    }

    /**
     * The flag argument is not used; the stored value is returned.
     */
    public boolean getAre_version_matched(boolean flag)
    {
        return are_version_matched;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion(String s)
    {
        return firmwareVersion;
    }

    public Object getProperty(int pos)
    {
        switch(pos)
        {
        case 0:
            return backupName;

        case 1:
            return userName;

        case 2:
            return dateTaken;

        case 3:
            // The flag is boxed as Boolean so it can be returned as an Object.
            return new Boolean(are_version_matched);

        case 4:
            return firmwareVersion;
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 5;
    }

    /**
     * The map argument is never read; only pi.type and pi.name are set, and an unknown index
     * leaves pi as it was.
     */
    public void getPropertyInfo(int pos, Hashtable map, PropertyInfo pi)
    {
        switch(pos)
        {
        case 0:
            pi.type = String.class;
            pi.name = "backupName";
            break;

        case 1:
            pi.type = String.class;
            pi.name = "userName";
            break;

        case 2:
            pi.type = String.class;
            pi.name = "dateTaken";
            break;

        case 3:
            pi.type = Boolean.class;
            pi.name = "are_version_matched";
            break;

        case 4:
            pi.type = String.class;
            pi.name = "firmwareVersion";
            break;
        }
    }

    /**
     * The text fields are cast directly, so a value of another type throws ClassCastException.
     * Unknown indexes are ignored.
     */
    public void setProperty(int pos, Object val)
    {
        switch(pos)
        {
        case 0:
            backupName = (String)val;
            break;

        case 1:
            userName = (String)val;
            break;

        case 2:
            dateTaken = (String)val;
            break;

        case 3:
            // The flag is true only when the text is exactly "true". "TRUE", "1" and "yes" all
            // give false, and a null value throws NullPointerException.
            are_version_matched = "true".equals(val.toString());
            break;

        case 4:
            firmwareVersion = (String)val;
            break;
        }
    }

    private String backupName;
    private String userName;
    private String dateTaken;
    private boolean are_version_matched;
    private String firmwareVersion;
}
