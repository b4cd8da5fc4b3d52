/*
 * Holds one received message as three strings: the sender, the message body and the transport
 * type. ksoap2 reads and writes these by index 0 to 2 through getProperty, setProperty and
 * getPropertyInfo, which must keep the same order. getPropertyCount fixes the count at three. A
 * retrieve reply builds one of these for each nested element it receives.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_messages_incomming_t extends SoapObject {
    public Sdk_messages_incomming_t()
    {
        super("", "");
    }
    private String from;
    private String message;
    private String transportType;
    
    public void setFrom(String from) {
        this.from = from;
    }
    public String getFrom(String v) {
        return from;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    public String getMessage(String v) {
        return message;
    }
    
    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }
    public String getTransportType(String v) {
        return transportType;
    }
    /**
     * Indexes outside 0 to 2 return null, as do fields that were never set.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return from;
            case 1:
                return message;
            case 2:
                return transportType;
        }
        return null;
    }

    public int getPropertyCount() {
        return 3;
    }

    /**
     * Each value is cast to String, so a value of another type throws ClassCastException. Indexes
     * outside 0 to 2 are ignored.
     */
    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                from = (String) obj;
                break;
            case 1:
                message = (String) obj;
                break;
            case 2:
                transportType = (String) obj;
                break;
        }
    }

    /**
     * Every property is declared as String, so the transport type is passed on as text and never
     * mapped to a fixed set here.
     */
    public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "from";
                info.type = String.class;
                break;
            case 1:
                info.name = "message";
                info.type = String.class;
                break;
            case 2:
                info.name = "transportType";
                info.type = String.class;
                break;
        }
    }
}
