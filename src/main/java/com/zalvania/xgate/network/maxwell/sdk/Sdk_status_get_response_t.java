/*
 * Holds the reply to a status query: an error code, an error text and an array of Sdk_status_t.
 * getPropertyCount reports three properties and getPropertyInfo names index 2 "status", but
 * getProperty and setProperty only handle indexes 0 and 1. The status array is therefore read and
 * written only through setStatus and getStatus. The typed getters ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_status_get_response_t extends SoapObject
{

    public Sdk_status_get_response_t()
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

    public void setStatus(Sdk_status_t status[])
    {
        this.status = status;
    }

    public Sdk_status_t[] getStatus(Sdk_status_t unused[])
    {
        return status;
    }

    /**
     * Index 0 is boxed as Integer; index 2 and any other index return null.
     */
    public Object getProperty(int pos)
    {
        switch(pos)
        {
        case 0:
            return new Integer(error);

        case 1:
            return errorMessage;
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

        // Index 2 gets only a name; pi.type keeps whatever value the caller left in it.
        case 2:
            pi.name = "status";
            break;
        }
    }

    /**
     * Only indexes 0 and 1 are stored, and index 0 is parsed from text such as "2". A value at
     * index 2 is discarded and status stays as last set.
     */
    public void setProperty(int pos, Object val)
    {
        switch(pos)
        {
        case 0:
            error = Integer.parseInt(val.toString());
            break;

        case 1:
            errorMessage = (String)val;
            break;
        }
    }

    private int error;
    private String errorMessage;
    private Sdk_status_t status[];
}
