/*
 * Keeps the mail account and connection settings in the default SharedPreferences, one key per
 * field with the same name. The constructor loads at once, and setters change only the in-memory
 * fields until save() writes every field, commits, and reloads. Construction needs
 * XGateApplication.CONTEXT to be set already. APP_TYPE and APP_DOMAIN at load time decide the
 * default port and the fallback domain. isConfigured is the test XGateApplication uses to decide
 * whether to start POP.
 */
package com.zalvania.xgate.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvania.xgate.XGateApplication;

public class UserAccount {

    /**
     * A null string field means the key is absent from preferences. save() writes each field back
     * under its own name.
     */
    private String name = null;
    private String username = null;
    private String password = null;
    private String serverName = null;
    private String serverIp = null;
    private String domain = null;
    private String replyTo = null;

    private int serverIndex = 0;

    private int port = 0;
    private boolean showDiagnosticMessages = false;
    private boolean dialNumberOverridden = false;
    private String md5checksum = null;
    private boolean remoteFetchEnabled = false;
    private boolean remoteFetchAsync = false;
    private boolean remoteFetchDebug = false;
    /**
     * These initial values match the load() defaults, so an instance reads the same whether or not
     * the keys exist.
     */
    private int remoteFetchNum = 10;
    private int limitInbound = 3; //3 default
    private int limitOutbound = 3;//3 default
    private boolean textForMailEnabled = false;
    private String textForMailNumber = null;
    private int textForMailPhoneType = 0;
    private String webProxyServer = null;
    private String webProxyPort = null;
    private int webProxyIndex = 0;
    private int webPortIndex = 0;



    /**
     * Every load and save goes through this object. Replacing it with setPreferences redirects
     * later calls but does not reload.
     */
    private SharedPreferences preferences = null;

    /**
     * Each instance takes its own snapshot of preferences. Two instances do not see each other's
     * unsaved setter changes, and the last one to save() wins for every key.
     */
    public UserAccount() {
        preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
        load();
    }

    public void load() {

        name = preferences.getString("name", null);
        username = preferences.getString("username", null);
        domain = preferences.getString("domain", null);
        password = preferences.getString("password", null);
        // Unlike the other fields, a missing replyTo key keeps the current in-memory value rather
        // than resetting to null. For example, setReplyTo("a") followed by load() with no stored
        // key leaves "a". A freshly constructed instance starts with null.
        replyTo = preferences.getString("replyTo", replyTo);

        showDiagnosticMessages = preferences.getBoolean("showDiagnosticMessages", false);

        serverName = preferences.getString("serverName", "mailserver.vendor.example");
        // Server name and IP have built-in defaults, so they are non-null after load() even on a
        // fresh install.
        serverIp = preferences.getString("serverIp", "203.0.113.10");

        // A stored port always wins. Otherwise IRIDIUM gets 3333 and every other type gets 443,
        // including a null APP_TYPE before onCreate. The first save() stores that default, so a
        // later change of app type does not change it.
        if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM)
        port = preferences.getInt("port", 3333);

        else
            port = preferences.getInt("port", 443);


        dialNumberOverridden = preferences.getBoolean("dialNumberOverridden", false);
        md5checksum = preferences.getString("md5checksum", null);
        serverIndex = preferences.getInt("serverIndex", 0);
        remoteFetchEnabled = preferences.getBoolean("remoteFetchEnabled", false);
        remoteFetchAsync = preferences.getBoolean("remoteFetchAsync", false);
        remoteFetchDebug = preferences.getBoolean("remoteFetchDebug", false);
        remoteFetchNum = preferences.getInt("remoteFetchNum", 10);

        // Inbound and outbound limits both default to 3 when unset.
        limitInbound = preferences.getInt("limitInbound", 3);
        limitOutbound = preferences.getInt("limitOutbound", 3);

        textForMailEnabled = preferences.getBoolean("textForMailEnabled", false);
        textForMailNumber = preferences.getString("textForMailNumber", null);

        textForMailPhoneType = preferences.getInt("textForMailPhoneType", 0);

        webProxyServer = preferences.getString("webProxyServer", null);
        webProxyPort = preferences.getString("webProxyPort", null);
        webProxyIndex = preferences.getInt("webProxyIndex", 0);
        webPortIndex = preferences.getInt("webPortIndex", 0);

        // fall back to the app's domain when none is stored
        if (domain == null) domain = XGateApplication.APP_DOMAIN;
    }

    /**
     * Writes every field, including nulls. putString with null removes the key, so cleared strings
     * read back as their load() defaults. After the first save the APP_DOMAIN fallback is stored
     * as an ordinary domain and stays even if APP_DOMAIN changes later.
     */
    public void save() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("name", name);
        editor.putString("username", username);
        editor.putString("domain", domain);
        editor.putString("replyTo", replyTo);
        editor.putString("password", password);
        editor.putBoolean("showDiagnosticMessages", showDiagnosticMessages);
        editor.putString("serverName", serverName);
        editor.putString("serverIp", serverIp);
        editor.putBoolean("dialNumberOverridden", dialNumberOverridden);
        editor.putString("md5checksum", md5checksum);
        editor.putInt("port", port);
        editor.putInt("serverIndex", serverIndex);
        editor.putBoolean("remoteFetchEnabled", remoteFetchEnabled);
        editor.putBoolean("remoteFetchAsync", remoteFetchAsync);
        editor.putBoolean("remoteFetchDebug", remoteFetchDebug);
        editor.putInt("remoteFetchNum", remoteFetchNum);
        editor.putInt("limitInbound", limitInbound);
        editor.putInt("limitOutbound", limitOutbound);
        editor.putBoolean("textForMailEnabled", textForMailEnabled);
        editor.putString("textForMailNumber", textForMailNumber);
        editor.putInt("textForMailPhoneType", textForMailPhoneType);
        editor.putString("webProxyServer", webProxyServer);
        editor.putString("webProxyPort", webProxyPort);
        editor.putInt("webProxyIndex", webProxyIndex);
        editor.putInt("webPortIndex", webPortIndex);
        // commit writes synchronously, so the load() that follows rereads the values just stored.
        // That applies defaults and the domain fallback to the in-memory fields.
        editor.commit();
        load();
    }

    /**
     * Only null fails this check. Empty strings count as set, so a name of "", username "u" and
     * password "p" returns true.
     */
    public boolean isConfigured() {

        return (this.name != null && this.username != null && this.password != null);


    }



    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public int getWebPortIndex() {
        return webPortIndex;
    }

    public void setWebPortIndex(int webPortIndex) {
        this.webPortIndex = webPortIndex;
    }

    public int getWebProxyIndex() {
        return webProxyIndex;
    }

    public void setWebProxyIndex(int webProxyIndex) {
        this.webProxyIndex = webProxyIndex;
    }

    public String getWebProxyServer() {
        return webProxyServer;
    }

    public void setWebProxyServer(String webProxyServer) {
        this.webProxyServer = webProxyServer;
    }

    /**
     * Kept as a String, not an int. It is passed as-is into the XWeb configuration intent.
     */
    public String getWebProxyPort() {
        return webProxyPort;
    }

    public void setWebProxyPort(String webProxyPort) {
        this.webProxyPort = webProxyPort;
    }

    public int getServerIndex() {
        return serverIndex;
    }

    public void setServerIndex(int serverIndex) {
        this.serverIndex = serverIndex;
    }

    public int getLimitInbound() {
        return limitInbound;
    }

    public void setLimitInbound(int limitInbound) {
        this.limitInbound = limitInbound;
    }

    public int getLimitOutbound() {
        return limitOutbound;
    }

    public void setLimitOutbound(int limitOutbound) {
        this.limitOutbound = limitOutbound;
    }

    public boolean isRemoteFetchAsync() {
        return remoteFetchAsync;
    }

    public void setRemoteFetchAsync(boolean remoteFetchAsync) {
        this.remoteFetchAsync = remoteFetchAsync;
    }

    public boolean isRemoteFetchDebug() {
        return remoteFetchDebug;
    }

    public void setRemoteFetchDebug(boolean remoteFetchDebug) {
        this.remoteFetchDebug = remoteFetchDebug;
    }

    public boolean isRemoteFetchEnabled() {
        return remoteFetchEnabled;
    }

    public void setRemoteFetchEnabled(boolean remoteFetchEnabled) {
        this.remoteFetchEnabled = remoteFetchEnabled;
    }

    public int getRemoteFetchNum() {
        return remoteFetchNum;
    }

    public void setRemoteFetchNum(int remoteFetchNum) {
        this.remoteFetchNum = remoteFetchNum;
    }

    public boolean isTextForMailEnabled() {
        return textForMailEnabled;
    }

    public void setTextForMailEnabled(boolean textForMailEnabled) {
        this.textForMailEnabled = textForMailEnabled;
    }

    public String getTextForMailNumber() {
        return textForMailNumber;
    }

    public void setTextForMailNumber(String textForMailNumber) {
        this.textForMailNumber = textForMailNumber;
    }

    public int getTextForMailPhoneType() {
        return textForMailPhoneType;
    }

    public void setTextForMailPhoneType(int textForMailPhoneType) {
        this.textForMailPhoneType = textForMailPhoneType;
    }

    public boolean isDialNumberOverridden() { return dialNumberOverridden; }

    public void setDialNumberOverridden(boolean dialNumberOverridden) {
        this.dialNumberOverridden = dialNumberOverridden;
    }

    public String getMd5checksum() { return md5checksum; }

    public void setMd5checksum(String md5checksum) {
        this.md5checksum = md5checksum;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerName() { return serverName; }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Takes effect only for the next load() or save(). The fields keep the values read from the
     * previous preferences.
     */
    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isShowDiagnosticMessages() {
        return showDiagnosticMessages;
    }

    public void setShowDiagnosticMessages(boolean showDiagnosticMessages) {
        this.showDiagnosticMessages = showDiagnosticMessages;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }


    /**
     * Leaves out domain and the web proxy fields, and prints the preferences object itself.
     * The password is shown only as '***'.
     */
    @Override
    public String toString() {
        return "UserAccount{" +
                "dialNumberOverridden=" + dialNumberOverridden +
                ", name='" + name + '\'' +
                ", username='" + username + '\'' +
                ", password=" + (password == null ? null : "'***'") +
                ", replyto='" + replyTo + '\'' +
                ", serverName='" + serverName + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverIndex=" + serverIndex +
                ", port=" + port +
                ", showDiagnosticMessages=" + showDiagnosticMessages +
                ", md5checksum='" + md5checksum + '\'' +
                ", remoteFetchEnabled=" + remoteFetchEnabled +
                ", remoteFetchAsync=" + remoteFetchAsync +
                ", remoteFetchDebug=" + remoteFetchDebug +
                ", remoteFetchNum=" + remoteFetchNum +
                ", limitInbound=" + limitInbound +
                ", limitOutbound=" + limitOutbound +
                ", textForMailEnabled=" + textForMailEnabled +
                ", textForMailNumber='" + textForMailNumber + '\'' +
                ", textForMailPhoneType=" + textForMailPhoneType +
                ", preferences=" + preferences +
                '}';
    }
}
