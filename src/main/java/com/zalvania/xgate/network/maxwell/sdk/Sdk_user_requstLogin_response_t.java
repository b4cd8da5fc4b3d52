/*
 * Holds a login reply: an error code, an error text and the logged-in Sdk_user_t, which ksoap2
 * sees as three indexed properties. getProperty, getPropertyInfo and setProperty all use indexes 0
 * to 2 in that order, and getPropertyCount reports 3, so all four change together. getPropertyInfo
 * gives index 2 the Sdk_user_t class, which marks it as a nested object rather than text. The
 * typed getters ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_requstLogin_response_t extends SoapObject
{

    public Sdk_user_requstLogin_response_t()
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

    public void setUser(Sdk_user_t user)
    {
        this.user = user;
    }

    /**
     * The argument is not used; the stored user, or null if none was set, is returned.
     */
    public Sdk_user_t getUser(Sdk_user_t sdk_user_t)
    {
        return user;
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
            return user;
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
            pi.type = Sdk_user_t.class;
            pi.name = "user";
            break;
        }
    }

    /**
     * Index 0 parses text, so "0" gives 0 and non-numeric text throws NumberFormatException. Index
     * 1 is cast to String. Unknown indexes are ignored.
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

        // The value must already be an Sdk_user_t; any other object, such as a plain SoapObject,
        // throws ClassCastException, while null clears user.
        case 2:
            user = (Sdk_user_t)val;
            break;
        }
    }

    private int error;
    private String errorMessage;
    private Sdk_user_t user;
}
