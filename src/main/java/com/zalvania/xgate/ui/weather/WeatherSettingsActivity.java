/*
 * Weather settings screen: loads the static preferences from XML, adds one checkbox per weather
 * parameter taken from WeatherDatabase, and keeps each title showing its current value. onResume
 * refreshes every title and registers the screen as a preference listener; onPause unregisters it,
 * so onSharedPreferenceChanged runs only while the screen is in front. Toggling a parameter
 * checkbox writes the new state back to that parameter's active flag in the database.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvania.xgate.R;
import com.zalvania.xgate.util.Config;

import java.util.List;

public class WeatherSettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up by key in onCreate, so each key must be present in the weathersettings XML before
     * the titles are set in onResume.
     */
    private Preference locationsPreference;
    private ListPreference display_frequencyListPreference;
    private ListPreference durationListPreference;
    private ListPreference unit_temperatureListPreference;
    private ListPreference unit_pressureListPreference;
    private ListPreference unit_heightListPreference;
    private ListPreference unit_windspeedListPreference;
    private ListPreference unit_winddirectionListPreference;
    private ListPreference unit_coordinatesListPreference;

    /**
     * Opened in onCreate; it is used for building the checkboxes, counting locations and saving
     * parameter states.
     */
    WeatherDatabase db = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Weather Settings");

        addPreferencesFromResource(R.xml.weathersettings);

        locationsPreference = getPreferenceScreen().findPreference("locations");
        display_frequencyListPreference = (ListPreference) getPreferenceScreen().findPreference("display_frequency");
        durationListPreference = (ListPreference) getPreferenceScreen().findPreference("duration");
        unit_temperatureListPreference = (ListPreference) getPreferenceScreen().findPreference("unit_temperature");
        unit_pressureListPreference = (ListPreference) getPreferenceScreen().findPreference("unit_pressure");
        unit_heightListPreference = (ListPreference) getPreferenceScreen().findPreference("unit_height");
        unit_windspeedListPreference = (ListPreference) getPreferenceScreen().findPreference("unit_windspeed");
        unit_winddirectionListPreference = (ListPreference) getPreferenceScreen().findPreference("unit_winddirection");
        unit_coordinatesListPreference = (ListPreference) getPreferenceScreen().findPreference("unit_coordinates");

        db = new WeatherDatabase(this);

        // one checkbox per weather parameter, except the icon parameter
        PreferenceCategory parametersCategory = (PreferenceCategory) getPreferenceScreen().findPreference("weather_parameters");
        // The icon parameter gets no checkbox, so the user cannot switch it from this screen.
        List<String> parameterCodes = db.getWx_settingsParameterCodes();
        for (int i = 0; i < parameterCodes.size(); i++) {
            if (!parameterCodes.get(i).equals(Config.ICON_PARAMETER)) {
                CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
                // The key is the lower-cased code, e.g. code ABC gives key abc;
                // onSharedPreferenceChanged finds the code again with equalsIgnoreCase.
                checkBoxPreference.setKey(parameterCodes.get(i).toLowerCase());
                checkBoxPreference.setTitle(db.getWx_settingsLabel(parameterCodes.get(i)));
                parametersCategory.addPreference(checkBoxPreference);
                parametersCategory.setOrder(i);
                // The checkbox starts from the database flag; the listener is not registered until
                // onResume, so this does not trigger a write back to the database.
                if (db.getWx_settingsIsActive(parameterCodes.get(i)) == 0) {
                    checkBoxPreference.setChecked(false);
                } else {
                    checkBoxPreference.setChecked(true);
                }
                Log.d("@@@", "Added CheckBox for " + parameterCodes.get(i));
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The count includes the current location; more than one gives the plural, so 0 shows
        // Location (0) and 3 shows Locations (3).
        if (db.getActiveLocationsNameWithMyLocation().size() > 1) {
            locationsPreference.setTitle("Locations (" + db.getActiveLocationsNameWithMyLocation().size() + ")");
        } else {
            locationsPreference.setTitle("Location (" + db.getActiveLocationsNameWithMyLocation().size() + ")");
        }

        // Only a value of exactly 1 gets the singular, e.g. 1 hour, 3 hours.
        if (Integer.parseInt(sharedPreferences.getString("display_frequency", "3")) == 1) {
            display_frequencyListPreference.setTitle("Display Frequency: " + sharedPreferences.getString("display_frequency", "3") + " hour");
        } else {
            display_frequencyListPreference.setTitle("Display Frequency: " + sharedPreferences.getString("display_frequency", "3") + " hours");
        }

        if (Integer.parseInt(sharedPreferences.getString("duration", "3")) == 1) {
            durationListPreference.setTitle("Duration: " + sharedPreferences.getString("duration", "3") + " day");
        } else {
            durationListPreference.setTitle("Duration: " + sharedPreferences.getString("duration", "3") + " days");
        }

        // Each unit title shows the stored value, or the given default when the key has never been
        // set.
        unit_temperatureListPreference.setTitle("Temperature: " + sharedPreferences.getString("unit_temperature", "Celsius"));
        unit_pressureListPreference.setTitle("Pressure: " + sharedPreferences.getString("unit_pressure", "hectopascal"));
        unit_heightListPreference.setTitle("Distance/Height: " + sharedPreferences.getString("unit_height", "meter"));
        unit_windspeedListPreference.setTitle("Speed: " + sharedPreferences.getString("unit_windspeed", "Knots"));
        unit_winddirectionListPreference.setTitle("Direction: " + sharedPreferences.getString("unit_winddirection", "degree"));
        unit_coordinatesListPreference.setTitle("Lat/Lon Format: " + sharedPreferences.getString("unit_coordinates", "D M.M"));

        // Registered after the titles are refreshed, so only changes made while the screen is in
        // front update them; onPause removes the listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the shared menu visible on this screen.
        getMenuInflater().inflate(R.menu.xgate_menu, menu);
        return true;
    }


    @Override
    // Handler for the different menu items
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Check which item has been selected
        if (item.getItemId() == R.id.menu_setting)
        {
            // The settings item opens the system Wi-Fi settings screen.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }

        // Every item is still passed to the superclass, including the one handled above.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Each key refreshes only its own title, with the same singular and plural rule as in
        // onResume.
        if (key.equals("display_frequency")) {
            if (Integer.parseInt(sharedPreferences.getString("display_frequency", "3")) == 1) {
                display_frequencyListPreference.setTitle("Display Frequency: " + sharedPreferences.getString("display_frequency", "3") + " hour");
            } else {
                display_frequencyListPreference.setTitle("Display Frequency: " + sharedPreferences.getString("display_frequency", "3") + " hours");
            }
        }

        if (key.equals("duration")) {
            if (Integer.parseInt(sharedPreferences.getString("duration", "3")) == 1) {
                durationListPreference.setTitle("Duration: " + sharedPreferences.getString("duration", "3") + " day");
            } else {
                durationListPreference.setTitle("Duration: " + sharedPreferences.getString("duration", "3") + " days");
            }
        }

        if (key.equals("unit_temperature")) {
            unit_temperatureListPreference.setTitle("Temperature: " + sharedPreferences.getString("unit_temperature", "Celsius"));
        }

        if (key.equals("unit_pressure")) {
            unit_pressureListPreference.setTitle("Pressure: " + sharedPreferences.getString("unit_pressure", "hectopascal"));
        }

        if (key.equals("unit_height")) {
            unit_heightListPreference.setTitle("Distance/Height: " + sharedPreferences.getString("unit_height", "meter"));
        }

        if (key.equals("unit_windspeed")) {
            unit_windspeedListPreference.setTitle("Speed: " + sharedPreferences.getString("unit_windspeed", "knots"));
        }

        if (key.equals("unit_winddirection")) {
            unit_winddirectionListPreference.setTitle("Direction: " + sharedPreferences.getString("unit_winddirection", "degree"));
        }

        if (key.equals("unit_coordinates")) {
            unit_coordinatesListPreference.setTitle("Lat/Lon Format: " + sharedPreferences.getString("unit_coordinates", "degrees decimal minutes"));
        }

        // store the active state of a changed weather parameter
        List<String> parameterCodes = db.getWx_settingsParameterCodes();
        // Checked for every changed key; a unit or duration key matches no parameter code and
        // changes nothing in the database.
        for (int i = 0; i < parameterCodes.size(); i++) {
            if (key.equalsIgnoreCase(parameterCodes.get(i))) {
                // Defaults to false, so a missing value marks the parameter inactive.
                boolean isActive = sharedPreferences.getBoolean(key, false);
                db.updateWeatherParameterIsActive(parameterCodes.get(i), isActive);
            }
        }
    }

}
