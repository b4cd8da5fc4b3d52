/*
 * Holds a reply made of an error code, an error text and a message-sent status, which ksoap2 sees
 * as three indexed properties. The serializer calls getPropertyCount, then getPropertyInfo for
 * each index to learn its name and type, then reads a value with getProperty or stores one with
 * setProperty. Indexes 0, 1 and 2 map to error, errorMessage and msgSentStatus in all three
 * switches, so a new field means changing every switch and the count together. The typed getters
 * ignore their argument.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_status_response_t extends SoapObject
{

    public Sdk_messages_status_response_t()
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

    public void setMsgSentStatus(int msgSentStatus)
    {
        this.msgSentStatus = msgSentStatus;
    }

    public int getMsgSentStatus(int i)
    {
        return msgSentStatus;
    }

    /**
     * The numeric fields are boxed as Integer so they can be returned as Object; any index outside
     * 0 to 2 returns null.
     */
    public Object getProperty(int pos)
    {
        switch(pos)
        {
        case 0:
            return new Integer(error);

        case 1:
            return errorMessage;

        case 2:
            return new Integer(msgSentStatus);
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
            pi.type = Integer.class;
            pi.name = "msgSentStatus";
            break;
        }
    }

    /**
     * Indexes 0 and 2 parse the value's text with Integer.parseInt, so "3" becomes 3, non-numeric
     * text throws NumberFormatException and a null value throws NullPointerException. Index 1 must
     * already be a String or the cast fails. Other indexes are ignored.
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

        case 2:
            msgSentStatus = Integer.parseInt(val.toString());
            break;
        }
    }

    private int error;
    private String errorMessage;
    private int msgSentStatus;
}
