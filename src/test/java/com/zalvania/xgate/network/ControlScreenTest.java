/*
 * Drives the connection screen in control mode against routers from the INI, each talking to a
 * device object on its own loopback address that records the commands or SOAP calls it gets. Every
 * press clicks the status button and waits for the task it starts. The first press on a screen
 * reports the current state and later presses toggle the link, so each test reads as a sequence of
 * presses. Assertions compare the status text with the devices' recorded lists, often only the
 * slice recorded since a saved index, to pin down which commands one press sent. last and count
 * are list helpers that DeviceFailureTest also uses.
 */
package com.zalvania.xgate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.ConnectionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.devices.AtModem;
import standin.devices.CcpBox;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import standin.devices.MaxwellBox;
import standin.devices.WxaBox;

/** The control screen (MODE 1): status, connect, disconnect and connect again on each router. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest extends NetTestBase {

    @Test
    public void networkConnectionIsUpAndGoesDownAndUp() {
        use(router("Network Connection"));
        open(ConnectionActivity.CONTROL_MODE);
        // Before any press the button shows the prompt, not UP or DOWN.
        assertEquals(UNKNOWN, status());

        press();
        assertEquals(UP, status());
        assertEquals(R.drawable.greendot, icon(R.id.status_icon));

        // On this router the second press disconnects, and its log says so.
        assertTrue(press().contains("disconnected"));
        assertEquals(DOWN, status());
        assertEquals(R.drawable.reddot, icon(R.id.status_icon));

        press();
        assertEquals(UP, status());
    }

    /** Slip 8: the second token of the dial chat (the dial itself) goes out. */
    @Test
    public void atModemDialsHangsUpAndDialsAgain() throws Exception {
        AtModem modem = new AtModem("127.0.0.2", 2101);
        modem.start();
        try {
            use(router("AT Modem"));
            open(ConnectionActivity.CONTROL_MODE);
            // This status press sends the modem no commands: after the next press the list holds
            // only the dial chat.
            assertTrue(press().contains("connected to 127.0.0.2"));
            assertEquals(DOWN, status());

            press();
            // The dial chat is ATZ followed by ATDT and the router's number, 123.
            assertEquals(Arrays.asList("ATZ", "ATDT123"), modem.getCommands());
            assertTrue(modem.isLinkUp());
            assertEquals("123", modem.getDialNumber());
            assertEquals(UP, status());

            press();
            assertFalse(modem.isLinkUp());
            // Hanging up sends ATH as the last command.
            assertEquals("ATH", last(modem.getCommands()));
            assertEquals(DOWN, status());

            press();
            assertTrue(modem.isLinkUp());
            assertEquals(UP, status());
        } finally {
            modem.stop();
        }
    }

    /**
     * WXA: log on, firewall and checksum on the first connect only (slip 12: the checksum that
     * came with its OK is stored), dial, hang up, dial again; an overridden number.
     */
    @Test
    public void wxaSetsFirewallOnceAndReconnects() throws Exception {
        WxaBox box = new WxaBox("127.0.0.3", 2102);
        box.start();
        try {
            use(router("WXA Router"));
            open(ConnectionActivity.CONTROL_MODE);
            press();
            assertEquals(DOWN, status());
            // On the WXA box the status press logs on and asks for status.
            assertEquals(Arrays.asList("at+login=webxaccess", "at+status"), box.getCommands());

            press();
            assertTrue(box.isLinkUp());
            assertEquals(UP, status());
            // The first connect logs on, reads the checksum, disables the firewall, reads the
            // checksum again and dials, and the checksum saved in the account matches the box's.
            assertEquals(Arrays.asList("at+login=webxaccess", "at+status", "at+login=webxaccess", "at+sum",
                    "at+firewall=disable,disable,disable", "at+sum", "ATD"), box.getCommands());
            assertEquals(box.checksum(), new UserAccount().getMd5checksum());

            press();
            assertFalse(box.isLinkUp());
            assertEquals(DOWN, status());

            // seen marks where this press's commands begin, so the subList holds only the
            // reconnect.
            int seen = box.getCommands().size();
            press();
            assertTrue(box.isLinkUp());
            assertEquals(UP, status());
            List<String> again = box.getCommands().subList(seen, box.getCommands().size());
            // With the checksum stored, the reconnect skips the firewall: log on, checksum, dial.
            assertEquals(Arrays.asList("at+login=webxaccess", "at+sum", "ATD"), again);
            // Hangs up, so the rebuilt screen below starts with the link down.
            press();

            // with the firewall in place, an overridden number is set before dialling
            XGateRouter router = router("WXA Router");
            router.setDialNumberOverride(true);
            router.setDialno("0099");
            use(router);
            // Closing and reopening builds a new activity, which reads the router just made
            // current.
            closeScreen();
            open(ConnectionActivity.CONTROL_MODE);
            press();
            // Status press, then connect; the overridden number is sent with at+dp before the
            // dial.
            press();
            assertTrue(box.getCommands().contains("at+dp=0099,,,"));
            assertEquals("0099", box.getDialNumber());
            assertTrue(box.isLinkUp());
        } finally {
            box.stop();
        }
    }

    /** Each firewall setting sends its at+firewall; 0 sends none. */
    @Test
    public void wxaFirewallSettings() throws Exception {
        // Indexed by firewall setting 0 to 3; null means no at+firewall command is expected, and
        // setting 3 expects the same command as setting 1.
        String[] expected = { null, "enable,enable,enable", "disable,disable,disable", "enable,enable,enable" };
        WxaBox box = new WxaBox("127.0.0.3", 2102);
        box.start();
        try {
            for (int setting = 0; setting <= 3; setting++) {
                XGateRouter router = router("WXA Router");
                router.setFirewallSetting(setting);
                use(router);
                UserAccount account = new UserAccount();
                // Saving the account with no checksum before each pass gives every setting a
                // connect that behaves like the first one, not one that skips the firewall.
                account.setMd5checksum(null); // as a settings change does
                account.save();
                open(ConnectionActivity.CONTROL_MODE);
                int seen = box.getCommands().size();
                press();
                press();
                assertTrue(box.isLinkUp());
                List<String> firewall = new ArrayList<String>();
                for (String c : box.getCommands().subList(seen, box.getCommands().size())) {
                    if (c.startsWith("at+firewall=")) {
                        firewall.add(c);
                    }
                }
                assertEquals("setting " + setting, expected[setting] == null ? Arrays.asList()
                        : Arrays.asList("at+firewall=" + expected[setting]), firewall);
                press();
                closeScreen();
                // Cleared after closing, so the @After closeScreen does not pause and destroy this
                // activity a second time.
                controller = null;
            }
        } finally {
            box.stop();
        }
    }

    /** Slip 11: after a hang-up through a fresh logon, Connect on the same screen dials again. */
    @Test
    public void ccpLogsOffAfterDialAndReconnects() throws Exception {
        CcpBox box = new CcpBox("127.0.0.4", 2103);
        box.start();
        try {
            use(router("CCP Router"));
            open(ConnectionActivity.CONTROL_MODE);
            press();
            assertEquals(DOWN, status());

            press();
            assertTrue(box.isLinkUp());
            assertEquals(UP, status());
            assertEquals("ATD", last(box.getCommands()));

            int seen = box.getCommands().size();
            press();
            assertFalse(box.isLinkUp());
            assertEquals(DOWN, status());
            // The hang-up logs on again and then sends ATH, nothing else.
            assertEquals(Arrays.asList("at+login=webxaccess", "ATH"),
                    box.getCommands().subList(seen, box.getCommands().size()));

            // Connect on the same screen dials again after that logon and hang-up.
            press();
            assertTrue(box.isLinkUp());
            assertEquals(UP, status());
        } finally {
            box.stop();
        }
    }

    /**
     * Maxwell over SOAP: status, connect (slip 13: requests carry their lists; slip 9: the
     * firewall is set once per settings change), disconnect, and connect again.
     */
    @Test
    public void maxwellTogglesLinkAndSetsFirewallOncePerSettingsChange() throws Exception {
        MaxwellBox box = new MaxwellBox("127.0.0.5", 80);
        box.start();
        try {
            XGateRouter router = router("Maxwell Router");
            router.setDialNumberOverride(true);
            router.setDialno("0088160000");
            use(router);
            open(ConnectionActivity.CONTROL_MODE);
            press();
            assertEquals(DOWN, status());

            assertTrue(press().contains("connected to 127.0.0.5"));
            assertTrue(box.isLinkUp());
            assertEquals(UP, status());
            // The connect writes the firewall settings and the overridden phone number to the box,
            // then runs exactly one connect task.
            assertEquals("0", box.getSetting(MaxwellSoapClient.SETTING_FIREWALL_ENABLED));
            assertEquals("1", box.getSetting(MaxwellSoapClient.SETTING_FIREWALL_INSPECTION));
            assertEquals("127.0.0.1-443-all;all-3119-all;all-3120-all;all-3121-all",
                    box.getSetting(MaxwellSoapClient.SETTING_FIREWALL_EXCEPTIONS));
            assertEquals("0088160000", box.getSetting(MaxwellSoapClient.SETTING_PHONE_NUMBER));
            assertEquals(Arrays.asList(MaxwellSoapClient.TASK_INTERNET_CONNECT), box.getTasks());

            press();
            assertFalse(box.isLinkUp());
            // Disconnect appends one disconnect task to the connect task.
            assertEquals(Arrays.asList(MaxwellSoapClient.TASK_INTERNET_CONNECT, MaxwellSoapClient.TASK_INTERNET_DISCONNECT),
                    box.getTasks());
            // The press after a disconnect reports the state, which is DOWN.
            press();
            assertEquals(DOWN, status());

            // Index into the settings list, so the check below sees only what this reconnect
            // writes.
            int settings = box.getSettingsSet().size();
            press();
            assertTrue(box.isLinkUp());
            assertEquals(UP, status());
            // With the firewall already set, a reconnect writes only the phone number.
            assertEquals(Arrays.asList(MaxwellSoapClient.SETTING_PHONE_NUMBER),
                    box.getSettingsSet().subList(settings, box.getSettingsSet().size()));

            press();
            // Clearing the flag makes the next connect write the firewall settings again, so the
            // exceptions setting is written twice in all.
            XGateApplication.firewallIsSet = false; // as the settings screens do
            press();
            press();
            assertTrue(box.isLinkUp());
            assertEquals(2, count(box.getSettingsSet(), MaxwellSoapClient.SETTING_FIREWALL_EXCEPTIONS));
        } finally {
            box.stop();
        }
    }

    /**
     * Returns null for an empty list rather than throwing.
     */
    static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Counts elements equal to item by String.equals; for example two writes of the exceptions
     * setting give 2.
     */
    static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) {
            n += s.equals(item) ? 1 : 0;
        }
        return n;
    }
}
