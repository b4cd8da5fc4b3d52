/*
 * Drives the remote-server list, the remote-server edit screen and the remote-fetch screen under
 * Robolectric, and checks what each save or delete writes to stored configuration. Each test fills
 * in views, clicks save or delete, then reloads the stored state and compares it. The server test
 * depends on call order. The list controller is paused and resumed after each save so the list
 * rereads the servers, and each row click starts an edit screen that is opened from the list's
 * next started intent. The last test checks how choosing an account type refills the port and SSL
 * fields.
 */
package com.zalvania.xgate.ui.settings;

import static com.zalvania.xgate.ui.UiTests.click;
import static com.zalvania.xgate.ui.UiTests.clickStarts;
import static com.zalvania.xgate.ui.UiTests.configuredAccount;
import static com.zalvania.xgate.ui.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteServersTest {

    /**
     * Runs before every test so each starts from cleared files and a freshly configured account.
     */
    @Before
    public void setUp() {
        TestFiles.clear();
        configuredAccount();
        Config.REMOTE_SERVERS.clear(); // the list is static: drop what an earlier test kept
    }

    /**
     * Validation errors on these screens appear as alert dialogs, so tests compare the message of
     * the newest dialog shown.
     */
    private static String errorMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Builds the edit screen from the given intent and runs it through setup to the resumed state.
     * It then idles the looper so work the screen posted, such as filling fields from the intent,
     * has run before the test reads views.
     */
    private static RemoteServerConfigActivity openConfig(Intent intent) {
        RemoteServerConfigActivity config = Robolectric.buildActivity(RemoteServerConfigActivity.class, intent).setup().get();
        idle();
        return config;
    }

    private static void type(RemoteServerConfigActivity config, int id, String text) {
        ((EditText) config.findViewById(id)).setText(text);
    }

    /**
     * Reloads from storage instead of trusting the in-memory list, and asserts exactly one entry
     * so that an edit which appended a server instead of replacing it fails here.
     */
    private static RemoteServer stored() {
        Config.loadRemoteServers();
        assertEquals(1, Config.REMOTE_SERVERS.size());
        return Config.REMOTE_SERVERS.get(0);
    }

    @Test
    public void addEditAndDeleteARemoteServer() {
        // The controller is kept, not just the activity, so the list can be paused and resumed
        // later to refresh its rows.
        ActivityController<RemoteServersListActivity> list = Robolectric.buildActivity(RemoteServersListActivity.class).setup();
        RemoteServerConfigActivity config = openConfig(clickStarts(list.get(), R.id.add_server_button));
        // Saving with every field empty must show the error and store nothing.
        click(config, R.id.rs_save);
        assertEquals("Please fill in all fields.", errorMessage());
        assertTrue(Config.REMOTE_SERVERS.isEmpty());

        type(config, R.id.rs_username, "ann.remote");
        type(config, R.id.rs_password, "rpw");
        type(config, R.id.rs_host, "pop.example.org");
        type(config, R.id.rs_port, "1110");
        click(config, R.id.rs_save);
        // A successful save closes the edit screen.
        assertTrue(config.isFinishing());
        RemoteServer server = stored();
        assertEquals("ann.remote", server.getUsername());
        assertEquals("pop.example.org", server.getHost());
        assertEquals(1110, server.getPort());
        // A new server is stored enabled even though the enabled toggle was never touched.
        assertTrue(server.isEnabled());

        // Pause and resume make the list reread the stored servers, and idling lets the adapter
        // lay out the row that getChildAt(0) reads.
        list.pause().resume();
        idle();
        ListView rows = (ListView) list.get().findViewById(R.id.servers_list);
        assertEquals(1, rows.getCount());
        assertEquals("pop.example.org", ((TextView) rows.getChildAt(0).findViewById(R.id.rsc_name)).getText().toString());
        // performClick returns true only when a click listener handled the tap, so a row without
        // one fails here.
        assertTrue(rows.getChildAt(0).performClick());
        // The edit screen is opened from the intent the row click started, which carries the saved
        // server.
        config = openConfig(shadowOf(list.get()).getNextStartedActivity());
        assertEquals("ann.remote", ((EditText) config.findViewById(R.id.rs_username)).getText().toString());
        assertEquals("a saved server keeps its own port", "1110", ((EditText) config.findViewById(R.id.rs_port)).getText().toString());
        type(config, R.id.rs_username, "ann.other");
        ((ToggleButton) config.findViewById(R.id.rs_enabled)).setChecked(false);
        click(config, R.id.rs_save);
        // Each stored() call reloads from storage, so all three checks read saved values. The port
        // stays 1110 after only the name and the toggle were edited.
        assertEquals("ann.other", stored().getUsername());
        assertFalse(stored().isEnabled());
        assertEquals(1110, stored().getPort());

        list.pause().resume();
        idle();
        assertTrue(((ListView) list.get().findViewById(R.id.servers_list)).getChildAt(0).performClick());
        config = openConfig(shadowOf(list.get()).getNextStartedActivity());
        // Delete on the edit screen must remove the only stored entry, which the reload below
        // confirms.
        click(config, R.id.rs_delete);
        Config.loadRemoteServers();
        assertTrue(Config.REMOTE_SERVERS.isEmpty());
    }

    @Test
    public void remoteFetchSettingsAreStored() {
        // Fetch settings are kept in the account, not the server list, and each new UserAccount
        // reads them back from storage.
        RemoteFetchConfigActivity fetch = Robolectric.buildActivity(RemoteFetchConfigActivity.class).setup().get();
        ((ToggleButton) fetch.findViewById(R.id.rsf_enabled)).setChecked(true);
        ((EditText) fetch.findViewById(R.id.rsf_fetchnum)).setText("");
        click(fetch, R.id.rsf_save);
        // Enabling fetching with an empty count is refused, and the account stays unchanged.
        assertEquals("Please enter a number per cycle.", errorMessage());
        assertFalse(new UserAccount().isRemoteFetchEnabled());

        ((EditText) fetch.findViewById(R.id.rsf_fetchnum)).setText("25");
        ((ToggleButton) fetch.findViewById(R.id.rsf_async)).setChecked(true);
        click(fetch, R.id.rsf_save);
        UserAccount stored = new UserAccount();
        assertTrue(stored.isRemoteFetchEnabled());
        assertTrue(stored.isRemoteFetchAsync());
        // The debug toggle was never touched, so it is stored as off.
        assertFalse(stored.isRemoteFetchDebug());
        assertEquals(25, stored.getRemoteFetchNum());
        assertTrue(fetch.isFinishing());

        // fetching off with the count cleared keeps the stored count
        fetch = Robolectric.buildActivity(RemoteFetchConfigActivity.class).setup().get();
        ((ToggleButton) fetch.findViewById(R.id.rsf_enabled)).setChecked(false);
        ((EditText) fetch.findViewById(R.id.rsf_fetchnum)).setText("");
        click(fetch, R.id.rsf_save);
        assertFalse(new UserAccount().isRemoteFetchEnabled());
        assertEquals(25, new UserAccount().getRemoteFetchNum());
        assertTrue(fetch.isFinishing());
    }

    @Test
    public void aPlainFixedHostTypeAfterASecureTypeHasSslOff() {
        // The screen is opened directly with a new server in the extra rather than through the
        // list.
        RemoteServerConfigActivity config = openConfig(new Intent().putExtra("remote_server", new RemoteServer(true)));
        Spinner types = (Spinner) config.findViewById(R.id.rs_account_spinner);
        types.setSelection(2); // Secure POP
        idle();
        types.setSelection(7); // Yahoo!, port 110
        idle();
        // The plain type chosen after the secure one must reset both the port and the SSL toggle,
        // not keep the secure type's SSL state.
        assertEquals("110", ((EditText) config.findViewById(R.id.rs_port)).getText().toString());
        assertFalse(((ToggleButton) config.findViewById(R.id.rs_ssl)).isChecked());
    }
}
