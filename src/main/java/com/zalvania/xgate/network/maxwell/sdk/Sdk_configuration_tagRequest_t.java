/*
 * Requests one configuration tag together with an optional array of name, value and type options.
 * A caller builds it through setTag and setOptions, and ksoap2 serializes it through the indexed
 * property methods.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_configuration_tagRequest_t extends SoapObject {
    public Sdk_configuration_tagRequest_t()
    {
        super("", "");
    }
    private String tag;
    private Sdk_generic_option_t[] options;
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getTag(String v) {
        return tag;
    }
    
    public void setOptions(Sdk_generic_option_t[] options) {
        this.options = options;
    }
    public Sdk_generic_option_t[] getOptions(Sdk_generic_option_t[] v) {
        return options;
    }
    /**
     * Index 1 returns the array itself, which stays null if setOptions was never called.
     */
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return tag;
            case 1:
                return options;
        }
        return null;
    }

    public int getPropertyCount() {
        // Includes options at index 1, written as one element with an item per option.
        // setProperty ignores it, so only setOptions sets it.
        return 2;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // The cast requires a String or null, and any other type throws
                // ClassCastException.
                tag = (String) obj;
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
                info.name = "options";
                // Declaring the array class tells the serializer that index 1 holds option entries
                // rather than a plain value.
                info.type = Sdk_generic_option_t[].class;
                break;
        }
    }
}
