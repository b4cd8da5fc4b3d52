/*
 * Stand-in for a Maxwell satellite router, what IpDialMaxwell ("ipproto=maxwell") and the
 * connection screen's status bar talk to: a SOAP 1.1 service over HTTP at
 * http://<host>:<port>/sdk/sdk.php (the shipped INI's Maxwell Router: 127.0.0.5, port 80), built on
 * com.sun.net.httpserver. It answers the operations the app sends, from the state it keeps:
 *   getVersion   -> its version text
 *   getStatus    -> one <status><tag/><value/></status> per requested tag (the <request> items'
 *                   <name>): "Internet connection status" (0 down, 1 dialing, 2 negotiating,
 *                   3 authenticated, 4 connected; each status query moves a dialing link one step
 *                   on), "Signal strength" (bars 0-5), "Registration status", "Call status",
 *                   "Call type"
 *   setSettings  -> stores each <setList> item's tag/value ("internet.phoneNumber",
 *                   "firewall.enabled", "firewall.inspection", "firewall.exceptions"); other tags
 *                   answer error 1
 *   performTask  -> task 1 brings the data link up (dialing), task 2 takes it down
 * The task ids and tags are MaxwellSoapClient's, named there once. Anything else is a SOAP Fault. Tests can read the state and set signal and registration.
 * Run on its own: java standin.devices.MaxwellBox [host] [port]
 */
package standin.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient.*;

public class MaxwellBox {

    public static final String PATH = "/sdk/sdk.php";
    public static final String VERSION = "2.1.0";

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String host;
    private final int port;
    private HttpServer server;

    private int internetStatus = 0;
    private int signalStrength = 4;
    private String registration = "registered";
    private final Map<String, String> settings = new HashMap<String, String>();
    private final List<String> settingsSet = new ArrayList<String>();
    private final List<Integer> tasks = new ArrayList<Integer>();

    public MaxwellBox(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        MaxwellBox box = new MaxwellBox(args.length > 0 ? args[0] : "127.0.0.5",
                args.length > 1 ? Integer.parseInt(args[1]) : 80);
        box.start();
        System.out.println("Maxwell box listening on http://" + box.host + ":" + box.port + PATH);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(PATH, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply;
                int code = 200;
                try {
                    reply = answer(readAll(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    code = 500;
                    reply = envelope("<v:Fault><faultcode>v:Client</faultcode><faultstring>"
                            + escape(String.valueOf(e.getMessage())) + "</faultstring></v:Fault>")
                            .getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
                exchange.sendResponseHeaders(code, reply.length);
                OutputStream os = exchange.getResponseBody();
                os.write(reply);
                os.close();
            }
        });
        server.start();
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // stopped outside the lock: a request in flight waits for it in answer()
        if (running != null) running.stop(0);
    }

    private synchronized String answer(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element body = child(doc.getDocumentElement(), "Body");
        Element op = body == null ? null : firstElement(body);
        if (op == null) {
            throw new IllegalArgumentException("no operation in the request");
        }
        String name = op.getLocalName();
        StringBuilder ret = new StringBuilder();
        if (name.equals("getVersion")) {
            return response(name, "<return>" + VERSION + "</return>");
        } else if (name.equals("getStatus")) {
            ret.append(ok());
            for (Element item : children(child(op, "request"), "item")) {
                String tag = text(child(item, "name"));
                String value = status(tag);
                if (value != null) {
                    ret.append("<status><tag>").append(escape(tag)).append("</tag><value>")
                            .append(escape(value)).append("</value></status>");
                }
            }
            if (internetStatus >= 1 && internetStatus <= 3) {
                internetStatus++;
            }
        } else if (name.equals("setSettings")) {
            int error = 0;
            StringBuilder results = new StringBuilder();
            for (Element item : children(child(op, "setList"), "item")) {
                String tag = text(child(item, "tag"));
                String value = text(child(item, "value"));
                int itemError = 0;
                if (tag.equals(SETTING_PHONE_NUMBER) || tag.startsWith("firewall.")) {
                    settings.put(tag, value);
                    settingsSet.add(tag);
                } else {
                    itemError = 1;
                    error = 1;
                }
                results.append("<setResults><tag>").append(escape(tag)).append("</tag><error>")
                        .append(itemError).append("</error><message>")
                        .append(itemError == 0 ? "Success" : "Unknown tag").append("</message></setResults>");
            }
            ret.append("<error>").append(error).append("</error><errorMessage xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" i:type=\"d:string\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\">")
                    .append(error == 0 ? "Success" : "Unknown tag").append("</errorMessage>").append(results);
        } else if (name.equals("performTask")) {
            Element task = child(child(op, "taskList"), "requstList");
            int id = Integer.parseInt(text(child(task, "taskID")).trim());
            tasks.add(id);
            int error = 0;
            if (id == TASK_INTERNET_CONNECT) {
                if (internetStatus == 0) {
                    internetStatus = 1;
                }
            } else if (id == TASK_INTERNET_DISCONNECT) {
                internetStatus = 0;
            } else {
                error = 1;
            }
            ret.append(ok()).append("<results><taskID>").append(id).append("</taskID><error>").append(error)
                    .append("</error><errorMessage>").append(error == 0 ? "Success" : "Unknown task")
                    .append("</errorMessage><status>").append(internetStatus).append("</status></results>");
        } else {
            throw new IllegalArgumentException("unknown operation " + name);
        }
        return response(name, "<return>" + ret + "</return>");
    }

    private String status(String tag) {
        boolean up = internetStatus == 4;
        if (tag.equals(TAG_INTERNET_STATUS)) {
            return String.valueOf(internetStatus);
        } else if (tag.equals(TAG_SIGNAL_STRENGTH)) {
            return String.valueOf(signalStrength);
        } else if (tag.equals(TAG_REGISTRATION)) {
            return registration;
        } else if (tag.equals(TAG_CALL_STATUS)) {
            return up ? "connected" : "idle";
        } else if (tag.equals(TAG_CALL_TYPE)) {
            return up ? "data" : "None";
        }
        return null;
    }

    private static String ok() {
        return "<error>0</error><errorMessage>Success</errorMessage>";
    }

    private static String response(String operation, String content) {
        return envelope("<" + operation + "Response>" + content + "</" + operation + "Response>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>"
                + body + "</v:Body></v:Envelope>";
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            return is.readAllBytes();
        } finally {
            is.close();
        }
    }

    private static Element child(Element e, String localName) {
        List<Element> all = children(e, localName);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<Element> children(Element e, String localName) {
        List<Element> found = new ArrayList<Element>();
        if (e != null) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && localName.equals(n.getLocalName())) {
                    found.add((Element) n);
                }
            }
        }
        return found;
    }

    private static Element firstElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Internet connection status: 0 down, 1-3 coming up, 4 connected. */
    public synchronized int getInternetStatus() {
        return internetStatus;
    }

    public synchronized boolean isLinkUp() {
        return internetStatus == 4;
    }

    /** A setting's value, null when never set. */
    public synchronized String getSetting(String tag) {
        return settings.get(tag);
    }

    /** The tags of every setting set, in order. */
    public synchronized List<String> getSettingsSet() {
        return new ArrayList<String>(settingsSet);
    }

    /** The ids of every task performed, in order. */
    public synchronized List<Integer> getTasks() {
        return new ArrayList<Integer>(tasks);
    }

    public synchronized void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public synchronized void setRegistration(String registration) {
        this.registration = registration;
    }
}
