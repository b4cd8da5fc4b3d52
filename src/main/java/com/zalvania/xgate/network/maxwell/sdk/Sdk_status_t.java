/*
 * Carries one tag/value pair of a status reply through ksoap2, which fills it through setProperty
 * by index and describes it through getPropertyInfo. getAllStatus then reads the pair back through
 * getTag and getValue and matches the tag against its known status names.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One status entry of a getStatus reply: index 0 the tag (what is reported), index 1 its value,
 * both as text.
 */
public final class Sdk_status_t extends SoapObject {
    public Sdk_status_t()
    {
        super("", "");
    }
    private String tag;
    private String value;

    public void setTag(String tag) {
        this.tag = tag;
    }
    /**
     * The argument is not used; the stored tag is returned as it is, null included.
     */
    public String getTag(String v) {
        return tag;
    }

    public void setValue(String value) {
        this.value = value;
    }
    /**
     * The argument is not used; a null value is left for getAllStatus to turn into empty text.
     */
    public String getValue(String v) {
        return value;
    }
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return tag;
            case 1:
                return value;
        }
        // Indexes other than 0 and 1 give null; setProperty and getPropertyInfo do nothing for
        // them.
        return null;
    }

    public int getPropertyCount() {
        return 2;
    }

    /**
     * Values arrive as parsed reply nodes, so they are taken as text.
     */
    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // toString takes the text of whatever node the parser supplies, and a null node
                // stays null instead of throwing.
                tag = obj == null ? null : obj.toString();
                break;
            case 1:
                value = obj == null ? null : obj.toString();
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
