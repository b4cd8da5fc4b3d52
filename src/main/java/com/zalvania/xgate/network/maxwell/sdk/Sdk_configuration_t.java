/*
 * Describes one configuration entry as six string properties: a tag, an internal name, a data
 * type, the current value, and the lower and upper bounds. getPropertyInfo declares every property
 * as String, so the value and both bounds travel as text and are never parsed here. ksoap2 reads
 * and writes the entry by index 0 to 5 through getProperty, setProperty and getPropertyInfo, and
 * those three must keep the same order. getPropertyCount fixes the count at six, so adding a field
 * means changing all four methods together.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_t extends SoapObject {
    public Sdk_configuration_t()
    {
        super("", "");
    }
    private String tag;
    private String internalName;
    private String dataType;
    private String value;
    private String minValue;
    private String maxValue;
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getTag(String v) {
        return tag;
    }
    
    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }
    public String getInternalName(String v) {
        return internalName;
    }
    
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
    public String getDataType(String v) {
        return dataType;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    public String getValue(String v) {
        return value;
    }
    
    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }
    public String getMinValue(String v) {
        return minValue;
    }
    
    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }
    public String getMaxValue(String v) {
        return maxValue;
    }
    /**
     * Returns null for indexes outside 0 to 5, and also for any field that was never set.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return tag;
            case 1:
                return internalName;
            case 2:
                return dataType;
            case 3:
                return value;
            case 4:
                return minValue;
            case 5:
                return maxValue;
        }
        return null;
    }

    public int getPropertyCount() {
        return 6;
    }

    /**
     * Each value is cast to String, so a value of another type throws ClassCastException. Indexes
     * outside 0 to 5 are ignored and leave the fields untouched.
     */
    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                tag = (String) obj;
                break;
            case 1:
                internalName = (String) obj;
                break;
            case 2:
                dataType = (String) obj;
                break;
            case 3:
                value = (String) obj;
                break;
            case 4:
                minValue = (String) obj;
                break;
            case 5:
                maxValue = (String) obj;
                break;
        }
    }

    /**
     * ksoap2 uses these names as the element names when serializing, so renaming a Java field must
     * not change the strings here.
     */
    public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "tag";
                info.type = String.class;
                break;
            case 1:
                info.name = "internalName";
                info.type = String.class;
                break;
            case 2:
                info.name = "dataType";
                info.type = String.class;
                break;
            case 3:
                info.name = "value";
                info.type = String.class;
                break;
            case 4:
                info.name = "minValue";
                info.type = String.class;
                break;
            case 5:
                info.name = "maxValue";
                info.type = String.class;
                break;
        }
    }
}
