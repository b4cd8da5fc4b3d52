package com.zalvania.xgate.data;

/**
 * A web proxy port and the compression level it stands for.
 */
public class WebPort {

    private String port = null;
    private String description = null;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
