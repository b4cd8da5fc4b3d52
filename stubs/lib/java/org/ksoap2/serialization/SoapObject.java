/*
 * Stand-in for ksoap2's SoapObject (the ksoap2 SOAP client library is served by no registry).
 * A SOAP element with an ordered list of named properties. Requests are built from it
 * (addProperty), replies are read back into it (see SoapSerializationEnvelope), and the Sdk_* types
 * extend it and override getProperty, getPropertyCount, setProperty and getPropertyInfo, which are
 * all the writer uses to serialize an object.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject {
    protected String namespace;
    protected String name;
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    public int getPropertyCount() {
        return values.size();
    }

    public void setProperty(int index, Object value) {
        values.set(index, value);
    }

    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        info.name = names.get(index);
        Object value = values.get(index);
        info.type = value == null ? null : value.getClass();
    }

    /** name{prop=value; ...} for the log lines. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name == null ? "" : name).append('{');
        PropertyInfo info = new PropertyInfo();
        for (int i = 0; i < getPropertyCount(); i++) {
            info.name = null;
            getPropertyInfo(i, new Hashtable(), info);
            sb.append(info.name).append('=').append(getProperty(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
