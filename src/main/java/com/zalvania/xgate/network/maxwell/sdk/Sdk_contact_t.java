/*
 * Carries one phone book entry through ksoap2 serialization. ksoap2 walks indexes 0 to 2, asking
 * getPropertyInfo for each name and type and getProperty or setProperty for each value, so all
 * three switches must keep the same index order.
 */
package com.zalvania.xgate.network.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * One phone book entry: index 0 name, 1 number, 2 isFavourite (sent as the text "true" or
 * "false", as addNewContact does).
 */
public final class Sdk_contact_t extends SoapObject {
    public Sdk_contact_t()
    {
        super("", "");
    }
    private String name;
    private String number;
    private boolean isFavourite;

    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return name;
            case 1:
                return number;
            case 2:
                // The boolean goes out in text form, matching the String type declared for index
                // 2.
                return "" + isFavourite;
        }
        // Indexes outside 0 to 2 give null here; setProperty and getPropertyInfo do nothing for
        // them.
        return null;
    }

    public int getPropertyCount() {
        return 3;
    }

    public void setProperty(int index, Object obj) {
         switch (index) {
            case 0:
                // The cast needs the incoming value to be a String already; any other object
                // throws ClassCastException.
                name = (String) obj;
                break;
            case 1:
                number = (String) obj;
                break;
            case 2:
                // Any text other than "true", in any letter case, reads as false; a null value
                // throws NullPointerException here.
                isFavourite = Boolean.parseBoolean(obj.toString());
                break;
        }
    }

    public void getPropertyInfo(int index, Hashtable ht, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "name";
                info.type = String.class;
                break;
            case 1:
                info.name = "number";
                info.type = String.class;
                break;
            case 2:
                info.name = "isFavourite";
                info.type = String.class;
                break;
        }
    }
}
