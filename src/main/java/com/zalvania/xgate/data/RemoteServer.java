package com.zalvania.xgate.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * A remote mail account the mail server polls for the user. It travels in Intents (Serializable)
 * and is stored with Gson, so each trip makes a copy: two copies are equal when they share the id
 * made when the server was created, which lets an edited copy replace the stored one.
 */
public class RemoteServer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id = null;
    private String username = null;
    private String password = null;
    private String host = null;
    private int port = 110;
    private boolean ssl = false;
    private boolean enabled = true;
    private int account_type = 0;

    /**
     * @param create true for a new server, which gets its own id
     */
    public RemoteServer(boolean create) {
        if (create) {
            id = UUID.randomUUID().toString();
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getAccount_type() {
        return account_type;
    }

    public void setAccount_type(int account_type) {
        this.account_type = account_type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoteServer)) return false;
        return id != null && id.equals(((RemoteServer) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
