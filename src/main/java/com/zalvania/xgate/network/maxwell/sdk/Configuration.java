package com.zalvania.xgate.network.maxwell.sdk;

/**
 * Endpoint of the Maxwell SOAP service, shared by every Sdk_PortType call. Set it before a call;
 * the calls read it each time.
 */
public final class Configuration {

    private static String wsUrl = null;

    public static void setConfiguration(String url) {
        wsUrl = url;
    }

    public static String getWsUrl() {
        return wsUrl;
    }
}
