/*
 * Talks to a Hayes-style device over the inherited socket channel with text AT commands, logging
 * in with at+login and then running a chain of follow-up commands. Each step sets state_index,
 * registers the channel for reads, writes a CRLF-terminated command and calls
 * handleServerResponse. That method reads until a reply contains ERROR. or OK and then dispatches
 * on state_index to send the next command, so the sequence runs as nested calls rather than a
 * loop. After login a normal logon sends at+sum; on a checksum mismatch it sets the firewall,
 * reads at+sum again and saves it before dialing, and on a match it goes to the optional
 * dial-number override and then dials. Status queries and shutdown branch off after login into
 * at+status or the hang-up chat.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Set;

public class IpDialWxa extends IpDialHayes {
    public IpDialWxa(NetworkManager commander, XGateRouter ipdialParams) {
        super(commander, ipdialParams);
    }

    @Override
    protected void doAfterLogon() throws IOException {
        authenticateWithDevice();
    }

    /**
     * Uses the device password, or a fixed default when none is set, and sets state authenticated
     * so the OK reply is routed to shutdown, status query or checksum check. The diagnostic log
     * hides the password.
     */
    private void authenticateWithDevice() throws IOException {
        String clibasepassword = router.getDevicePassword() != null ? router.getDevicePassword() : "webxaccess";

        state_index = authenticated;

        String command = "at+login=" + clibasepassword + "\r\n";
        if (showDiagnostics) commander.appendLog(String.format("sent at+login=DEVICE PASSWORD"));

        // The channel must be registered for reads before the write so the selector in
        // handleServerResponse wakes on the reply.
        socketChannel.register(selector, SelectionKey.OP_READ);
        socketChannel.write(enc.encode(CharBuffer.wrap(command)));
        handleServerResponse();
    }

    /**
     * Values of state_index for each step; the switch in handleServerResponse picks the next
     * command from them.
     */
    private static final int authenticated = 101;
    private static final int get_checksum = 102;
    private static final int save_checksum = 103;
    private static final int set_firewall = 104;
    private static final int check_dialnumber = 105;
    private static final int get_status = 106;
    private static final int is_connecting = 107;
    private static final int is_disconnecting = 108;

    /**
     * Text received in the current exchange before or with its OK. It is reset at the start of
     * each handleServerResponse, and verifyChecksum and saveChecksum read it as the device
     * checksum.
     */
    private String lastResponse = null;
    private String md5SumFromServer = null;

    /**
     * Blocks on the selector for up to connect_timeout, reads at most 2048 bytes per wakeup,
     * decodes them as ISO-8859-1 and joins the chunks until the reply contains ERROR. or OK, then
     * acts on it and returns. Cancellation, a timeout or end of stream all end the exchange
     * through HangUp.
     */
    private void handleServerResponse() throws IOException {
        Charset charset = Charset.forName("ISO-8859-1");
        CharsetDecoder decoder = charset.newDecoder();

        String incomingResponse = null;
        lastResponse = null;
        boolean isPending = false;

        // While a hang-up is in progress the loop keeps reading after cancellation; otherwise
        // cancellation ends it.
        while (!commander.isCancelled() || isDisconnecting) {
            Log.d("@@@", "1 BEFORE SELECT");
            selector.select(connect_timeout);
            Log.d("@@@", "1 AFTER SELECT cancelled -->"+commander.isCancelled());
            if (commander.isCancelled() && !isDisconnecting) {
                HangUp();
                return;
            }

            Set<SelectionKey> readyKeys = selector.selectedKeys();
            Iterator<SelectionKey> iter = readyKeys.iterator();
            // The cancellation check has passed, so an empty key set is a timeout.
            if (!iter.hasNext()) {
                commander.appendLog("connection timed out");
                HangUp();
                return;
            }
            SelectionKey key = iter.next();
            // The key must be removed from the selected set, or the next select would report it
            // again without fresh data.
            iter.remove();
            CharBuffer result = null;

            try {
                if (key.isValid() && key.isReadable()) {
                    final ByteBuffer buf = ByteBuffer.allocateDirect(2048);
                    // -1 means the device closed the stream; HangUp is skipped when already
                    // disconnecting.
                    if (socketChannel.read(buf) == -1) {
                        socketChannel.close();
                        commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?", state_index));
                        Log.d("@@@", "at read timeout!");
                        if (!isDisconnecting) HangUp();
                        return;
                    }

                    buf.flip();
                    result = decoder.decode(buf);
                }
            } catch (Exception ex) {
                key.cancel();
            }

            if (result != null) {
                String line = Util.removeFormattingCharacters(result.toString().replace("\\s+$", ""));
                Log.d("@@@", "ZZ response -->" + incomingResponse + "<--");
                Log.d("@@@", "ZZ line -->" + line + "<--");
                // After a read without OK or ERROR., the next chunk is appended, so a reply split
                // as "abc" and "OK" is matched as "abcOK".
                if (isPending)
                    incomingResponse = incomingResponse + line;
                else
                    incomingResponse = line;

                if (showDiagnostics)
                    commander.appendLog(String.format("got a response of -->%s<--", line));
                Log.d("@@@", "2 incoming response is -->" + line + "<--");

                // ERROR. is checked before OK, so a reply with both counts as an error. "Session
                // in progress" is treated as already connected; other errors hang up if connected,
                // or else report state 6 and the hang-up.
                if (incomingResponse.contains("ERROR.")) {
                    Log.d("@@@", "MATCH ERROR");
                    if (incomingResponse.contains("Session in progress")) {
                        commander.appendLog(String.format("The phone already is active."));
                        connectionState = 2;
                        isConnected = true;
                        spawnProcess();
                    } else {
                        commander.appendLog("Recieved an error from the device");
                        if (isConnected) {
                            HangUp();
                        } else {
                            connectionState = 6;
                            sendStatusToCommander();
                            commander.notificationOfHangUp();
                        }
                    }
                    return;
                } else if (incomingResponse.contains("OK")) {
                    Log.d("@@@", "MATCH OK");
                    Log.d("@@@", "state_index -->" + state_index + "<--");
                    Log.d("@@@", "lastResponse -->" + lastResponse + "<--");
                    Log.d("@@@", "state_index == get_checksum -->" + (state_index == get_checksum) + "<--");

                    // When the checksum comes in the same read as OK, lastResponse is still null,
                    // and the last two characters are cut: "abc123OK" gives "abc123".
                    if ((state_index == get_checksum || state_index == save_checksum) && lastResponse == null) {
                        Log.d("@@@", "GOT CHECKSUM AND OK ON ONE LINE -->"+ incomingResponse + "<--");
                        lastResponse = incomingResponse;
                        lastResponse = lastResponse.substring(0, lastResponse.length() - 2);
                        md5SumFromServer = lastResponse;
                        Log.d("@@@", "NEW CHECKSUM -->"+ md5SumFromServer + "<--");
                    }


                    // Drops a trailing OK, so "connectedOK" yields "connected" for the status
                    // step.
                    String msgDetails = incomingResponse.replaceAll("OK$", "");


                    switch (state_index) {
                        case authenticated:
                            if (shutdownConnection) {
                                commander.appendLog(String.format("attempting to shut down the phone; this can take up to a minute or more."));
                                doChat(IpDialBase.DialChatDirection.IPDIAL_HANGUP);
                            } else if (getConnectionStatus) {
                                getConnectionStatus();
                            } else {
                                getChecksumAndSave(false);
                            }
                            break;
                        case get_checksum:
                            // True means the stored checksum is missing or differs, so the
                            // firewall is set and a fresh checksum saved; on a match the firewall
                            // step is skipped.
                            if (verifyChecksum()) {
                                setFirewall();
                            } else {
                                checkDialNumber();
                            }
                            break;
                        case save_checksum:
                            saveChecksum();
                            break;
                        case set_firewall:
                            getChecksumAndSave(true);
                            break;
                        case check_dialnumber:
                            doChat(IpDialBase.DialChatDirection.IPDIAL_DIAL);
                            break;
                        case get_status:
                            // Only an exact case-insensitive match changes connectionState; other
                            // text keeps the old value, but deviceState is still set to 1.
                            if (msgDetails.toLowerCase().equals("disconnected")) {
                                connectionState = 0;
                            } else if (msgDetails.toLowerCase().equals("connected")) {
                                connectionState = 2;
                            }
                            Log.d("@@@", "GET STATUS -->"+ msgDetails + "<--");
                            deviceState = 1;
                            sendStatusToCommander();
                            break;
                        case is_connecting:
                            commander.appendLog(String.format("connected to the device"));
                            isConnected = true;

                            // During a status query the connection is kept alive with a heartbeat
                            // instead of starting the process.
                            if (getConnectionStatus) {
                                sendHeartbeat();
                            } else {
                                spawnProcess();
                            }
                             break;
                        case is_disconnecting:
                            commander.appendLog(String.format("disconnecting from the device, this may take up to a minute to complete."));
                            commander.notificationOfHangUp();
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // no OK yet: keep the partial response and append the next read to it
                lastResponse = incomingResponse;
                // With a split reply such as "abc123" and then "OK", lastResponse is already
                // "abc123" when OK arrives, so the trimming above is skipped and verifyChecksum
                // compares "abc123".
                if (state_index == get_checksum) {
                    md5SumFromServer = lastResponse;
                }
                isPending = true;
            }
        }
        // Reached when the loop stops because the session was cancelled outside a hang-up.
        HangUp();
    }

    @Override
    protected void doPostConnectGetStatus() throws IOException {
        authenticateWithDevice();
    }

    /**
     * Sends at+status; the get_status case in handleServerResponse parses the reply and reports
     * it.
     */
    private void getConnectionStatus() throws IOException {
        state_index = get_status;
        String command = "at+status"+"\r\n";

        if (showDiagnostics) commander.appendLog(String.format("getting connection status, command is at+status"));

        socketChannel.register(selector, SelectionKey.OP_READ);
        socketChannel.write(enc.encode(CharBuffer.wrap(command)));

        handleServerResponse();

    }


    /**
     * With the override set, it sends at+dp=<number>,,, and dials after its OK; with number
     * 5551234 the command is "at+dp=5551234,,,\r\n". Without the override it dials at once.
     */
    private void checkDialNumber() throws IOException {
        if (router.isDialNumberOverride()) {
            state_index = check_dialnumber;

            String command = "at+dp="+router.getDialno()+",,,\r\n";

            if (showDiagnostics) commander.appendLog(String.format("sent dial override command at+dp=%s,,,",router.getDialno()));

            socketChannel.register(selector, SelectionKey.OP_READ);
            socketChannel.write(enc.encode(CharBuffer.wrap(command)));

            handleServerResponse();
        }
        else {
            doChat(IpDialBase.DialChatDirection.IPDIAL_DIAL);
        }

    }

    /**
     * FIREWALL_DEFAULT and FIREWALL_ALLOWALL send enable three times and FIREWALL_BLOCKALL sends
     * disable three times; any other setting sends nothing and dials. The set_firewall reply then
     * triggers a second at+sum whose result is saved.
     */
    private void setFirewall() throws IOException {
        // On cancellation the hang-up is reported and no command is sent.
        if (commander.isCancelled()) {
            Log.d("@@@", "canceling in setFilters");
            commander.notificationOfHangUp();
            return;
        }

        state_index = set_firewall;
        int intfirewallSetting = router.getFirewallSetting();
        String command = null;

        if (intfirewallSetting == FIREWALL_DEFAULT) {
            command = "at+firewall=enable,enable,enable"+"\r\n";

        } else if (intfirewallSetting == FIREWALL_BLOCKALL) {
            command = "at+firewall=disable,disable,disable"+"\r\n";
        } else if (intfirewallSetting == FIREWALL_ALLOWALL) {
            command = "at+firewall=enable,enable,enable"+"\r\n";
        }

        if (command != null) {
            if (showDiagnostics) commander.appendLog(String.format("setting the firewall, command is at+firewall=%s", intfirewallSetting));
            socketChannel.register(selector, SelectionKey.OP_READ);
            socketChannel.write(enc.encode(CharBuffer.wrap(command)));

            handleServerResponse();
        } else {
            Log.d("@@@", "don't touch firewall");
            doChat(IpDialBase.DialChatDirection.IPDIAL_DIAL);
        }
    }

    /**
     * Returns true when the checksum does not match, meaning the stored value is null or differs
     * from lastResponse, and false when it matches.
     */
    private boolean verifyChecksum() {
        if (showDiagnostics) commander.appendLog(String.format("verifying checksum"));
        UserAccount userAccount = new UserAccount();
        String locMd5 = userAccount.getMd5checksum();
        if (locMd5 == null || !locMd5.equals(lastResponse)) {
            if (showDiagnostics) commander.appendLog(String.format("checksum does not match"));
            return true;
        }
        if (showDiagnostics) commander.appendLog(String.format("checksum does match"));
        return false;
    }

    /**
     * save=true selects save_checksum, so the OK reply stores the checksum; false selects
     * get_checksum, so the reply is compared by verifyChecksum.
     */
    private void getChecksumAndSave(boolean save) throws IOException {
        state_index = save ? save_checksum : get_checksum;
        String command = "at+sum"+"\r\n";

        if (showDiagnostics) commander.appendLog(String.format("getting checksum, command is at+sum"));

        socketChannel.register(selector, SelectionKey.OP_READ);
        socketChannel.write(enc.encode(CharBuffer.wrap(command)));

        handleServerResponse();
    }

    /**
     * Persists the checksum through UserAccount.save and then starts the dial chat.
     */
    private void saveChecksum() throws IOException {
        if (showDiagnostics) commander.appendLog(String.format("saving new checksum"));
        UserAccount userAccount = new UserAccount();
        // Stores the checksum received in this exchange, before or with its OK. On the next login,
        // verifyChecksum() compares against it.
        userAccount.setMd5checksum(lastResponse);
        userAccount.save();
        doChat(IpDialBase.DialChatDirection.IPDIAL_DIAL);
    }
}
