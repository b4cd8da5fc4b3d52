/*
 * Exercises the settings hub and each settings screen under Robolectric, checking the stored
 * account or preference values and any side effects a choice triggers. Spinner screens store on
 * selection, so the select helper idles after each change to let the listener run. Some choices
 * reach outside their screen. An inbound-limit change queues a control mail, and a web port change
 * starts an activity in an installed browser package. The SMS screen validates the number before
 * storing it and mailing the server. Each test starts from cleared test files and a configured
 * account.
 */
package com.zalvania.xgate.ui.settings;

import static com.zalvania.xgate.ui.UiTests.click;
import static com.zalvania.xgate.ui.UiTests.clickStarts;
import static com.zalvania.xgate.ui.UiTests.configuredAccount;
import static com.zalvania.xgate.ui.UiTests.idle;
import static com.zalvania.xgate.ui.UiTests.installPackage;
import static com.zalvania.xgate.ui.UiTests.queuedMails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() {
        TestFiles.clear();
        configuredAccount();
    }

    /**
     * Image settings live in the app's default shared preferences rather than in the account, so
     * that test reads them here.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The screens save from the spinner's item-selected callback, which is delivered after
     * setSelection returns. Idling the main looper runs it before the test reads storage.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    @Test
    public void hubOpensEachSettingsScreen() {
        SettingsTopLevelActivity hub = Robolectric.buildActivity(SettingsTopLevelActivity.class).setup().get();
        // ids and screens are parallel arrays, so entry n of one must match entry n of the other.
        // Adding a screen means extending both in the same order.
        int[] ids = {R.id.user_settings_container, R.id.connection_settings_container, R.id.servers_settings_container,
                R.id.web_servers_settings_container, R.id.image_settings_container, R.id.social_media_settings_container};
        Class<?>[] screens = {UserSettingsActivity.class, ConnectionSettingsActivity.class, ServersConfigActivity.class,
                WebServersConfigActivity.class, ImageSettingsActivity.class, SocialMediaSettingsActivity.class};
        for (int n = 0; n < ids.length; n++) {
            // clickStarts returns the intent the click started, so comparing its component class
            // checks the hub's routing without launching each screen.
            assertEquals(screens[n].getName(), clickStarts(hub, ids[n]).getComponent().getClassName());
        }
    }

    @Test
    public void userLimitsAreStoredAndAnInboundChangeIsSentToTheServer() throws Exception {
        UserSettingsActivity user = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        idle();
        // Opening the screen alone must not queue any mail.
        assertTrue(queuedMails().isEmpty());

        // Both limits change, yet only one mail is expected below, so only the inbound change is
        // sent to the server.
        select((Spinner) user.findViewById(R.id.inbound_spinner), 5);
        select((Spinner) user.findViewById(R.id.outbound_spinner), 2);
        UserAccount stored = new UserAccount();
        assertEquals(5, stored.getLimitInbound());
        assertEquals(2, stored.getLimitOutbound());
        List<String> mails = queuedMails();
        assertEquals(1, mails.size());
        // The mail quotes the value from Config.SIZE_LIMITS at the chosen index 5, not the index
        // itself.
        assertTrue(mails.get(0).contains("size " + Config.SIZE_LIMITS[5]));
        assertTrue(mails.get(0).contains("mailbot@" + XGateApplication.APP_DOMAIN));

        assertEquals(RemoteServersListActivity.class.getName(),
                clickStarts(user, R.id.remote_servers_container).getComponent().getClassName());
        assertEquals(RemoteFetchConfigActivity.class.getName(),
                clickStarts(user, R.id.remote_fetch_container).getComponent().getClassName());
        assertEquals(TextConfigActivity.class.getName(),
                clickStarts(user, R.id.text_container).getComponent().getClassName());
    }

    @Test
    public void serverAndPortChoicesAreStored() {
        // The flag starts true so the test can show that storing a server choice clears it.
        XGateApplication.firewallIsSet = true;
        ServersConfigActivity servers = Robolectric.buildActivity(ServersConfigActivity.class).setup().get();
        // The port is looked up by its text in CONFIG_PORTS, so the test does not depend on where
        // 8443 sits in the list.
        select((Spinner) servers.findViewById(R.id.ports_spinner), Config.CONFIG_PORTS.indexOf("8443"));
        UserAccount stored = new UserAccount();
        assertEquals(8443, stored.getPort());
        // Only the port was chosen, so the stored server name is that of the first configured
        // host.
        assertEquals(Config.CONFIG_HOSTS.get(0).getServer_ip(), stored.getServerName());
        assertFalse(XGateApplication.firewallIsSet);
    }

    @Test
    public void webChoicesAreStoredAndPushedToXWeb() {
        // Installs the package the screen pushes its settings to, so that the push is made.
        installPackage("org.mozilla.fennec_xweb");
        WebServersConfigActivity web = Robolectric.buildActivity(WebServersConfigActivity.class).setup().get();
        select((Spinner) web.findViewById(R.id.ports_spinner), 1);
        // Advances the main looper by 600 ms so that delayed work posted by the selection has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        UserAccount stored = new UserAccount();
        // Web port index 1 is stored both as the port text "3120" and as index 1.
        assertEquals("3120", stored.getWebProxyPort());
        assertEquals(1, stored.getWebPortIndex());
        assertEquals(Config.WEB_HOSTS.get(0).getServer_ip(), stored.getWebProxyServer());
        Intent pushed = shadowOf(web).getNextStartedActivity(); // the latest
        assertEquals("org.mozilla.gecko.ExternalConfigActivity", pushed.getComponent().getClassName());
        assertEquals("3120", pushed.getStringExtra("port"));
        assertEquals(Config.WEB_HOSTS.get(0).getServer_ip(), pushed.getStringExtra("hostname"));
        assertEquals(XGateApplication.XWEB_HOMEPAGE, pushed.getStringExtra("homepage"));
    }

    @Test
    public void imageSettingsAreStored() {
        ImageSettingsActivity image = Robolectric.buildActivity(ImageSettingsActivity.class).setup().get();
        // With cleared files the width field shows its default of 150.
        assertEquals("150", ((EditText) image.findViewById(R.id.image_width_text)).getText().toString());
        ((EditText) image.findViewById(R.id.image_width_text)).setText("320");
        // One click must leave resample_images stored as false. The read below uses a default of
        // true, so a missing key also fails.
        click(image, R.id.resample_enabled);
        ((SeekBar) image.findViewById(R.id.image_quality)).setProgress(85);
        // The values are written as the fields change, with no save button pressed.
        assertEquals("320", prefs().getString("image_pixels", null));
        assertFalse(prefs().getBoolean("resample_images", true));
        assertEquals(85, prefs().getInt("image_quality", 0));
    }

    @Test
    public void textForMailChecksTheNumberThenStoresItAndTellsTheServer() throws Exception {
        TextConfigActivity text = Robolectric.buildActivity(TextConfigActivity.class).setup().get();
        select((Spinner) text.findViewById(R.id.text_sms_spinner), 1); // Iridium
        ((ToggleButton) text.findViewById(R.id.text_enabled)).setChecked(true);
        // Enabling SMS with no number is refused with a dialog.
        click(text, R.id.text_save);
        assertEquals("Please enter a phone number to receive SMS messages.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        EditText phone = (EditText) text.findViewById(R.id.text_phone);
        phone.setText("12345");
        click(text, R.id.text_save);
        // The five-digit number fails the check for the chosen phone type, which is reported as a
        // toast. Nothing is stored and no mail is queued.
        assertEquals("You have entered an invalid Iridium phone number", ShadowToast.getTextOfLatestToast());
        assertNull(new UserAccount().getTextForMailNumber());
        assertTrue(queuedMails().isEmpty());

        // This number is accepted. It is stored with the enabled flag and type index 1, and
        // exactly one mail goes out.
        phone.setText("881234567890");
        click(text, R.id.text_save);
        UserAccount stored = new UserAccount();
        assertEquals("881234567890", stored.getTextForMailNumber());
        assertTrue(stored.isTextForMailEnabled());
        assertEquals(1, stored.getTextForMailPhoneType());
        List<String> mails = queuedMails();
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).contains("SMS"));
        // The control line combining the account user, a type code and the number is matched
        // literally.
        assertTrue(mails.get(0).contains("sms ann:IR%881234567890"));
        assertTrue(text.isFinishing());

        // switching SMS off with the number cleared needs no valid number
        text = Robolectric.buildActivity(TextConfigActivity.class).setup().get();
        ((ToggleButton) text.findViewById(R.id.text_enabled)).setChecked(false);
        ((EditText) text.findViewById(R.id.text_phone)).setText("");
        // Turning SMS off with the number cleared saves without validating the number.
        click(text, R.id.text_save);
        assertFalse(new UserAccount().isTextForMailEnabled());
        // The queue now holds two mails, the earlier one and the new one switching SMS off.
        assertEquals(2, queuedMails().size());
        assertTrue(queuedMails().stream().anyMatch(m -> m.contains("sms off")));
        assertTrue(text.isFinishing());
    }
}
