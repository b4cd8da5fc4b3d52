/*
 * Stand-in for a CCP router, what IpDialCCP ("ipproto=ccp") talks to: a TCP server on a loopback
 * address and port (the shipped INI's CCP Router: 127.0.0.4:2103) speaking the WXA box's command
 * set (see WxaBox). Its link stays as it is when the app closes the connection, so a later
 * connection logs on again to hang up.
 * Run on its own: java standin.devices.CcpBox [host] [port]
 */
package standin.devices;

public class CcpBox extends WxaBox {

    public CcpBox(String host, int port) {
        super(host, port);
    }

    public static void main(String[] args) throws Exception {
        CcpBox box = new CcpBox(args.length > 0 ? args[0] : "127.0.0.4",
                args.length > 1 ? Integer.parseInt(args[1]) : 2103);
        box.start();
        System.out.println("CCP box listening on " + box.host + ":" + box.port);
        Thread.sleep(Long.MAX_VALUE);
    }
}
