/*
 * Holds the reply to a user-list request: an error code, an error text and an array of Sdk_user_t.
 * getPropertyCount reports three properties and getPropertyInfo names index 2 "users", but
 * getProperty and setProperty handle only indexes 0 and 1. The user array is therefore read and
 * written only through setUsers and getUsers. The typed getters ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_getList_Response_t extends SoapObject
{

    public Sdk_user_getList_Response_t()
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

    public void setUsers(Sdk_user_t users[])
    {
        this.users = users;
    }

    public Sdk_user_t[] getUsers(Sdk_user_t unused[])
    {
        return users;
    }

    /**
     * Index 2 and any other index outside 0 and 1 return null.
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

        // Index 2 gets only a name; pi.type keeps the caller's value.
        case 2:
            pi.name = "users";
            break;
        }
    }

    /**
     * Index 0 is parsed from text and throws NumberFormatException on non-numeric input. A value
     * at index 2 is discarded, so users stays as last set.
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
    private Sdk_user_t users[];
}
