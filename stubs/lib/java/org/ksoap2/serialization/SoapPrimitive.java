/*
 * Stand-in for ksoap2's SoapPrimitive (the ksoap2 SOAP client library is served by no registry).
 * A leaf element of a SOAP reply that carries no known xsi:type: its element name and its text.
 * toString() gives the text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
