package com.zalvania.xgate.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

// This class provides generic services related to connecting to the network,
// tracking status, and dropping the line. It farms out all low-level work
// to another class.
public class NetworkManager {

    private AsyncTask task = null;
    private NetworkManagerCallbacks delegate = null;
    private XGateRouter router = null;

    private ConnectivityManager cm = (ConnectivityManager) 
        XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);

    private MonitorThread monitorThread = null;
    private XwebHeartbeatThread xwebHeartbeatThread = null;
    private IpDialBase dialer = null;
    private SocketCommander commander = null;

    /**
     * These flags choose what didConnect does after a successful connection.
     */
    private boolean sendReceiveMailMode = false;
    private boolean sendReceiveWeatherMode = false;

    private boolean webMode = false;

    /**
     * STATUS_MODE only queries the dialer, while CONNECT_MODE logs on. The network protocol
     * ignores both.
     */
    private static int STATUS_MODE = 1;
    private static int CONNECT_MODE = 2;

    public static final int CONNECTED_STATUS = 1;
    public static final int DISCONNECTED_STATUS = 2;


    // the task doubles as the callback delegate; the router information is
    // loaded from the current configuration.
    public NetworkManager(AsyncTask task) {
        this.task = task;
        // The task must implement NetworkManagerCallbacks or this cast throws ClassCastException.
        // A null task leaves the delegate null, and the first callback then throws.
        this.delegate = (NetworkManagerCallbacks) task;
        router = Config.getCurrentRouter();
        // When modified settings exist they replace the configured router for every later
        // connection made by this manager.
        if (router.getModifiedSettings() != null) {
            router = router.getModifiedSettings();
        }
    }

    // constructor used without a task; the task can be set later
    public NetworkManager(boolean web_mode) {
        // No task is set here. setTask must be called before connecting, because doConnect uses
        // the delegate and the monitor reads the task.
        router = Config.getCurrentRouter();

        webMode = web_mode;
        if (router.getModifiedSettings() != null) {
            router = router.getModifiedSettings();
        }
    }

    public NetworkManager() {
        this(false);
    }

    public XGateRouter getRouter() {
        return router;
    }

    /**
     * @return the webMode
     */
    public boolean isWebMode() {
        return webMode;
    }

    /**
     * @return the sendReceiveMail
     */
    public boolean isSendReceiveMailMode() {
        return sendReceiveMailMode;
    }

     /**
     * @return the sendReceiveWeather
     */
    public boolean isSendReceiveWeatherMode() {
        return sendReceiveWeatherMode;
    }

    /**
     * @param webMode the webMode to set
     */
    public void setWebMode(boolean webMode) {
        this.webMode = webMode;
    }

    public void setTask(AsyncTask task) {
        this.task = task;
        this.delegate = (NetworkManagerCallbacks) task;
    }

    public void checkStatus() {
        // Clearing mail and weather modes makes a successful connection only report status instead
        // of starting a transfer.
        sendReceiveMailMode = false;
        sendReceiveWeatherMode = false;
        doConnect(STATUS_MODE);
        Log.d("@@@", "DONE checkStatus !!!");
    }

    public void connectToNetwork() {
        sendReceiveMailMode = false;
        sendReceiveWeatherMode = false;
        doConnect(CONNECT_MODE);
        Log.d("@@@", "DONE connectToNetwork !!!");
    }

    // mail connection includes sendreceive in it once connected.
    public void sendReceiveMail() {
        sendReceiveMailMode = true;
        doConnect(CONNECT_MODE);
    }

    // weather connection includes the weather request in it once connected.
    public void sendReceiveWeather() {
        Log.d("@@@", "sendReceiveWeather");
        sendReceiveWeatherMode = true;
        doConnect(CONNECT_MODE);
    }

    // don't forget to take care of shutting down the heartbeat thread
    // somewhere else
    public void startXweb() {
        Log.d("@@@", "START XWEB !!!");
        // Mail mode makes didConnect run a send/receive once connected. The heartbeat thread
        // starts only after doConnect returns, and it sends nothing until the commander reports a
        // connection.
        sendReceiveMailMode = true;
        doConnect(CONNECT_MODE);

        xwebHeartbeatThread = new XwebHeartbeatThread();
        xwebHeartbeatThread.start();
        Log.d("@@@", "STARTING HEARTBEAT THREAD");
    }

    // closes the background mail connection and stops the heartbeat thread
    public void endXweb() {
        Log.d("@@@", "END XWEB !!! -->" + xwebHeartbeatThread);
        sendReceiveMailMode = false;
        // The shutdown flag is raised before reconnecting, so it is already set when the dialer
        // logs on again. Mail mode is cleared first so didConnect does not start another transfer.
        if (dialer != null) {
            dialer.shutdownConnection = true;
        }
        doConnect(CONNECT_MODE);
        if (dialer != null) {
            dialer.shutdownConnection = false;
        }

        if (xwebHeartbeatThread != null) {
            xwebHeartbeatThread.setShouldStop(true);
            // Dropping the reference means a later endXweb does not signal this thread again. The
            // thread itself exits within about one second.
            xwebHeartbeatThread = null;
        }
    }

    public void disonnectFromNetwork() {
        Log.d("@@@", "DIALER -->" + dialer);
        if (dialer != null) {
            Log.d("@@@", "DIALER SHOULD DISCONNECT");
            // you can't disconnect because the dialer is no longer connected,
            // let's reconnect to the device, then we can disconnect from there.
            if (!(dialer instanceof IpDialMaxwell) && 
                    dialer.socketChannel == null) {
                Log.d("@@@", "DIALER NO SOCKET, so reconnect first");
                try {
                    dialer.shutdownConnection = true;
                    // Failures here are only printed, and no hang-up notification is sent from
                    // this path.
                    dialer.logon();
                    dialer.shutdownConnection = false;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            }
            else {
                dialer.doDisconnect();
            }
        }
        // we are not using a dialer, let's just take down the connection
        else {
            // only send a disconnect message if we are sure we are going to 
            // disconnect.
            if (router.getIndex() == 0) {
                delegate.appendLog(Util.log("disconnected"));
            }
            this.notificationOfHangUp();
        }
    }

    private void doHandleSendReceiveMail() {
        // Prints the current stack to standard error as a trace and has no effect on the flow.
        Thread.dumpStack();
        delegate.appendLog(Util.log("sending/receiving mail"));
        // Each transfer replaces the previous commander. Status, reset and success calls act on
        // the newest one.
        commander = new SocketCommander(this, router, webMode);
        commander.doHandleSendReceiveMail();
    }

    public void didCompleteSendReceiveMail(boolean success) {
        // In web mode the link stays up and is reported as connected. Otherwise the line is
        // dropped after the transfer.
        if (webMode) {
            this.delegate.didGetStatusFromNetwork(CONNECTED_STATUS);
            monitorThread.interrupt();
        }
        else {
            this.disonnectFromNetwork();
        }
        return;
    }

    private void doHandleSendReceiveWeather() {
        Thread.dumpStack();
        delegate.appendLog(Util.log("starting weather request"));
        commander = new SocketCommander(this, router, webMode);
        commander.doHandleSendReceiveWeather();
    }

    public SocketCommander.ConnectionStatus getConnectionStatus() {
        // Before any transfer there is no commander, so noStatus is reported.
        if (commander == null) {
            return SocketCommander.ConnectionStatus.noStatus;
        }
        return commander.status;
    }

    // asks the commander to reset the server, if there is a commander
    public void resetServer() {
        if (commander != null) commander.resetServer();
    }

    // asks the commander to undo the big mail transfer, if there is a
    // commander
    public void undoBigMailTransfer() {
        if (commander != null) commander.undoBigMailTransfer();
    }

    // resets all outgoing packets
    public void resetOutboundQueue() {
        if (commander != null) commander.resetOutboundQueue();
    }

    public void didCompleteSendReceiveWeather(boolean success) {
        if (webMode) {
            this.delegate.didGetStatusFromNetwork(CONNECTED_STATUS);
            monitorThread.interrupt();
        }
        else {
            this.disonnectFromNetwork();
        }
        // The result is stored after the connection has been handled, and commit writes it before
        // returning.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            XGateApplication.getAppContext());

        if (success) {
            delegate.appendLog(Util.log("Successful weather download"));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("weather_success", true);
            editor.commit();
        }
        else {
            delegate.appendLog(Util.log("Failed weather download"));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("weather_success", false);
            editor.commit();
        }
        delegate.appendLog(Util.log("Done"));
    }

    public void doConnect(int mode) {

        // Each connect stops the previous monitor and starts a new one. It checks cancellation
        // once a second until interrupted or the task is cancelled.
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
        monitorThread = new MonitorThread();
        monitorThread.start();

        delegate.appendLog(Util.log("connecting to the internet"));
        delegate.appendLog(Util.log("connection type is: " + 
            router.getName()));

        delegate.appendLog(Util.log("connection protocol is: " + 
            router.getIpproto()));

        Log.d("@@@", "CONNECT TO ROUTER -->" + router);

        // network based connections
        if (router.getIpproto().equals("network")) {
            Log.d("@@@", "SERVER -->" + Config.getServerIp());
            if (this.networkReachable(true)) {
                didConnect();
            }
            else {
                errorConnect();
            }
        // dialer based connections
        } else {
            Log.d("@@@", "ZZZ ROUTER -->" + router);
            if (router.getIpdialno() == null) {
                delegate.errorConnectToNetwork("nil wifiIP in configuration: " + 
                    router.getName());
            } else {
                // With false the check sends no callbacks, so an unreachable network here ends
                // doConnect without telling the delegate.
                if (this.networkReachable(false)) {
                    Log.d("@@@", "mode -->" + mode);
                        delegate.appendLog(Util.log("logging on to the device"));
                        // load the correct dialer
                        if (dialer == null) {
                            if (router.getIpproto().equals("at")) {
                                dialer = new IpDialHayes(this, router);
                            }
                            else if (router.getIpproto().equals("wxa")) {
                                dialer = new IpDialWxa(this, router);
                            }
                            else if (router.getIpproto().equals("maxwell")) {
                                dialer = new IpDialMaxwell(this, router);
                            }
                            else if (router.getIpproto().equals("ccp")) {
                                dialer = IpDialCCP.getIpDialCCPSingleton(this, router);
                            }
                        }

                        if (mode == STATUS_MODE) {
                            try {
                                dialer.getStatus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (mode == CONNECT_MODE) {
                            try {
                                dialer.logon();
                                Log.d("@@@", "DONE dialer.logon !!!");
                                // we might have to logoff the device
                                if (router.getIpproto().equals("ccp")) {
                                    ((IpDialCCP) dialer).disconnect();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        Log.d("@@@", "DONE doConnect !!!");
    }

    private boolean networkReachable(boolean direct_connect) {
        boolean ret = false;
        // getActiveNetworkInfo returns null when there is no active network, so it is tested
        // before isConnected.
        if (cm.getActiveNetworkInfo() != null && 
                cm.getActiveNetworkInfo().isConnected()) {
            if (direct_connect) {
                this.delegate.didConnectToNetwork();
            }
            ret = true;
        }
        else {
            if (direct_connect) { 
                this.delegate.errorConnectToNetwork(
                    Util.log("could not connect to network"));
                this.delegate.setLogin(false);
            }
        }
        return ret;
    }

    // Now the low level class using this class can send delegate methods.
    public synchronized void setMailProgress(float progress) {
        this.delegate.setMailProgress(progress);
    }

    public synchronized void appendLog(String message) {
        this.delegate.appendLog(Util.log(message));
        Log.d("@@@", "COMMANDER CONSOLE -->" + message);
    }

    public synchronized void notificationOfHangUp() {
        this.delegate.didDisconnectFromNetwork();
    }

    public synchronized void notificationOfCompletedTransfer() {
        this.delegate.setLogin(false);
    }

    public synchronized void notificationOfLogoff() {
        this.delegate.setLogin(true);
    }

    public synchronized void setStatus(final int connectionState, 
            final int deviceState) {
        Log.d("@@@", "COMMANDER connectionState=" + connectionState + 
            " deviceState=" + deviceState);
        // Device states are translated to this class's codes. Raw 2 becomes CONNECTED_STATUS (1)
        // and raw 0 becomes DISCONNECTED_STATUS (2). Any other value, such as 3, is passed on
        // unchanged, and a raw 1 then reads as CONNECTED_STATUS.
        if (connectionState == 2) {
            this.delegate.didGetStatusFromNetwork(CONNECTED_STATUS);
        }
        else if (connectionState == 0) {
            this.delegate.didGetStatusFromNetwork(DISCONNECTED_STATUS);
        }
        else {
            this.delegate.didGetStatusFromNetwork(connectionState);
        }
        // Once a status has been delivered, the monitor is stopped: the interrupt breaks its sleep
        // and ends its run loop.
        monitorThread.interrupt();
    }

    public synchronized void errorConnect() {
        Log.d("@@@", "DO errorConnect");
        Thread.dumpStack();
        this.delegate.errorConnectToNetwork(
            Util.log("could not connect to network"));
        this.delegate.setLogin(false);
    }

    public synchronized void didConnect() {
        Log.d("@@@", "IN DID CONNECT");
        if (sendReceiveMailMode) {
            // The monitor is interrupted only after this call returns, so cancellation still
            // reaches the dialer and commander until then. Mail mode is checked first, so it wins
            // when both flags are set.
            doHandleSendReceiveMail();
            monitorThread.interrupt();
            delegate.didFinishSendReceiveMail();
        }
        else if (sendReceiveWeatherMode) {
            doHandleSendReceiveWeather();
            monitorThread.interrupt();
            delegate.didFinishSendReceiveWeather();
        }
        else {
            monitorThread.interrupt();
            delegate.didConnectToNetwork();
        }
    }

    /**
     * Throws if no task has been set.
     */
    public synchronized boolean isCancelled() {
        return task.isCancelled();
    }

    public boolean getConnectionSuccess() {
        if (commander != null) {
            return commander.getConnectionSuccess();
        }
        return false;
    }

    public void setConnectionSuccess(boolean val) {
        if (commander != null) {
            commander.setConnectionSuccess(val);
        }
    }

    private class MonitorThread extends Thread {

        public void run() {
            try {
                boolean cancelled = false;
                // On cancellation the dialer and commander are both cancelled before the loop
                // exits.
                while (!cancelled) {

                    // pause for 1 second
                    Thread.sleep(1000);

                    // The task field is read again on every pass, so a later setTask changes which
                    // task's cancellation is watched.
                    cancelled = task.isCancelled();
                    if (cancelled) {
                        Log.d("@@@", "TASK CANCELED!!!");
                        if (dialer != null) {
                            dialer.cancel();
                        }
                        if (commander != null) {
                            commander.cancel();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class XwebHeartbeatThread extends Thread {

        private volatile boolean shouldStop = false;
        /**
         * Zero means no heartbeat has been sent yet, so the first one goes out after the first
         * one-second sleep. Example: sent at 1 s, the next is due at about 31 s.
         */
        private long last_heartbeat = 0;

        /**
         * @return the shouldStop
         */
        public boolean isShouldStop() {
            return shouldStop;
        }

        /**
         * @param shouldStop the shouldStop to set
         */
        public void setShouldStop(boolean shouldStop) {
            this.shouldStop = shouldStop;
        }

        public void run() {
            try {
                // create the repetitive hearbeat send
                while (true) {

                    // pause for 1 second
                    Thread.sleep(1000);

                    // if we should stop or the task has been cancelled, then
                    // stop the thread.
                    if (shouldStop || task.isCancelled()) {
                        break;
                    }

                    // give the heartbeat 30 seconds to send before the next
                    // attempt.
                    if (last_heartbeat == 0 || (System.currentTimeMillis() -
                            last_heartbeat >= 30000)) {
                        Log.d("@@@", "XwebHeartbeatThread SHOULD DO HEARTBEAT");
                        // The time is stored before sending, so a heartbeat that fails or hangs
                        // still waits the full 30 seconds before the next try.
                        last_heartbeat = System.currentTimeMillis();
                        // since the thread can be stopped at interesting
                        // times we need to put the heartbeat inside of a
                        // try-catch block.
                        try {
                            if (commander != null && commander.isConnected()) {
                                commander.heartbeat();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d("@@@", "XwebHeartbeatThread FINISHED!!!");

                // now go ahead and shutdown the connection. Since the thread
                // can be stopped at interesting times we need to put the
                // goodbye inside of a try-catch block.
                try {
                    // goodBye is sent only when the loop ends through shouldStop or cancellation.
                    // An InterruptedException skips past it.
                    if (commander != null && commander.isConnected()) {
                        commander.goodBye();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
