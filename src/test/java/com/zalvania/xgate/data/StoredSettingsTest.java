/*
 * Robolectric tests of settings that Config keeps in static fields: the INI the application loads
 * at start, routers read in file order with their flags, a stored current router that outlives
 * later INI edits, and remote servers edited on their screens through copied intents and reloaded
 * as after a restart. Because Config state and the app folders outlive each test, setUp empties
 * the folders, the default preferences and the remote-server state before every test.
 */
package com.zalvania.xgate.data;

import static com.zalvania.xgate.ui.UiTests.click;
import static com.zalvania.xgate.ui.UiTests.configuredAccount;
import static com.zalvania.xgate.ui.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.settings.RemoteServerConfigActivity;
import com.zalvania.xgate.ui.settings.RemoteServersListActivity;
import com.zalvania.xgate.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoredSettingsTest {

    @Before
    public void setUp() {
        // Removes files earlier tests left, so the local INI exists only once something in this
        // test writes it.
        TestFiles.clear();
        // a fresh install: no stored settings, and no remote servers an earlier test left in Config
        PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit().clear().commit();
        // A fresh wrapper before loading, the same order restart() uses, keeps no server from a
        // previous test.
        Config.REMOTE_SERVER_WRAPPER = new RemoteServerWrapper();
        Config.loadRemoteServers();
    }

    /**
     * Names of Config.ROUTERS_IN_ORDER, the order the assertions compare with the INI's file
     * order.
     */
    private static List<String> routerNames() {
        List<String> names = new ArrayList<>();
        for (XGateRouter r : Config.ROUTERS_IN_ORDER) names.add(r.getName());
        return names;
    }

    /**
     * Overwrites the local INI as UTF-8; callers then reload it through onCreate or
     * Config.loadRouters.
     */
    private static void writeLocalIni(String text) throws Exception {
        Files.write(new File(Config.getIniFilePath()).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void appStartLoadsTheShippedIniAndAStoredRouterWins() throws Exception {
        // Runs the application's start-up directly; with the folders emptied, the INI file below
        // can only exist because start-up wrote it.
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(new File(Config.getIniFilePath()).exists());
        assertEquals(List.of("Network Connection", "AT Modem", "WXA Router", "CCP Router", "Maxwell Router"), routerNames());
        assertEquals("Primary Server", Config.CONFIG_HOSTS.get(0).getServer_name());
        assertEquals("127.0.0.1", Config.CONFIG_HOSTS.get(0).getServer_ip());
        assertEquals(List.of("443", "8443"), Config.CONFIG_PORTS);
        assertEquals("Web Proxy", Config.WEB_HOSTS.get(0).getServer_name());
        assertEquals("127.0.0.1", new UserAccount().getWebProxyServer());
        assertEquals("3119", new UserAccount().getWebProxyPort());
        XGateRouter at = Config.ROUTERS.get("AT Modem");
        assertEquals("at", at.getIpproto());
        assertEquals("127.0.0.2", at.getIpdialno());
        assertEquals(2101, at.getIpdialport());
        assertEquals("ATZ ATDT123", at.getIpdialchat());
        // The router type matches the router's key under [ISPS], as the second test shows with key
        // 3 giving type 3 and key 0 giving the network connection.
        assertEquals(1, at.getRouterType());
        assertEquals(80, Config.ROUTERS.get("Maxwell Router").getIpdialport());

        // Nothing is stored after setUp, so the current router falls back to the network
        // connection, type 0.
        XGateRouter current = Config.getCurrentRouter();
        assertEquals("Network Connection", current.getName());
        assertEquals("network", current.getIpproto());
        assertEquals(0, current.getRouterType());

        // the user picks the AT modem; later the local INI changes: the stored router stays as picked
        Config.setCurrentRouter(at);
        // The AT Modem's port goes from 2101 to 2201 and start-up runs again; Config.ROUTERS takes
        // the new port while getCurrentRouter still returns the stored router with 2101, so the
        // pick is kept whole, not looked up by name.
        writeLocalIni(new String(Files.readAllBytes(new File(Config.getIniFilePath()).toPath()), StandardCharsets.UTF_8)
                .replace("ipdialport=2101", "ipdialport=2201"));
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(2201, Config.ROUTERS.get("AT Modem").getIpdialport());
        assertEquals("AT Modem", Config.getCurrentRouter().getName());
        assertEquals(2101, Config.getCurrentRouter().getIpdialport());
    }

    @Test
    public void iniSectionsKeepFileOrderAndRouterFlagsAreRead() throws Exception {
        // Spaces around '=', one comment line of each kind, and [ISPS] keys out of numeric order
        // (3, 1, 0), so only file order can give the expected router order.
        writeLocalIni("; test settings\n[HOSTS]\nMain Server = 127.0.0.1\n[PORTS]\n1=443\n[XWEB]\nProxy=127.0.0.1\n"
                + "[ISPS]\n3 = Sat Phone\n1=Old Box\n0=Network Connection\n"
                + "[Sat Phone]\nipproto=at\noverride=true\nnetwork=false\n"
                + "[Old Box]\nipproto=ppp\n"
                + "# the plain network\n[Network Connection]\nipproto=network\nnetwork=true\n");
        // Re-reads the local INI without running start-up again.
        Config.loadRouters();
        assertEquals("Main Server", Config.CONFIG_HOSTS.get(0).getServer_name());
        assertEquals("127.0.0.1", Config.CONFIG_HOSTS.get(0).getServer_ip());
        // file order, an unknown protocol is left out
        assertEquals(List.of("Sat Phone", "Network Connection"), routerNames());
        XGateRouter sat = Config.ROUTERS.get("Sat Phone");
        // Type 3 comes from Sat Phone's key under [ISPS]; override and network are read from its
        // own section.
        assertEquals(3, sat.getRouterType());
        assertTrue(sat.isOverride());
        assertFalse(sat.isNetwork());
        XGateRouter net = Config.ROUTERS.get("Network Connection");
        assertTrue(net.isNetwork());
        assertFalse(net.isOverride());
        // The network connection sits at position 1, after Sat Phone; Old Box with its ppp
        // protocol was dropped and takes no place.
        assertEquals(1, Config.NETWORK_CONNECTION_INDEX);
        assertEquals("Network Connection", Config.getCurrentRouter().getName());
    }

    /** What Android does to an Intent between two activities: the extras are copies. */
    private static Intent roundTrip(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written byte.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static RemoteServerConfigActivity open(Intent intent) {
        // Opening the config screen on a copy means no extra object is shared with the list
        // screen, so edits can only come back through Config.
        RemoteServerConfigActivity config = Robolectric.buildActivity(RemoteServerConfigActivity.class, roundTrip(intent)).setup().get();
        idle();
        return config;
    }

    /**
     * Imitates a restart for remote servers: a new wrapper and a null list make loadRemoteServers
     * rebuild them from what was saved, not reuse the list in memory.
     */
    private static void restart() {
        Config.REMOTE_SERVER_WRAPPER = new RemoteServerWrapper();
        Config.REMOTE_SERVERS = null;
        Config.loadRemoteServers();
    }

    @Test
    public void remoteServersAreEditedThroughIntentCopiesAndSurviveARestart() {
        configuredAccount();
        ActivityController<RemoteServersListActivity> list = Robolectric.buildActivity(RemoteServersListActivity.class).setup();
        click(list.get(), R.id.add_server_button);
        // The add button starts the config screen; its intent is taken from the list's shadow and
        // opened as a copy.
        RemoteServerConfigActivity config = open(shadowOf(list.get()).getNextStartedActivity());
        ((EditText) config.findViewById(R.id.rs_username)).setText("ann.remote");
        ((EditText) config.findViewById(R.id.rs_password)).setText("rpw");
        ((EditText) config.findViewById(R.id.rs_host)).setText("127.0.0.1");
        ((EditText) config.findViewById(R.id.rs_port)).setText("1110");
        click(config, R.id.rs_save);
        assertEquals(1, Config.REMOTE_SERVERS.size());

        // Pause and resume so the list screen takes up the saved server before its first row is
        // clicked to edit it.
        list.pause().resume();
        ListView rows = (ListView) list.get().findViewById(R.id.servers_list);
        assertTrue(rows.getAdapter().getView(0, null, rows).performClick());
        config = open(shadowOf(list.get()).getNextStartedActivity());
        ((EditText) config.findViewById(R.id.rs_port)).setText("2110");
        click(config, R.id.rs_save);
        // Saving the edited copy replaces the entry, so the count stays 1 and no duplicate is
        // added.
        assertEquals(1, Config.REMOTE_SERVERS.size());

        restart();
        assertEquals(1, Config.REMOTE_SERVERS.size());
        assertEquals("ann.remote", Config.REMOTE_SERVERS.get(0).getUsername());
        // The edited port 2110, not the first 1110, is what survived the reload.
        assertEquals(2110, Config.REMOTE_SERVERS.get(0).getPort());

        list.pause().resume();
        rows = (ListView) list.get().findViewById(R.id.servers_list);
        assertTrue(rows.getAdapter().getView(0, null, rows).performClick());
        // The delete button on the reopened entry empties the list, and the reload after it shows
        // the deletion was stored too.
        click(open(shadowOf(list.get()).getNextStartedActivity()), R.id.rs_delete);
        assertTrue(Config.REMOTE_SERVERS.isEmpty());
        restart();
        assertTrue(Config.REMOTE_SERVERS.isEmpty());
    }
}
