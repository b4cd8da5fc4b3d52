/*
 * Holds one Maxwell box status as plain fields with getters and setters. getAllStatus fills it
 * from a status reply and sets wifiStatus to true on every reply it reads, so a fresh instance
 * shows wifi off.
 */
package com.zalvania.xgate.network.maxwell.sdk;

/**
 * Everything the status bar shows about a Maxwell box. A new instance holds the defaults of an idle,
 * unregistered box with no signal; strings are never null.
 */
public class MaxwellStatus {

    /**
     * Parsed from the signal strength entry; stays 0 when a reply lacks it.
     */
    private int signalStrength = 0;
    private String registration = "";
    private boolean wifiStatus = false;
    private String callStatus = "idle";
    private String callType = "None";
    /**
     * The internet link code the box reports; stays 0 until a reply carries the internet status
     * entry.
     */
    private int internetConnectionStatus = 0;

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public boolean isWifiStatus() {
        return wifiStatus;
    }

    public void setWifiStatus(boolean wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public int getInternetConnectionStatus() {
        return internetConnectionStatus;
    }

    public void setInternetConnectionStatus(int internetConnectionStatus) {
        this.internetConnectionStatus = internetConnectionStatus;
    }
}
