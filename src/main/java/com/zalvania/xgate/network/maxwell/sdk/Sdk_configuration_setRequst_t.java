/*
 * Carries one tag and its new value as two string properties for a settings write, which ksoap2
 * reads and writes through the indexed property methods.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_setRequst_t extends SoapObject {
    public Sdk_configuration_setRequst_t()
    {
        super("", "");
    }
    private String tag;
    private String value;
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getTag(String v) {
        return tag;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    public String getValue(String v) {
        return value;
    }
    /**
     * Index 0 is the tag and index 1 the value, the same order that getPropertyInfo names. Any
     * other index returns null.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return tag;
            case 1:
                return value;
        }
        return null;
    }

    public int getPropertyCount() {
        return 2;
    }

    /**
     * Each value is cast, so anything other than a String or null throws ClassCastException.
     * Indexes other than 0 and 1 are ignored.
     */
    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                tag = (String) obj;
                break;
            case 1:
                value = (String) obj;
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
                info.name = "value";
                info.type = String.class;
                break;
        }
    }
}
