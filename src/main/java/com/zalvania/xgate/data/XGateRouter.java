/*
 * Serializable holder for one router's dial and IP connection parameters, login and device
 * credentials, firewall setting and type. Apart from getters and setters, it has two behaviours.
 * clone builds a new instance through the setters, copying most fields. toString prints every
 * field and masks the passwords, and modifiedSettings can hold a second XGateRouter that is
 * printed and serialized along with it.
 */
package com.zalvania.xgate.data;

import java.io.Serializable;

/**
 * Serializable covers the nested modifiedSettings object too, so serializing a router also writes
 * its modified copy.
 */
public class XGateRouter implements Serializable {


    private String ipproto = null;
    private String dialno = null;
    private String ipdialchat = null;
    private String ipdischat = null;
    private String ipdialno = null;
    private int ipdialport = 0;
    private int ipconto = 0;
    private int ipxferto = 0;
    private int ipbufsz = 0;
    private boolean override = false;
    private boolean network = false;
    private String username = null;
    private String password = null;
    private int index = 0;
    private String name = null;
    private String devicePassword = null;
    /**
     * The only field with a non-zero default. A new router starts at 2, and clone carries over
     * whatever value is set.
     */
    private int firewallSetting = 2;
    /**
     * Holds a second, separate router object with altered settings. toString prints it
     * recursively, so it must not lead back to this same object.
     */
    private XGateRouter modifiedSettings = null;
    private boolean editable = false;
    private boolean dialNumberOverride = false;
    private int routerType = 0;

    /**
     * Builds a fresh object through the setters instead of calling super.clone, which avoids
     * needing Cloneable. The copy gets eighteen fields from this object. modifiedSettings,
     * editable and dialNumberOverride stay at their defaults of null, false and false, so a copy
     * is never marked editable or overridden by this method. Strings are shared references, which
     * is harmless because they are immutable.
     */
    @Override
    public XGateRouter clone () {
        XGateRouter xgr = new XGateRouter();
        xgr.setDialno(this.dialno);
        xgr.setIpproto(this.ipproto);
        xgr.setIpdialchat(this.ipdialchat);
        xgr.setIpdischat(this.ipdischat);
        xgr.setIpdialno(this.ipdialno);
        xgr.setIpdialport(this.ipdialport);
        xgr.setIpconto(this.ipconto);
        xgr.setIpxferto(this.ipxferto);
        xgr.setIpbufsz(this.ipbufsz);
        xgr.setOverride(this.override);
        xgr.setNetwork(this.network);
        xgr.setUsername(this.username);
        xgr.setPassword(this.password);
        xgr.setIndex(this.index) ;
        xgr.setName(this.name);
        xgr.setDevicePassword(this.devicePassword);
        xgr.setFirewallSetting(this.firewallSetting);
        xgr.setIpproto(this.ipproto);
        xgr.setRouterType(this.routerType);

        return xgr;

    }

    public int getRouterType() {
        return routerType;
    }

    public void setRouterType(int routerType) {
        this.routerType = routerType;
    }

    public boolean isDialNumberOverride() {
        return dialNumberOverride;
    }

    public void setDialNumberOverride(boolean dialNumberOverride) {
        this.dialNumberOverride = dialNumberOverride;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public XGateRouter getModifiedSettings() {
        return modifiedSettings;
    }

    public void setModifiedSettings(XGateRouter modifiedSettings) {
        this.modifiedSettings = modifiedSettings;
    }

    public int getFirewallSetting() {
        return firewallSetting;
    }

    public void setFirewallSetting(int firewallSetting) {
        this.firewallSetting = firewallSetting;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDialno() {
        return dialno;
    }

    public void setDialno(String dialno) {
        this.dialno = dialno;
    }

    public int getIpbufsz() {
        return ipbufsz;
    }

    public void setIpbufsz(int ipbufsz) {
        this.ipbufsz = ipbufsz;
    }

    public int getIpconto() {
        return ipconto;
    }

    public void setIpconto(int ipconto) {
        this.ipconto = ipconto;
    }

    public String getIpdialchat() {
        return ipdialchat;
    }

    public void setIpdialchat(String ipdialchat) {
        this.ipdialchat = ipdialchat;
    }

    public String getIpdialno() {
        return ipdialno;
    }

    public void setIpdialno(String ipdialno) {
        this.ipdialno = ipdialno;
    }

    public int getIpdialport() {
        return ipdialport;
    }

    public void setIpdialport(int ipdialport) {
        this.ipdialport = ipdialport;
    }

    public String getIpdischat() {
        return ipdischat;
    }

    public void setIpdischat(String ipdischat) {
        this.ipdischat = ipdischat;
    }

    public String getIpproto() {
        return ipproto;
    }

    public void setIpproto(String ipproto) {
        this.ipproto = ipproto;
    }

    public int getIpxferto() {
        return ipxferto;
    }

    public void setIpxferto(int ipxferto) {
        this.ipxferto = ipxferto;
    }

    public boolean isNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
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
     * modifiedSettings is printed through its own toString, so nested settings appear in full
     * inside the braces. Passwords are shown only as '***'.
     */
    @Override
    public String toString() {
        return "XGateRouter{" +
                "ipproto='" + ipproto + '\'' +
                ", dialno='" + dialno + '\'' +
                ", ipdialchat='" + ipdialchat + '\'' +
                ", ipdischat='" + ipdischat + '\'' +
                ", ipdialno='" + ipdialno + '\'' +
                ", ipdialport=" + ipdialport +
                ", ipconto=" + ipconto +
                ", ipxferto=" + ipxferto +
                ", ipbufsz=" + ipbufsz +
                ", override=" + override +
                ", network=" + network +
                ", username='" + username + '\'' +
                ", password=" + (password == null ? null : "'***'") +
                ", index=" + index +
                ", name='" + name + '\'' +
                ", devicePassword=" + (devicePassword == null ? null : "'***'") +
                ", firewallSetting=" + firewallSetting +
                ", modifiedSettings=" + modifiedSettings +
                ", editable=" + editable +
                ", dialNumberOverride=" + dialNumberOverride +
                ", routerType=" + routerType +
                '}';
    }
}
