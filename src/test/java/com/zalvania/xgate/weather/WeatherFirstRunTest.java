/*
 * Walks the weather screen's first-run flow for the default app type, and the disclaimer shown for
 * the Iridium type. The first test declines the current location and accepts setup. It then
 * reopens the screen and allows the location while location is off, which leads to the system
 * location settings. The second test shows that the disclaimer is dismissed only by Accept and
 * stops appearing once "do not show again" is ticked.
 */
package com.zalvania.xgate.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.CheckBox;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.ui.weather.WeatherDisclaimerActivity;
import com.zalvania.xgate.ui.weather.WeatherSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherFirstRunTest extends WxTest {

    @Test
    public void firstRunAsksForSetupAndLocation() {
        TopLevelWeatherActivity weather = open(TopLevelWeatherActivity.class, null);
        // Both prompts are up on the first open: the setup question and the current-location
        // question.
        AlertDialog setup = dialog("Weather is not configured");
        AlertDialog location = dialog("Allow Current Location");
        assertNull("no disclaimer for XGATE", shadowOf(weather).getNextStartedActivity());

        // Declining stores get_current_location as false.
        press(location, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("get_current_location", true));
        // Accepting setup clears first_run and opens the weather settings screen.
        press(setup, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("first_run", true));
        follow(weather, WeatherSettingsActivity.class);

        // no location and the current location off: setup is asked again; Allow with location
        // off sends the user to the location settings
        weather = open(TopLevelWeatherActivity.class, null);
        // With current location still off, the location prompt comes back; allowing it stores
        // true.
        press(dialog("Allow Current Location"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("get_current_location", false));
        press(dialog("Location settings"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(weather).getNextStartedActivity().getAction());
    }

    @Test
    public void iridiumShowsTheDisclaimerUntilDoNotShowAgainIsTicked() {
        // The app type is a static field, so this test switches the whole app to the Iridium
        // behaviour.
        XGateApplication.APP_TYPE = XGateApplication.XGateAppType.IRIDIUM;
        TopLevelWeatherActivity weather = open(TopLevelWeatherActivity.class, null);
        WeatherDisclaimerActivity disclaimer = follow(weather, WeatherDisclaimerActivity.class);
        // Back does not finish the disclaimer; only Accept does.
        disclaimer.onBackPressed();
        assertFalse(disclaimer.isFinishing());
        disclaimer.findViewById(R.id.buttonAccept).performClick();
        assertTrue(disclaimer.isFinishing());

        weather = open(TopLevelWeatherActivity.class, null);
        disclaimer = follow(weather, WeatherDisclaimerActivity.class);
        ((CheckBox) disclaimer.findViewById(R.id.checkBoxDoNotShowAgain)).performClick();
        disclaimer.findViewById(R.id.buttonAccept).performClick();
        assertFalse(prefs.getBoolean("show_disclaimer", true));

        weather = open(TopLevelWeatherActivity.class, null);
        assertNull(shadowOf(weather).getNextStartedActivity());
    }
}
