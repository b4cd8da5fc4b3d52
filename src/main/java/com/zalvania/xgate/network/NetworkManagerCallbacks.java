package com.zalvania.xgate.network;

/**
 * What NetworkManager reports back to the task that drives it (ConnectionActivity.ConnectionTask).
 */
public interface NetworkManagerCallbacks {

    void appendLog(String message);

    void setMailProgress(float progress);

    void setLogin(boolean login);

    void didConnectToNetwork();

    void didDisconnectFromNetwork();

    void errorConnectToNetwork(String error);

    /**
     * @param status NetworkManager.CONNECTED_STATUS, NetworkManager.DISCONNECTED_STATUS or a raw
     *               device state
     */
    void didGetStatusFromNetwork(int status);

    void didFinishSendReceiveMail();

    void didFinishSendReceiveWeather();
}
