/*
 * Holds the reply to a restore-point list request: an error code, an error text and an array of
 * Sdk_restorePoint_data_t entries. The first two are plain indexed properties. The list grows one
 * entry at a time as setProperty receives nested objects. getProperty returns the whole list at
 * index 2, and getPropertyInfo gives that index an array type. The typed getters ignore their
 * argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_restorePoint_list_Response_t extends SoapObject
{

    public Sdk_restorePoint_list_Response_t()
    {
        super("", "");
    }

    public void setError(int error)
    {
        this.error = error;
    }

    public int getError(int i)
    {
        return error;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage(String s)
    {
        return errorMessage;
    }

    public void setBackupList(Sdk_restorePoint_data_t backupList[])
    {
        this.backupList = backupList;
    }

    public Sdk_restorePoint_data_t[] getBackupList(Sdk_restorePoint_data_t unused[])
    {
        return backupList;
    }

    public Object getProperty(int pos)
    {
        switch(pos)
        {
        case 0:
            return new Integer(error);

        case 1:
            return errorMessage;

        case 2:
            // Returns the whole array, which stays null until the first entry is added or
            // setBackupList is called.
            return backupList;
        }
        return null;
    }

    public int getPropertyCount()
    {
        return 3;
    }

    public void getPropertyInfo(int pos, Hashtable props, PropertyInfo pi)
    {
        switch(pos)
        {
        case 0:
            pi.type = Integer.class;
            pi.name = "error";
            break;

        case 1:
            pi.type = String.class;
            pi.name = "errorMessage";
            break;

        case 2:
            // Giving the array class marks index 2 as a list of restore points rather than a
            // single value.
            pi.type = Sdk_restorePoint_data_t[].class;
            pi.name = "backupList";
            break;
        }
    }

    /**
     * A reply holds one element per restore point from index 2 on; each is added to backupList,
     * its fields taken as text.
     */
    public void setProperty(int pos, Object val)
    {
        switch(pos)
        {
        case 0:
            // The text is parsed, so "5" gives 5; non-numeric text throws NumberFormatException.
            error = Integer.parseInt(val.toString());
            break;

        case 1:
            errorMessage = (String)val;
            break;

        // Negative indexes also land here. A value that is not a SoapObject, such as plain text,
        // is dropped and backupList is left unchanged.
        default:
            if (val instanceof SoapObject)
                backupList = Sdk_PortType.addNested(backupList, new Sdk_restorePoint_data_t(), (SoapObject) val);
            break;
        }
    }

    private int error;
    private String errorMessage;
    private Sdk_restorePoint_data_t backupList[];
}
