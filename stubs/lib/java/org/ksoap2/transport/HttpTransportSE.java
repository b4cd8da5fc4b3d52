/*
 * Stand-in for ksoap2's HttpTransportSE (the ksoap2 SOAP client library is served by no registry).
 * call() writes the envelope's SoapObject as a SOAP 1.1 request, POSTs it with HttpURLConnection and
 * parses the reply into the envelope (getResponse()).
 *
 * Request, as written (one line, no whitespace between elements, UTF-8):
 *   POST <url>   Content-Type: text/xml;charset=utf-8   SOAPAction: "<soapAction>"
 *   <?xml version="1.0" encoding="utf-8"?>
 *   <v:Envelope xmlns:v="http://schemas.xmlsoap.org/soap/envelope/"
 *       xmlns:i="http://www.w3.org/2001/XMLSchema-instance" xmlns:d="http://www.w3.org/2001/XMLSchema">
 *     <v:Header />
 *     <v:Body>
 *       <getStatus>                    element named after the SoapObject's name; with a namespace
 *                                      it is <n0:getStatus xmlns:n0="NS">, with "" it is unqualified
 *         <userCredentials>            one child per property, in index order, named by
 *           <userName>bob</userName>   getPropertyInfo(i, ..).name (unqualified); a nested
 *           <password>pw</password>    SoapObject (an Sdk_* type) is a nested element with its own
 *         </userCredentials>           properties as children; text values are escaped toString()
 *         <request>                    a Vector (List) or array property is one element named after
 *           <item><name>n</name>..</item>   the property holding one <item> element per entry
 *           <item>...</item>           (an entry is again a nested object or text)
 *         </request>
 *         <x i:nil="true" />           a null value
 *       </getStatus>
 *     </v:Body>
 *   </v:Envelope>
 *   No xsi:type attributes are written.
 *
 * Reply, as read: the first element in the Body is the response element (any name, e.g.
 * getStatusResponse); getResponse() returns its first child element (the return value), or null if
 * it has none. Each element is turned into:
 *   - null when it has i:nil="true";
 *   - a SoapObject(namespace, localName) when it has child elements, with one property per child
 *     element, in document order, named by the child's local name (repeated elements stay repeated);
 *   - otherwise by its xsi:type: string -> String, int/short/byte -> Integer, long -> Long,
 *     boolean -> Boolean; no or another xsi:type -> SoapPrimitive (toString() is the text).
 *   So a field the Sdk_* types cast with (String) must carry xsi:type="xsd:string", and a field they
 *   cast with (SoapPrimitive) must carry none.
 * A soap:Fault in the Body is thrown as an IOException ("SOAP fault: <faultcode>: <faultstring>"),
 * also with HTTP status 500. Any other status than 200 without a parseable envelope is an
 * IOException. Timeouts: 20000 ms unless the constructor gives one (used for connect and read).
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
    /** When true, call() keeps the request and reply texts in requestDump and responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        String request = envelope.writeRequest();
        byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
        if (debug) {
            requestDump = request;
            responseDump = null;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            connection.setFixedLengthStreamingMode(requestBytes.length);
            OutputStream os = connection.getOutputStream();
            os.write(requestBytes);
            os.close();

            int status = connection.getResponseCode();
            InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] reply = is == null ? new byte[0] : readAll(is);
            if (debug) {
                responseDump = new String(reply, StandardCharsets.UTF_8);
            }
            try {
                envelope.parseResponse(reply);
            } catch (IOException e) {
                if (status != HttpURLConnection.HTTP_OK && !e.getMessage().startsWith("SOAP fault")) {
                    throw new IOException("HTTP request failed, HTTP status: " + status, e);
                }
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }
}
