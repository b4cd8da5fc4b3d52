/*
 * Holds a reply made of an integer error code, its message and a log carried whole as one string.
 * The three fields map to ksoap2 property indexes 0, 1 and 2 through getProperty, setProperty and
 * getPropertyInfo, which must keep that order. getPropertyCount fixes the count at three.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_diagnose_log_get_Response_t extends SoapObject {
    public Sdk_diagnose_log_get_Response_t()
    {
        super("", "");
    }
    private int error;
    private String errorMessage;
    private String log;
    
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
    
    public void setLog(String log) {
        this.log = log;
    }
    public String getLog(String v) {
        return log;
    }
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                // Boxed so the serializer receives an Object, matching the Integer type declared
                // for index 0. Indexes outside 0 to 2 return null.
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                return log;
        }
        return null;
    }

    public int getPropertyCount() {
        return 3;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // Parses the text form, so "0" gives 0. Non-numeric text throws
                // NumberFormatException, and a null value throws NullPointerException.
                error = Integer.parseInt(obj.toString());
                break;
            case 1:
                errorMessage = (String) obj;
                break;
            case 2:
                // The log arrives as a single String cast, so a value of another type throws
                // ClassCastException. Indexes outside 0 to 2 are ignored.
                log = (String) obj;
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
            case 2:
                info.name = "log";
                info.type = String.class;
                break;
        }
    }
}
