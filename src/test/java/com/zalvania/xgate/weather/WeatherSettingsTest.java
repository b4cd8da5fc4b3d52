/*
 * Drives the weather settings screen the way a user does, by tapping rows and picking entries in
 * list dialogs. It checks that each choice reaches the preferences, the row titles and the weather
 * database. It then opens a request and checks the ConnectionActivity it starts and the input.JSON
 * it writes. The tap and choose helpers run the main looper after each click, so posted work is
 * done before the asserts.
 */
package com.zalvania.xgate.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.weather.LocationsActivity;
import com.zalvania.xgate.ui.weather.LocationsRec;
import com.zalvania.xgate.ui.weather.WeatherDatabase;
import com.zalvania.xgate.ui.weather.WeatherRequestActivity;
import com.zalvania.xgate.ui.weather.WeatherSettingsActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsTest extends WxTest {

    @Test
    public void unitsDurationFrequencyAndParametersReachTheRequest() throws Exception {
        WeatherSettingsActivity settings = open(WeatherSettingsActivity.class, null);
        // The default title is read before any change, so the later title check shows that the
        // title follows the choice.
        assertEquals("Temperature: Celsius", String.valueOf(settings.findPreference("unit_temperature").getTitle()));
        choose(settings, "unit_temperature", "Fahrenheit");
        choose(settings, "unit_windspeed", "miles per hour");
        choose(settings, "duration", "2");
        choose(settings, "display_frequency", "6");
        assertEquals("Fahrenheit", prefs.getString("unit_temperature", ""));
        assertEquals("miles per hour", prefs.getString("unit_windspeed", ""));
        assertEquals("Temperature: Fahrenheit", String.valueOf(settings.findPreference("unit_temperature").getTitle()));
        assertEquals("Duration: 2 days", String.valueOf(settings.findPreference("duration").getTitle()));
        assertEquals("Display Frequency: 6 hours", String.valueOf(settings.findPreference("display_frequency").getTitle()));

        // Tapping a parameter row toggles it: PTMP goes from on to off and TCLC from off to on,
        // both in the preference and in the database flag.
        tap(settings, "ptmp");
        tap(settings, "tclc");
        WeatherDatabase db = new WeatherDatabase(app);
        assertEquals(0, db.getWx_settingsIsActive("PTMP"));
        assertEquals(1, db.getWx_settingsIsActive("TCLC"));
        assertFalse(prefs.getBoolean("ptmp", true));

        tap(settings, "locations");
        assertEquals(LocationsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Current location is switched off and one stored location is added, so the request goes
        // straight through with Reykjavik as its only station.
        prefs.edit().putBoolean("get_current_location", false).commit();
        db.mBeginTransaction();
        db.insertLocationsTransac(new LocationsRec("Reykjavik", 63.985, -22.60556, 1, 1, 1000));
        db.mCommitTransaction();
        WeatherRequestActivity request = open(WeatherRequestActivity.class, null);
        Intent run = shadowOf(request).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), run.getComponent().getClassName());
        // The request hands the run to ConnectionActivity with MODE 4 and then finishes itself.
        assertEquals(4, run.getIntExtra("MODE", 0));
        assertTrue(request.isFinishing());
        // The request file is read back as UTF-8 to check what the settings above produced.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON").toPath()), "UTF-8"));
        // Days and Hourly match the chosen duration of 2 and display frequency of 6.
        assertEquals(2, json.getInt("Days"));
        assertEquals(6, json.getInt("Hourly"));
        assertEquals(1, json.getInt("Update"));
        // PTMP is missing because it was tapped off, and TCLC is present because it was tapped on.
        assertEquals("[\"TMP\",\"PRMSL\",\"WNDSPD\",\"WNDDIR\",\"TCLC\"]", json.getJSONArray("Parameters").toString());
        // Only the stored location is listed because current location is off.
        assertEquals("[{\"NAME\":\"Reykjavik\",\"LATITUDE\":63.985,\"LONGITUDE\":-22.60556}]", json.getJSONArray("STATIONS").toString());
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(WeatherSettingsActivity settings, String key) {
        // Scans the adapter for a Preference with this key and clicks its row with a freshly built
        // view. An unknown key ends in an AssertionError, so a mistyped key fails the test instead
        // of being skipped.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Opens a list setting and picks the entry with this value. */
    private static void choose(WeatherSettingsActivity settings, String key, String value) {
        // Tapping a ListPreference row opens its entry dialog, which is then the latest dialog.
        tap(settings, key);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Maps the stored value to its entry position. For example, "2" under duration gives the
        // index of the "2" entry. The value must be one of the entry values, because
        // findIndexOfValue returns -1 otherwise.
        int index = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
        ListView entries = d.getListView();
        // The entry index is passed as both the position and the item id.
        entries.performItemClick(entries.getAdapter().getView(index, null, entries), index, index);
        idle();
    }
}
