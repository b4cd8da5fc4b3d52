/*
 * Holds a contact list reply: an integer error code, its message and an array of contact entries,
 * exposed to ksoap2 through the indexed property methods. When writing, the serializer reads the
 * count, then the name, type and value at each index. When reading, it feeds each received element
 * to setProperty in order. Indexes 0 and 1 set the scalar fields. Every later index may append one
 * contact to the array, which starts out null.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_contacts_getList_Response_t extends SoapObject {
    public Sdk_contacts_getList_Response_t()
    {
        super("", "");
    }
    private int error;
    private String errorMessage;
    private Sdk_contact_t[] contacts;
    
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
    
    public void setContacts(Sdk_contact_t[] contacts) {
        this.contacts = contacts;
    }
    public Sdk_contact_t[] getContacts(Sdk_contact_t[] v) {
        return contacts;
    }
    /**
     * The order here must match getPropertyInfo and setProperty. Indexes outside 0 to 2 return
     * null.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                return contacts;
        }
        return null;
    }

    public int getPropertyCount() {
        // Index 2 is the contacts array. A reply holds one element per contact from index 2 on,
        // and setProperty adds each to the array.
        return 3;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // Parses the text form, so "7" gives 7. Non-numeric text throws
                // NumberFormatException, and a null value throws NullPointerException.
                error = Integer.parseInt(obj.toString());
                break;
            case 1:
                errorMessage = (String) obj;
                break;
            // Every index other than 0 and 1 lands here, negative ones included. Only SoapObject
            // values add a contact; other values are dropped silently.
            default:
                // One contact per nested element, its fields taken as text.
                if (obj instanceof SoapObject)
                    contacts = Sdk_PortType.addNested(contacts, new Sdk_contact_t(), (SoapObject) obj);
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
                info.name = "contacts";
                info.type = Sdk_contact_t[].class;
                break;
        }
    }
}
