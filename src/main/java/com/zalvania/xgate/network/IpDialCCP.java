package com.zalvania.xgate.network;

import com.zalvania.xgate.data.XGateRouter;

import java.io.IOException;

/**
 * Dialer for CCP routers. A CCP box speaks the WXA command set, but keeps its session apart from
 * the socket: NetworkManager logs off with disconnect() once the link is up, and a later hang-up
 * logs on again. One instance is shared, so the device state it tracks survives new screens.
 */
public class IpDialCCP extends IpDialWxa {

    private static IpDialCCP instance = null;

    private IpDialCCP(NetworkManager commander, XGateRouter ipdialParams) {
        super(commander, ipdialParams);
    }

    /**
     * Returns the shared dialer, now reporting to the given manager with the given router.
     */
    public static synchronized IpDialCCP getIpDialCCPSingleton(NetworkManager commander, XGateRouter ipdialParams) {
        if (instance == null) {
            instance = new IpDialCCP(commander, ipdialParams);
        } else {
            instance.commander = commander;
            instance.router = ipdialParams;
            instance.init();
        }
        return instance;
    }

    /**
     * Closes the socket and selector of the last exchange; the device keeps its link.
     */
    public void disconnect() throws IOException {
        if (socketChannel != null) {
            socketChannel.close();
        }
        if (selector != null) {
            selector.close();
        }
        socketChannel = null;
        selector = null;
    }
}
