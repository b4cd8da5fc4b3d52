/*
 * Gives every weather test the same start: cleared files, a fresh database helper, Units reading
 * this test's preferences, and location permitted but with both GPS and network providers off. It
 * also holds helpers that open screens through Robolectric, follow started intents, run the main
 * looper and find or press alert dialogs by title. Tests call these in the order a user would:
 * open, act, idle, then inspect.
 */
package com.zalvania.xgate.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.ui.weather.Units;
import com.zalvania.xgate.ui.weather.WeatherDatabase;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared set-up of the weather tests: fresh files, databases and preferences, location off. */
abstract class WxTest {

    Application app;
    SharedPreferences prefs;
    LocationManager locationManager;

    @Before
    public void setUpWeather() throws Exception {
        TestFiles.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The weather database helper and Units keep statics from an earlier test's application.
        setStatic(WeatherDatabase.OpenHelper.class, "mInstance", null);
        setStatic(Units.class, "mSharedPreferences", prefs);
        // The permissions are granted but both providers are disabled, so location is allowed yet
        // unavailable.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // Uses reflection with a null receiver, so it only works on static fields. A renamed field
        // throws NoSuchFieldException and fails the set-up.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume, so its dialogs and started
        // intents can be seen on return.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Opens the screen the given one started last, checking which it is. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the next started intent from the shadow and opens that screen with the same
        // intent, so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    static void idle() {
        // Runs every task queued on the main looper, such as work posted by click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown alert dialog with this title. */
    static AlertDialog dialog(String title) {
        // Walks the shown dialogs from newest to oldest, so the most recent dialog with the title
        // wins when there are repeats.
        for (int i = ShadowAlertDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowAlertDialog.getShownDialogs().get(i);
            // String.valueOf turns a missing title into "null", so a dialog with no title never
            // matches.
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void press(AlertDialog d, int which) {
        // Idling after the click lets the button's handler and anything it posts finish before the
        // caller asserts.
        d.getButton(which).performClick();
        idle();
    }
}
