package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.network.maxwell.sdk.Configuration;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellException;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import com.zalvania.xgate.network.maxwell.sdk.Sdk_PortType;
import com.zalvania.xgate.util.Config;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class IpDialMaxwell extends IpDialBase {

    /**
     * Coarse device state mapped from the SOAP status code; only connecting keeps logon's polling
     * loop running.
     */
    private enum MaxwellStatus {
        unknown, connecting, disconnected, connected
    }
    public static final String SOAP_URL = "/sdk/sdk.php";

    /**
     * Set true only by logon after a connected status and cleared at the start of logon and
     * getStatus; HangUp reads it to choose between closing the socket resources and just reporting
     * the hang-up.
     */
    boolean isConnected = false;
    /**
     * Passed to commander.setStatus: 2 after a connected status, 0 when not connected, -1 after
     * HangUp.
     */
    int connectionState;

    public IpDialMaxwell(NetworkManager commander, XGateRouter ipdialParams) {
        super(commander, ipdialParams);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void logon() throws IOException, SAXException, ParserConfigurationException {
        Thread.dumpStack();
        int statusCode;

        // Resetting these flags keeps a previous session's state out of this logon; routerStatus
        // hangs up on cancellation only while isDisconnecting is false.
        isConnected = false;

        getConnectionStatus = false;
        isDisconnecting = false;

        try {
            String ip = router.getIpdialno();

            // a shutdown takes the connection down and reports the hang-up
            if (shutdownConnection) {
                statusCode = bringUpDownConnection(false);
                if (showDiagnostics) commander.appendLog(String.format("response code: %d", statusCode));
                commander.appendLog("disconnected");
                commander.notificationOfHangUp();
                return;
            }

            // the firewall is set once after each settings change
            if (!XGateApplication.firewallIsSet) {
                // If setFirewall throws, the flag stays false so the next logon tries again, and
                // the exception reaches the catch below as a connect error.
                setFirewall();
                XGateApplication.firewallIsSet = true;
            }

            // bring the connection up and show the user the status
            statusCode = bringUpDownConnection(true);
            if (showDiagnostics) commander.appendLog(String.format("response code: %d", statusCode));

            // lastStatus makes the loop log a status only when it changes, or on every poll with
            // diagnostics on, so a long dial logs "connecting" once.
            MaxwellStatus status = null;
            MaxwellStatus lastStatus = null;

            // Polls with no delay and ends on connected or disconnected, including the
            // disconnected that routerStatus returns after hanging up on cancellation; an
            // IOException from a poll leaves through the catch.
            do {
                status = routerStatus();
                if (showDiagnostics || lastStatus != status) {
                    commander.appendLog(String.format("status: %s", status));
                    lastStatus = status;
                }
            } while (status == MaxwellStatus.connecting);

            // and then report that we're online or not
            if (status == MaxwellStatus.connected) {
                commander.appendLog(String.format("connected to %s", ip));
                connectionState = 2;
                isConnected = true;
            } else {
                commander.appendLog( "Failed to connect to network");
                commander.appendLog("Done");
                connectionState = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            commander.errorConnect();
            return;
        }

        // If the sleep is interrupted, spawnProcess is skipped and no status is reported.
        if (connectionState == 2) {
            try {
                Thread.sleep(1000);
                spawnProcess();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            commander.setStatus(connectionState, deviceState);
        }
    }

    /**
     * Builds the firewall request from the router's setting and sends it with
     * MaxwellSoapClient.setFirewall. FIREWALL_DEFAULT enables the firewall with inspection and a
     * fixed port list; FIREWALL_BLOCKALL sends enabled=false with inspection and exceptions for
     * the account's server and port plus three fixed ports. FIREWALL_NA skips the call, and any
     * other value sends the initial enabled=true, inspection=false and null exceptions.
     */
    private void setFirewall() throws IOException, MaxwellException {
        // On cancellation nothing is sent, but logon still marks the firewall as set afterwards.
        if (commander.isCancelled()) {
            Log.d("@@@", "canceling in setFilters");
            commander.notificationOfHangUp();
            return;
        }

        int intfirewallSetting = this.router.getFirewallSetting();
        Log.d("@@@@@@", "firewallSetting=" + intfirewallSetting);

        String firewallExceptions= null;
        boolean firewallEnabled = true;
        boolean inspectionRule = false;


        if (intfirewallSetting == FIREWALL_DEFAULT) {
            firewallEnabled = true;
            inspectionRule = true;
            // Entries are separated by semicolons, each with three dash-separated fields, as in
            // all-80-all.
            firewallExceptions=
                "all-20-all;all-21-all;all-25-all;all-53-all;all-80-all;all-110-all;all-143-all;all-443-all;all-465-all;all-993-all;all-995-all;all-3000-all;all-7000-all";

        } else if (intfirewallSetting == FIREWALL_BLOCKALL) {

            inspectionRule = true;
            firewallEnabled = false;

            // only allow traffic to the account's server and port
            UserAccount userAccount = new UserAccount();
            int i= userAccount.getServerIndex();

            // The account's server index selects the host; with port 443 the first entry becomes
            // <server_ip>-443-all.
            String serverip =   Config.CONFIG_HOSTS.get(i).getServer_ip();

            Log.d("@@@@@@", "userAccount=" + userAccount);
            firewallExceptions=
            serverip+"-"+userAccount.getPort()+"-all;all-3119-all;all-3120-all;all-3121-all";



            Log.d("@@@@@@", "firewallException->"+firewallExceptions);


        }

        if (intfirewallSetting != FIREWALL_NA) {
            String ip = this.router.getIpdialno();
            String baseurl = "http://" + ip + SOAP_URL;
            // The result is read at indexes 0 to 2 as overall, firewall-setting and exceptions
            // error codes, as the log labels show.
            int[] firewallResults = new MaxwellSoapClient(baseurl).
            setFirewall(this.router.getUsername(),
                    (this.router.getDevicePassword() == null) ? this.router.getPassword() : this.router.getDevicePassword(),
                    firewallEnabled, inspectionRule, firewallExceptions);
            Log.d("@@@@@@", "setting error=" + firewallResults[0]);
            Log.d("@@@@@@", "firewall setting error=" + firewallResults[1]);
            Log.d("@@@@@@", "firewall exceptions error=" + firewallResults[2]);
        } else {
            Log.d("@@@@@@", "skipping firewall");
        }
    }

    @Override
    protected void spawnProcess() {
        super.spawnProcess();
    }

    /**
     * Makes one status query with getConnectionStatus set, reports state 2 or 0 and then closes
     * the socket resources. If the query throws, it reports errorConnect and returns without
     * calling disconnect.
     */
    @Override
    public void getStatus() throws IOException, SAXException, ParserConfigurationException {
        MaxwellStatus status=null;

        Log.d("@@@@@@@@@@@@", "@@@@@@@@@@@ IN getStatus");
        isConnected = false;
        String ip = router.getIpdialno();

        if (showDiagnostics) commander.appendLog(String.format("getting status for Maxwell type device at %s", ip));

        getConnectionStatus = true;
        isDisconnecting = false;

        try {
            // When cancelled, routerStatus hangs up and returns disconnected, which is reported
            // here as state 0.
            status = routerStatus();
            // and then report that we're online or not
            if (status == MaxwellStatus.connected) {
                commander.appendLog(String.format("connected to %s", ip));
                connectionState = 2;
            } else {
                connectionState = 0;
            }

        } catch (Exception e) {
            commander.errorConnect();
            return;
        }

        commander.setStatus(connectionState, deviceState);
        disconnect();

    }

    @Override
    public void HangUp() throws IOException {
        // Setting this first stops routerStatus from starting another HangUp on cancellation.
        isDisconnecting = true;
        if (showDiagnostics) commander.appendLog(String.format("hanging up now"));
        try {
            int statusCode = bringUpDownConnection(false);
            if (showDiagnostics) {
                commander.appendLog(String.format("response code: %d", statusCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("@@@@", "isConnected -->" + isConnected + "<--");
        // When connected, the socket resources are closed instead of sending notificationOfHangUp;
        // isConnected itself is not cleared here.
        if (isConnected) {
            disconnect();
        } else {
            commander.notificationOfHangUp();
        }
        Log.d("@@@", "DONE HANGUP !!!");
        connectionState = -1;
        commander.setStatus(connectionState, deviceState);
    }



    @Override
    public void doDisconnect() {
        try {
            Log.d("@@@", "###### DO HANGUP MAXWELL");
            HangUp();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the inherited channel and selector if present and nulls both, so a second call does
     * nothing. If the channel's close throws, the selector stays open and neither field is
     * cleared.
     */
    public void disconnect() throws IOException {
        Thread.dumpStack();
        if (socketChannel != null) {
            socketChannel.close();
        }

        if (selector != null) {
            selector.close();
        }

        socketChannel = null;
        selector = null;
    }

    /**
     * Points the shared Configuration at the device URL and asks Sdk_PortType for its version; a
     * non-null version maps to connected and null to disconnected, and any exception is rethrown
     * as IOException.
     */
    private MaxwellStatus routerAvailableStatus() throws IOException {
        try {
            MaxwellStatus status = MaxwellStatus.unknown;

            String ip = router.getIpdialno();
            String soapUrl = "http://" + ip + SOAP_URL;

            Configuration.setConfiguration(soapUrl);
            Log.d("@@@", "SOAP URL-->" + Configuration.getWsUrl());

            Sdk_PortType service = new Sdk_PortType();
            Log.d("@@@", "BEFORE SOAP");
            String soapStatus = service.getVersion();
            Log.d("@@@", "SOAP RESPONSE STATUS-->" + soapStatus);

            // the device is reachable if it reports a version
            if (soapStatus!=null) {
                status = MaxwellStatus.connected;
            } else if (status != MaxwellStatus.connecting) {
                status = MaxwellStatus.disconnected;
            }

            return status;

        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Maps one SOAP status code onto MaxwellStatus: connected for MAXWELL_CONNECTION_CONNECTED;
     * connecting for dialing, negotiating, authenticated and terminating; disconnected for every
     * other code. A terminating device therefore keeps logon polling until its status changes.
     * Every exception, MaxwellException included, reaches callers wrapped in IOException.
     */
    private MaxwellStatus routerStatus() throws IOException {
        // status 4 is connected, 1, 2, 3 and 5 are still connecting
        try {

            // Cancellation short-circuits the query unless a hang-up is already under way.
            if (commander.isCancelled() && !isDisconnecting) {
                HangUp();
                return MaxwellStatus.disconnected;
            }

            MaxwellStatus status = MaxwellStatus.unknown;

            String ip = router.getIpdialno();
            String baseurl = "http://" + ip + SOAP_URL;
            int statusCode = new MaxwellSoapClient(baseurl).getStatus(router.getUsername(),
                    (router.getDevicePassword() == null) ? router.getPassword() : router.getDevicePassword());
            Log.d("@@@", "SOAP RESPONSE STATUS-->" + statusCode);

            // check the current status to see if it's finished
            if (statusCode == Sdk_PortType.MAXWELL_CONNECTION_CONNECTED) {
                status = MaxwellStatus.connected;
            } else if (statusCode == Sdk_PortType.MAXWELL_CONNECTION_DIALING) {
                status = MaxwellStatus.connecting;
            }else if (statusCode == Sdk_PortType.MAXWELL_CONNECTION_NEGOTIATING) {
                status = MaxwellStatus.connecting;
            }else if (statusCode == Sdk_PortType.MAXWELL_CONNECTION_AUTHENTICATED) {
                status = MaxwellStatus.connecting;
            } else if (statusCode == Sdk_PortType.MAXWELL_CONNECTION_TERMINATING) {
                status = MaxwellStatus.connecting;
            }else {
                status = MaxwellStatus.disconnected;
            }

            return status;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Returns the status code of toggleInternetConnection. A MaxwellException from setPhone is
     * only printed and the toggle still runs; any other exception propagates to the caller.
     */
    private int bringUpDownConnection(boolean on)  throws Exception {
        // when bringing the connection up, set the override dial number first
        String ip = router.getIpdialno();
        String baseurl = "http://" + ip + SOAP_URL;
        MaxwellSoapClient maxSOAPInstance = new MaxwellSoapClient(baseurl);
        if (on && router.isDialNumberOverride()) {
            Log.d("@@@@@@", "SHOULD OVERRIDE PHONE");
            try {
                maxSOAPInstance.setPhone(router.getUsername(),
                       (router.getDevicePassword()==null) ?  router.getPassword() : router.getDevicePassword(),
                        router.getDialno());
            } catch (MaxwellException e ) {
                e.printStackTrace();
            }
        }

        return maxSOAPInstance.toggleInternetConnection(router.getUsername(),
                (router.getDevicePassword() == null) ? router.getPassword() : router.getDevicePassword(), on);
    }
}
