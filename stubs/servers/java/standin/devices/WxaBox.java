/*
 * Stand-in for a WXA router, what IpDialWxa ("ipproto=wxa") talks to: a TCP server on a loopback
 * address and port (the shipped INI's WXA Router: 127.0.0.3:2102), one command per line, answers
 * ending in OK, errors holding "ERROR.". A connection must first log on with at+login=<password>;
 * then at+status answers connected/disconnected from the link state, at+sum the checksum of the
 * firewall configuration, at+firewall=<a,b,c> sets the firewall, at+dp=<number>,,, sets the number
 * to dial. The dial and hang-up chats are AT commands as on the AT modem: ATD dials the set number
 * (or the one given) and brings the link up, ATH takes it down.
 * Run on its own: java standin.devices.WxaBox [host] [port]
 */
package standin.devices;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WxaBox extends AtModem {

    public static final String DEFAULT_PASSWORD = "webxaccess";
    /** The number the box dials until at+dp sets another. */
    public static final String DEFAULT_DIAL_NUMBER = "008816000025";

    private volatile String password = DEFAULT_PASSWORD;
    private volatile String firewall = "";

    public WxaBox(String host, int port) {
        super(host, port);
        setDialNumber(DEFAULT_DIAL_NUMBER);
    }

    public static void main(String[] args) throws Exception {
        WxaBox box = new WxaBox(args.length > 0 ? args[0] : "127.0.0.3",
                args.length > 1 ? Integer.parseInt(args[1]) : 2102);
        box.start();
        System.out.println("WXA box listening on " + box.host + ":" + box.port);
        Thread.sleep(Long.MAX_VALUE);
    }

    @Override
    protected String answer(String command, Session session) {
        String lower = command.toLowerCase();
        if (lower.startsWith("at+login=")) {
            session.loggedIn = command.substring("at+login=".length()).equals(password);
            return session.loggedIn ? "OK" : error("wrong password");
        }
        if (!session.loggedIn) {
            return error("not logged in");
        }
        if (lower.equals("at+status")) {
            return (isLinkUp() ? "connected" : "disconnected") + "\r\nOK";
        }
        if (lower.equals("at+sum")) {
            return checksum() + "\r\nOK";
        }
        if (lower.startsWith("at+firewall=")) {
            firewall = command.substring("at+firewall=".length());
            return "OK";
        }
        if (lower.startsWith("at+dp=")) {
            String number = command.substring("at+dp=".length());
            int comma = number.indexOf(',');
            setDialNumber(comma < 0 ? number : number.substring(0, comma));
            return "OK";
        }
        return super.answer(command, session);
    }

    @Override
    protected String error(String why) {
        return "ERROR. " + why;
    }

    /** MD5 of the firewall configuration, as at+sum reports it. */
    public String checksum() {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(firewall.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last at+firewall setting, "" before any. */
    public String getFirewall() {
        return firewall;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
