/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (the ksoap2 SOAP client library is served by no
 * registry). Holds the outgoing SoapObject (bodyOut) and the parsed reply (bodyIn), writes the SOAP
 * 1.1 request document and reads the reply document. HttpTransportSE describes the XML written and
 * how a reply is turned into SoapObject / SoapPrimitive / String / Integer / Long / Boolean values.
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {
    /** SOAP 1.1. */
    public static final int VER11 = 110;

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    /** The request object, set by setOutputSoapObject. */
    public Object bodyOut;
    /** The first element of the reply's Body, as a SoapObject. */
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The return value: the first child of the reply's response element (e.g. the single child of
     * getStatusResponse), or null when that element is empty.
     */
    public Object getResponse() {
        // Unlike ksoap2, which gives back a Vector of all the response element's children when
        // there are several, this stub always returns only the first child, so extra return values
        // are dropped without notice.
        if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0) {
            return null;
        }
        return ((SoapObject) bodyIn).getProperty(0);
    }

    /** The request document as text. */
    public String writeRequest() {
        SoapObject rpc = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"").append(XSI)
                .append("\" xmlns:d=\"").append(XSD).append("\">");
        sb.append("<v:Header />");
        sb.append("<v:Body>");
        boolean qualified = rpc.getNamespace() != null && rpc.getNamespace().length() > 0;
        String tag = qualified ? "n0:" + rpc.getName() : rpc.getName();
        sb.append('<').append(tag);
        if (qualified) {
            sb.append(" xmlns:n0=\"").append(escape(rpc.getNamespace())).append('"');
        }
        sb.append('>');
        writeProperties(sb, rpc);
        sb.append("</").append(tag).append('>');
        sb.append("</v:Body>");
        sb.append("</v:Envelope>");
        return sb.toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject so) {
        int count = so.getPropertyCount();
        for (int i = 0; i < count; i++) {
            PropertyInfo info = new PropertyInfo();
            so.getPropertyInfo(i, new Hashtable(), info);
            writeElement(sb, info.name, so.getProperty(i));
        }
    }

    private static void writeElement(StringBuilder sb, String name, Object value) {
        if (value == null) {
            sb.append('<').append(name).append(" i:nil=\"true\" />");
            return;
        }
        // No xsi:type attribute is ever written here. ksoap2 by default adds one to each element
        // (for example i:type="d:string") unless the envelope is set to use implicit types, so
        // servers that rely on that attribute see less in this stub's requests.
        sb.append('<').append(name).append('>');
        if (value instanceof SoapObject) {
            writeProperties(sb, (SoapObject) value);
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                writeElement(sb, "item", item);
            }
        } else if (value.getClass().isArray()) {
            for (int j = 0; j < Array.getLength(value); j++) {
                writeElement(sb, "item", Array.get(value, j));
            }
        } else {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a reply document into bodyIn. A SOAP Fault is thrown as an IOException holding its
     * faultcode and faultstring.
     */
    public void parseResponse(byte[] xml) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException("SOAP reply is not XML: " + e.getMessage(), e);
        }
        Element envelope = doc.getDocumentElement();
        if (!ENV.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            throw new IOException("SOAP reply has no Envelope");
        }
        Element body = child(envelope, ENV, "Body");
        if (body == null) {
            throw new IOException("SOAP reply has no Body");
        }
        Element response = firstElement(body);
        if (response == null) {
            throw new IOException("SOAP reply Body is empty");
        }
        if (ENV.equals(response.getNamespaceURI()) && "Fault".equals(response.getLocalName())) {
            // A fault becomes a plain IOException whose message carries the faultcode and
            // faultstring. ksoap2 instead throws a SoapFault, a subclass of IOException that keeps
            // those values in fields. Callers that catch SoapFault or read its fields will not see
            // them here.
            throw new IOException("SOAP fault: " + text(child(response, null, "faultcode"))
                    + ": " + text(child(response, null, "faultstring")));
        }
        SoapObject in = new SoapObject(response.getNamespaceURI(), response.getLocalName());
        addChildren(in, response);
        bodyIn = in;
    }

    private static void addChildren(SoapObject so, Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element c = (Element) n;
                so.addProperty(c.getLocalName(), read(c));
            }
        }
    }

    private static Object read(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        if (firstElement(e) != null) {
            SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
            addChildren(so, e);
            return so;
        }
        String value = e.getTextContent();
        String type = e.getAttributeNS(XSI, "type");
        type = type.substring(type.indexOf(':') + 1);
        if (type.equals("string")) {
            return value;
        } else if (type.equals("int") || type.equals("short") || type.equals("byte")) {
            return Integer.valueOf(value.trim());
        } else if (type.equals("long")) {
            return Long.valueOf(value.trim());
        } else if (type.equals("boolean")) {
            return Boolean.valueOf(value.trim());
        }
        return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), value);
    }

    private static Element firstElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element child(Element e, String ns, String localName) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())
                    && (ns == null || ns.equals(n.getNamespaceURI()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent();
    }
}
