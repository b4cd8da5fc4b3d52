/*
 * Carries the error code and error text returned by a restore-point add, remove or restore call,
 * as two ksoap2 properties at indexes 0 and 1. getPropertyCount, getPropertyInfo, getProperty and
 * setProperty must agree on that order. The typed getters ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_restorePoint_add_remove_restore_Response_t extends SoapObject
{

    public Sdk_restorePoint_add_remove_restore_Response_t()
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

    /**
     * Index 0 is boxed as Integer; any index other than 0 or 1 yields null.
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
        return 2;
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
        }
    }

    /**
     * The error code arrives as text and is parsed, so "0" gives 0 and non-numeric text throws
     * NumberFormatException. Indexes other than 0 and 1 are dropped.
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
}
