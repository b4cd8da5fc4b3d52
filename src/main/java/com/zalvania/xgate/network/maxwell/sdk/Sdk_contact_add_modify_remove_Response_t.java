/*
 * Holds a reply that carries only an integer error code and its message text. The two fields map
 * to ksoap2 property indexes 0 and 1 through getProperty, setProperty and getPropertyInfo, which
 * must agree on that order. getPropertyCount fixes the count at two.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_contact_add_modify_remove_Response_t extends SoapObject {
    public Sdk_contact_add_modify_remove_Response_t()
    {
        super("", "");
    }
    private int error;
    private String errorMessage;
    
    public void setError(int error) {
        this.error = error;
    }
    public int getError(int v) {
        return error;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public String getErrorMessage(String v) {
        return errorMessage;
    }
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                // Boxed so the serializer gets an Object, matching the Integer type declared in
                // getPropertyInfo. Indexes other than 0 and 1 return null.
                return new Integer(error);
            case 1:
                return errorMessage;
        }
        return null;
    }

    public int getPropertyCount() {
        return 2;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // Parses the text form, so "0" gives 0. Non-numeric text throws
                // NumberFormatException, and a null value throws NullPointerException. Other
                // indexes are ignored.
                error = Integer.parseInt(obj.toString());
                break;
            case 1:
                errorMessage = (String) obj;
                break;
        }
    }

    public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "error";
                info.type = Integer.class;
                break;
            case 1:
                info.name = "errorMessage";
                info.type = String.class;
                break;
        }
    }
}
