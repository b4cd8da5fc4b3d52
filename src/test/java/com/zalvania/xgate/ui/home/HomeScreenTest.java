/*
 * Drives the home screen through Robolectric: the first-run path into user settings and router
 * setup, the splash and each list entry, the install prompts for XWeb and PredictWind, a phone
 * entry that depends on an installed app, and the icon grid of the Iridium app type. Navigation is
 * checked through the component of the intent each click started, with null meaning nothing
 * started. Some tests set static application state directly, such as SHOWED_SPLASH, APP_TYPE and
 * the current router.
 */
package com.zalvania.xgate.ui.home;

import static com.zalvania.xgate.ui.UiTests.click;
import static com.zalvania.xgate.ui.UiTests.clickStarts;
import static com.zalvania.xgate.ui.UiTests.configuredAccount;
import static com.zalvania.xgate.ui.UiTests.idle;
import static com.zalvania.xgate.ui.UiTests.installPackage;
import static com.zalvania.xgate.ui.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melletix.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.SplashActivity;
import com.zalvania.xgate.ui.TopLevelActivity;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.HelpActivity;
import com.zalvania.xgate.ui.common.SocialMediaEntryActivity;
import com.zalvania.xgate.ui.common.TopLevelSocialMediaActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.ui.settings.ConnectionSettingsActivity;
import com.zalvania.xgate.ui.settings.SettingsTopLevelActivity;
import com.zalvania.xgate.ui.settings.UserSettingsActivity;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Runs TestFiles.clear() first, so stored data from earlier tests is cleared. Marking the
     * splash as shown keeps the home screen from opening it, except in the test that resets the
     * flag. The camera, location and storage permissions are granted in advance, so the screens
     * find them already held.
     */
    @Before
    public void setUp() {
        TestFiles.clear();
        XGateApplication.SHOWED_SPLASH = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Throws a NullPointerException instead of a plain assertion failure when the click starts
     * nothing, because the intent is null.
     */
    private static void assertOpens(Activity a, int id, Class<?> screen) {
        Intent i = clickStarts(a, id);
        assertEquals(screen.getName(), i.getComponent().getClassName());
    }

    /**
     * Reads the newest alert dialog Robolectric recorded, so it must be called right after the
     * step that should show one.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * With no account saved, the home screen's first act is to start user settings.
     */
    @Test
    public void firstRunOpensUserSettingsAndThenRouterSetup() {
        TopLevelActivity home = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), i.getComponent().getClassName());

        UserSettingsActivity user = Robolectric.buildActivity(UserSettingsActivity.class, i).setup().get();
        // The bottom settings bar is hidden on this first-run path.
        assertEquals(View.GONE, user.findViewById(R.id.bottom_settings_layout).getVisibility());
        ((EditText) user.findViewById(R.id.your_name_text)).setText("Ann Sailor");
        ((EditText) user.findViewById(R.id.user_name_text)).setText("ann");
        // The password is still empty, so saving is refused with a toast and no account counts as
        // configured.
        click(user, R.id.user_settings_save_button);
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        assertFalse(new UserAccount().isConfigured());

        ((EditText) user.findViewById(R.id.password_text)).setText("pw1");
        click(user, R.id.user_settings_save_button);
        // A new UserAccount reads the saved values back, which shows the screen stored them and
        // did not only keep them in its own object.
        UserAccount stored = new UserAccount();
        assertEquals("Ann Sailor", stored.getName());
        assertEquals("ann", stored.getUsername());
        assertEquals("pw1", stored.getPassword());
        assertEquals("Your router is not configured. Please select one before running the app.", dialogMessage());
        // Confirming the router dialog opens connection settings and finishes the user screen, so
        // Back does not return to it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ConnectionSettingsActivity.class.getName(),
                shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        assertTrue(user.isFinishing());
    }

    @Test
    public void homeAfterSplashOpensEachEntry() {
        configuredAccount();
        // Resetting the flag makes the home screen start the splash, which finishes by itself;
        // waitFor polls until it does.
        XGateApplication.SHOWED_SPLASH = false;
        ActivityController<TopLevelActivity> controller = Robolectric.buildActivity(TopLevelActivity.class).setup();
        TopLevelActivity home = controller.get();
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity splashScreen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        waitFor(splashScreen::isFinishing);
        // Pause and resume make the home screen run its resume step again, as it would when the
        // splash closes.
        controller.pause().resume();

        assertEquals("ann", text(home, R.id.account_name_text));
        assertEquals("Version " + XGateApplication.VERSION, text(home, R.id.version_txt));
        assertEquals(View.VISIBLE, home.findViewById(R.id.list_container).getVisibility());
        // The normal app type shows the list layout and hides the Iridium icon grid.
        assertEquals(View.GONE, home.findViewById(R.id.iridium_grid).getVisibility());
        assertOpens(home, R.id.social_media_container, TopLevelSocialMediaActivity.class);
        assertOpens(home, R.id.weather_container, TopLevelWeatherActivity.class);
        assertOpens(home, R.id.mail_container, TopLevelMailActivity.class);
        assertOpens(home, R.id.settings_container, SettingsTopLevelActivity.class);
        Intent help = clickStarts(home, R.id.help_container);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(text(helpScreen, R.id.help_text).contains("Connection Settings"));
        // Send image opens the mail client's Accounts screen with a compose flag, and the client's
        // default account is given the same username as the app account.
        Intent image = clickStarts(home, R.id.send_image_container);
        assertEquals(Accounts.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getBooleanExtra("compose", false));
        assertEquals("ann", com.melletix.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT.getUsername());

        // the Network Connection router (type 0) has no connection control; another router has
        assertEquals(View.GONE, home.findViewById(R.id.connection_control_container).getVisibility());
        // Choosing the router at index 1 and resuming the home screen again brings up the
        // connection control entry; its intent opens the connection activity with MODE 1.
        Config.setCurrentRouter(Config.ROUTERS_IN_ORDER.get(1));
        controller.pause().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.connection_control_container).getVisibility());
        Intent control = clickStarts(home, R.id.connection_control_container);
        assertEquals(ConnectionActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(1, control.getIntExtra("MODE", 0));
    }

    /**
     * Before the packages are installed, both clicks start nothing and show an install prompt
     * instead.
     */
    @Test
    public void webAndPredictWindAskForInstallUntilPresent() {
        UserAccount account = configuredAccount();
        TopLevelActivity home = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
        assertNull(clickStarts(home, R.id.web_container));
        assertTrue(dialogMessage().startsWith("You have not installed XWeb yet."));
        assertNull(clickStarts(home, R.id.predict_wind_container));
        assertTrue(dialogMessage().startsWith("You have not installed PredictWind yet."));

        // Once the packages are registered, the same clicks start screens: XWeb through the
        // connection activity with MODE 3, PredictWind directly.
        installPackage("org.mozilla.fennec_xweb");
        installPackage("com.predictwind.offshore");
        Intent web = clickStarts(home, R.id.web_container);
        assertEquals(ConnectionActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(3, web.getIntExtra("MODE", 0));
        Intent wind = clickStarts(home, R.id.predict_wind_container);
        assertEquals("com.predictwind.offshore.external.MailCredentials", wind.getComponent().getClassName());
        // PredictWind gets the username joined with "@" and the account's domain, plus the
        // password, as string extras.
        assertEquals("ann@" + account.getDomain(), wind.getStringExtra("username"));
        assertEquals("pw1", wind.getStringExtra("password"));
    }

    @Test
    public void phoneEntryShowsOnlyWhenThePhoneAppIsPresent() {
        configuredAccount();
        ActivityController<TopLevelActivity> controller = Robolectric.buildActivity(TopLevelActivity.class).setup();
        View phone = controller.get().findViewById(R.id.phone_container);
        // The phone entry's visibility changes after start-up, so it is polled, not read once.
        waitFor(() -> phone.getVisibility() == View.GONE);

        installPackage("com.xgate.linphone");
        controller.pause().resume();
        // The test waits for a click listener as well as visibility, so the click below cannot
        // land before the entry is wired.
        waitFor(() -> phone.getVisibility() == View.VISIBLE && phone.hasOnClickListeners());
        Intent i = clickStarts(controller.get(), R.id.phone_container);
        assertEquals("com.xgate.linphone", i.getComponent().getPackageName());
    }

    @Test
    public void iridiumGetsTheIconGrid() {
        configuredAccount();
        // APP_TYPE is static and is set before the activity is built, because it decides which
        // layout the screen shows.
        XGateApplication.APP_TYPE = XGateApplication.XGateAppType.IRIDIUM;
        TopLevelActivity home = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.iridium_grid).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.list_container).getVisibility());
        assertOpens(home, R.id.imageButtonSettings, SettingsTopLevelActivity.class);
        assertOpens(home, R.id.imageButtonWeather, TopLevelWeatherActivity.class);
        assertOpens(home, R.id.imageButtonMail, TopLevelMailActivity.class);
        assertOpens(home, R.id.imageButtonHelp, HelpActivity.class);
        assertOpens(home, R.id.imageButtonConnection, ConnectionActivity.class);
        assertOpens(home, R.id.imageButtonPhotos, Accounts.class);

        // With no settings stored, the Facebook and Twitter icons start nothing and show a toast
        // asking for configuration.
        assertNull(clickStarts(home, R.id.imageButtonFacebook));
        assertEquals("Please configure Facebook in Settings.", ShadowToast.getTextOfLatestToast());
        assertNull(clickStarts(home, R.id.imageButtonTwitter));
        assertEquals("Please configure Twitter in Settings.", ShadowToast.getTextOfLatestToast());
        // A stored Facebook email and a true twitter_connect flag count as configured, after which
        // both icons open the social media entry, with MODE 1 for Facebook and 2 for Twitter.
        android.preference.PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putString("fb_email", "ann@example.org").putBoolean("twitter_connect", true).commit();
        Intent fb = clickStarts(home, R.id.imageButtonFacebook);
        assertEquals(SocialMediaEntryActivity.class.getName(), fb.getComponent().getClassName());
        assertEquals(1, fb.getIntExtra("MODE", 0));
        assertEquals(2, clickStarts(home, R.id.imageButtonTwitter).getIntExtra("MODE", 0));

        // XWeb is still not installed here, while PredictWind is installed just before its icon is
        // clicked.
        assertNull(clickStarts(home, R.id.imageButtonWeb));
        assertTrue(dialogMessage().startsWith("You have not installed XWeb yet."));
        installPackage("com.predictwind.offshore");
        assertEquals("com.predictwind.offshore",
                clickStarts(home, R.id.imageButtonPredictWind).getComponent().getPackageName());
    }
}
