/*
 * Holds the reply to a settings read: an integer error code, its message text and an array of
 * configuration entries, which ksoap2 reaches through the indexed property methods. When writing,
 * the serializer asks getPropertyCount for the count, then calls getPropertyInfo and getProperty
 * for each index. When reading, it passes each received value to setProperty by index. Indexes 0
 * and 1 map to the two scalar fields. Every later index feeds the array, which grows by one entry
 * per nested element.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_getSettings_response_t extends SoapObject {
    public Sdk_configuration_getSettings_response_t()
    {
        super("", "");
    }
    private int error;
    private String errorMessage;
    private Sdk_configuration_t[] configurations;
    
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
    
    public void setConfigurations(Sdk_configuration_t[] configurations) {
        this.configurations = configurations;
    }
    public Sdk_configuration_t[] getConfigurations(Sdk_configuration_t[] v) {
        return configurations;
    }
    /**
     * The index order here must match getPropertyInfo and setProperty, so reordering a field means
     * changing all three. Indexes outside 0 to 2 return null.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return new Integer(error);
            case 1:
                return errorMessage;
            case 2:
                return configurations;
        }
        return null;
    }

    public int getPropertyCount() {
        // Includes the configurations array as index 2. A reply holds one element per
        // configuration from index 2 on, and setProperty adds each to the array.
        return 3;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // Parses the value's text form, so "0" gives 0. Non-numeric text throws
                // NumberFormatException, and a null value throws NullPointerException.
                error = Integer.parseInt(obj.toString());
                break;
            case 1:
                errorMessage = (String) obj;
                break;
            // Index 2 and everything above it land here, and so do negative indexes. A value that
            // is not a SoapObject is dropped without error.
            default:
                // One configuration per nested element, its fields taken as text.
                if (obj instanceof SoapObject)
                    configurations = Sdk_PortType.addNested(configurations, new Sdk_configuration_t(), (SoapObject) obj);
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
                info.name = "configurations";
                info.type = Sdk_configuration_t[].class;
                break;
        }
    }
}
