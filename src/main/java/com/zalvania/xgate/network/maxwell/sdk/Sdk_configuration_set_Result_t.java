/*
 * One per-tag outcome of a settings write: the tag, an integer error code and a message.
 * getProperty, setProperty and getPropertyInfo all use the same index order (0 tag, 1 error, 2
 * message), and getPropertyCount fixes the count at three.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_set_Result_t extends SoapObject {
    public Sdk_configuration_set_Result_t()
    {
        super("", "");
    }
    private String tag;
    private int error;
    private String message;
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getTag(String v) {
        return tag;
    }
    
    public void setError(int error) {
        this.error = error;
    }
    public int getError(int v) {
        return error;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    public String getMessage(String v) {
        return message;
    }
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return tag;
            case 1:
                // Boxed so the serializer receives an Object; getPropertyInfo declares Integer for
                // this index to match.
                return new Integer(error);
            case 2:
                return message;
        }
        return null;
    }

    public int getPropertyCount() {
        return 3;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                tag = (String) obj;
                break;
            case 1:
                // The text is parsed, so "0" gives 0. Non-numeric text throws
                // NumberFormatException, and a null value throws NullPointerException.
                error = Integer.parseInt(obj.toString());
                break;
            case 2:
                // Any index outside 0 to 2 falls through the switch and leaves every field
                // unchanged.
                message = (String) obj;
                break;
        }
    }

    public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "tag";
                info.type = String.class;
                break;
            case 1:
                info.name = "error";
                info.type = Integer.class;
                break;
            case 2:
                info.name = "message";
                info.type = String.class;
                break;
        }
    }
}
