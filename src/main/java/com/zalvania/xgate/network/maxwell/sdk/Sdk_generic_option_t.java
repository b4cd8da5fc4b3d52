/*
 * Holds one name, value and data-type triple as three strings, used as an entry in arrays such as
 * the options of a tag request. ksoap2 reads and writes the entry by index 0 to 2 through
 * getProperty, setProperty and getPropertyInfo, which must keep the same order. getPropertyCount
 * fixes the count at three.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_generic_option_t extends SoapObject {
    public Sdk_generic_option_t()
    {
        super("", "");
    }
    private String name;
    private String value;
    private String dataType;
    
    public void setName(String name) {
        this.name = name;
    }
    public String getName(String v) {
        return name;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    public String getValue(String v) {
        return value;
    }
    
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
    public String getDataType(String v) {
        return dataType;
    }
    /**
     * Returns null both for indexes outside 0 to 2 and for fields never set.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return name;
            case 1:
                return value;
            case 2:
                return dataType;
        }
        return null;
    }

    public int getPropertyCount() {
        return 3;
    }

    /**
     * Each value is cast to String, so any other type throws ClassCastException. Indexes outside 0
     * to 2 leave the fields unchanged.
     */
    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                name = (String) obj;
                break;
            case 1:
                value = (String) obj;
                break;
            case 2:
                dataType = (String) obj;
                break;
        }
    }

    /**
     * These names become the element names in the serialized request, so they must stay as they
     * are even if the Java fields are renamed.
     */
    public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "name";
                info.type = String.class;
                break;
            case 1:
                info.name = "value";
                info.type = String.class;
                break;
            case 2:
                info.name = "dataType";
                info.type = String.class;
                break;
        }
    }
}
