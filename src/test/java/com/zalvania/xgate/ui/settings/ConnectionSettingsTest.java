/*
 * Tests the connection settings screen: choosing a router from the spinner; editing its address,
 * port, dial number, device password and firewall choice; and how Save, Reset and Default treat
 * those edits. Saved edits go into a modified copy returned by getModifiedSettings, while the
 * router's own fields keep their INI values. Other tests cover a password field that starts empty,
 * a router with a dial number but no address, and the retry preferences for persistent
 * connections. Each test starts after TestFiles.clear() with a configured account.
 */
package com.zalvania.xgate.ui.settings;

import static com.zalvania.xgate.ui.UiTests.click;
import static com.zalvania.xgate.ui.UiTests.configuredAccount;
import static com.zalvania.xgate.ui.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {

    @Before
    public void setUp() {
        TestFiles.clear();
        configuredAccount();
    }

    /**
     * A linear search by name that fails the test with the name when no router matches; it is
     * package-private so AutoDetectRouterTest can reuse it.
     */
    static int indexOf(String routerName) {
        for (int n = 0; n < Config.ROUTERS_IN_ORDER.size(); n++) {
            if (Config.ROUTERS_IN_ORDER.get(n).getName().equals(routerName)) {
                return n;
            }
        }
        throw new AssertionError(routerName);
    }

    /**
     * The idle after setup lets work the screen posts while starting run before the test reads its
     * fields.
     */
    private static ConnectionSettingsActivity open() {
        ConnectionSettingsActivity screen = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        idle();
        return screen;
    }

    private static EditText field(ConnectionSettingsActivity screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    private static String ip(ConnectionSettingsActivity s) {
        return field(s, R.id.ip_group0).getText() + "." + field(s, R.id.ip_group1).getText() + "."
                + field(s, R.id.ip_group2).getText() + "." + field(s, R.id.ip_group3).getText();
    }

    @Test
    public void choosingARouterAndEditingItStoresModifiedSettings() {
        ConnectionSettingsActivity screen = open();
        assertEquals("Network Connection", Config.getCurrentRouter().getName());
        // The firewall row is hidden for Network Connection and shown once WXA Router is chosen.
        assertEquals(View.GONE, screen.findViewById(R.id.firewall_row).getVisibility());
        ((Spinner) screen.findViewById(R.id.router_spinner)).setSelection(indexOf("WXA Router"));
        idle();
        assertEquals("WXA Router", Config.getCurrentRouter().getName());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.firewall_row).getVisibility());
        assertEquals("127.0.0.3", ip(screen));
        assertEquals("2102", field(screen, R.id.ip_port_text).getText().toString());

        field(screen, R.id.ip_group0).setText("10");
        field(screen, R.id.ip_group3).setText("7");
        field(screen, R.id.ip_port_text).setText("2200");
        field(screen, R.id.dial_no_text).setText("5551234");
        field(screen, R.id.conf_password_text).setText("devpw");
        ((Spinner) screen.findViewById(R.id.firewall_spinner)).setSelection(2);
        idle();
        // The firewall flag and a stored checksum are set first, so the test can see that saving
        // clears both.
        XGateApplication.firewallIsSet = true;
        UserAccount account = new UserAccount();
        account.setMd5checksum("abc");
        account.save();
        click(screen, R.id.save_button);
        assertNull(new UserAccount().getMd5checksum());
        assertTrue(screen.isFinishing());
        assertFalse(XGateApplication.firewallIsSet);
        XGateRouter current = Config.getCurrentRouter();
        // After the save the router still has its INI address; the edits exist only in the
        // modified copy.
        assertEquals("127.0.0.3", current.getIpdialno());
        XGateRouter modified = current.getModifiedSettings();
        assertEquals("10.0.0.7", modified.getIpdialno());
        assertEquals(2200, modified.getIpdialport());
        assertEquals("5551234", modified.getDialno());
        // Typing a dial number also sets the override flag.
        assertTrue(modified.isDialNumberOverride());
        assertEquals("devpw", modified.getDevicePassword());
        assertEquals(2, modified.getFirewallSetting());

        // Reset drops unsaved edits, Default drops the stored modifications
        screen = open();
        // Reopening shows the saved copy. Reset puts back the saved port 2200 over the unsaved
        // 9999, and Default drops the copy, so the INI address and an empty password field show
        // again.
        assertEquals("10.0.0.7", ip(screen));
        field(screen, R.id.ip_port_text).setText("9999");
        click(screen, R.id.reset_button);
        assertEquals("2200", field(screen, R.id.ip_port_text).getText().toString());
        click(screen, R.id.default_button);
        assertNull(Config.getCurrentRouter().getModifiedSettings());
        assertEquals("127.0.0.3", ip(screen));
        assertEquals("", field(screen, R.id.conf_password_text).getText().toString());
    }

    @Test
    public void saveWithoutEditsStoresNothingEvenWhenTheIniHasARouterPassword() {
        // slip 3: the field holds the device password, not the router's INI password
        XGateRouter wxa = Config.ROUTERS_IN_ORDER.get(indexOf("WXA Router"));
        // The router gets an INI password, yet the device password field opens empty, and saving
        // without edits stores no modified copy.
        wxa.setPassword("ini-secret");
        Config.setCurrentRouter(wxa);
        ConnectionSettingsActivity screen = open();
        assertEquals("", field(screen, R.id.conf_password_text).getText().toString());
        click(screen, R.id.save_button);
        assertNull(Config.getCurrentRouter().getModifiedSettings());

        screen = open();
        // Typing the same text counts as a device password edit and is stored.
        field(screen, R.id.conf_password_text).setText("ini-secret");
        click(screen, R.id.save_button);
        assertEquals("ini-secret", Config.getCurrentRouter().getModifiedSettings().getDevicePassword());
        // the routers logged on the way show neither password
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("ini-secret"));
    }

    @Test
    public void aRouterWithADialNumberAndNoAddressShowsAndKeepsTheNumber() {
        XGateRouter at = Config.ROUTERS_IN_ORDER.get(indexOf("AT Modem"));
        // With the address removed, the screen shows the router's dial number "123", and saving
        // keeps it in the modified copy.
        at.setIpdialno(null);
        Config.setCurrentRouter(at);
        ConnectionSettingsActivity screen = open();
        assertEquals("123", field(screen, R.id.dial_no_text).getText().toString());
        click(screen, R.id.save_button);
        assertEquals("123", Config.getCurrentRouter().getModifiedSettings().getDialno());
    }

    @Test
    public void retrySettingsAreStored() {
        ConnectionSettingsActivity screen = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The retry count field is grey until the persist-connection box is ticked and turns white
        // after.
        assertEquals(Color.GRAY, field(screen, R.id.max_connection_attemp_text).getCurrentTextColor());
        click(screen, R.id.persist_connection_cb);
        assertTrue(prefs.getBoolean("persist_connection", false));
        assertEquals(Color.WHITE, field(screen, R.id.max_connection_attemp_text).getCurrentTextColor());
        // No save click follows: each value reaches the default preferences as a string as soon as
        // it is typed.
        field(screen, R.id.max_connection_attemp_text).setText("5");
        field(screen, R.id.wait_seconds_connection_attemp_text).setText("30");
        assertEquals("5", prefs.getString("max_connection_attemp", null));
        assertEquals("30", prefs.getString("wait_seconds_connection_attemp", null));
    }
}
