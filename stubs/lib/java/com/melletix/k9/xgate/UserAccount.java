/*
 * Stand-in for the K-9 mail client's xgate.UserAccount (the mail-client program is not rebuilt):
 * the account the app hands to the mail client, with the two statics the client reads when its
 * Accounts screen starts.
 */
package com.melletix.k9.xgate;

public class UserAccount {
    public static UserAccount DEFAULT_USER_ACCOUNT;
    public static String APP_DOMAIN;

    private String domain;
    private String name;
    private String password;
    private String serverIp;
    private String serverName;
    private String username;
    private String replyTo;

    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setPassword(String password) { this.password = password; }
    public String getServerIp() { return serverIp; }
    public void setServerIp(String serverIp) { this.serverIp = serverIp; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getReplyTo() { return replyTo; }
    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }
}
