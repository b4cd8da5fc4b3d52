/*
 * Stand-in for ksoap2's PropertyInfo (the ksoap2 SOAP client library is served by no registry).
 * Describes one property of a SoapObject: the element name it is written under and its Java type.
 * The Sdk_* types fill it in getPropertyInfo(int, Hashtable, PropertyInfo).
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    /** Element name of the property. */
    public String name;
    /** Java type of the value (a Class), or null when not given. */
    public Object type;
}
