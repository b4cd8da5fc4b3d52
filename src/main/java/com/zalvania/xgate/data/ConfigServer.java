package com.zalvania.xgate.data;

/**
 * One named server from the INI file: a [HOSTS] or [XWEB] entry, name = address.
 */
public class ConfigServer {

    private String server_name = null;
    private String server_ip = null;

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }
}
