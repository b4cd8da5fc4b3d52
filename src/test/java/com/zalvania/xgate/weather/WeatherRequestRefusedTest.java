/*
 * Checks three ways the weather flow refuses to go on: a request with no active parameter, a
 * request with no location, and a stored forecast file that cannot be parsed. Each case expects a
 * titled alert dialog with a set message. The two request cases also check that no screen is
 * started. Every test starts from the WxTest set-up, where files are cleared and both location
 * providers are off.
 */
package com.zalvania.xgate.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.zalvania.xgate.ui.weather.LocationsRec;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.ui.weather.WeatherDatabase;
import com.zalvania.xgate.ui.weather.WeatherRequestActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherRequestRefusedTest extends WxTest {

    @Test
    public void noParameterIsRefused() {
        WeatherDatabase db = new WeatherDatabase(app);
        db.mBeginTransaction();
        db.insertLocationsTransac(new LocationsRec("Lima", -12.02189, -77.11432, 1, 1, 1000));
        db.mCommitTransaction();
        // Switch off every active parameter code so the request has no parameter at all.
        for (String code : db.getWx_settingsActiveParameterCodes()) {
            db.updateWeatherParameterIsActive(code, false);
        }
        // Without this the request asks for the current location, and with both providers off that
        // brings the "Current Location not available" dialog seen in the next test.
        prefs.edit().putBoolean("get_current_location", false).commit();
        WeatherRequestActivity request = open(WeatherRequestActivity.class, null);
        assertEquals("Please select at least one parameter", message(dialog("No parameter selected")));
        // The refusal comes before any hand-off: no screen is started and no outbound input.JSON
        // is written.
        assertNull(shadowOf(request).getNextStartedActivity());
        assertFalse(new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON").exists());
        press(dialog("No parameter selected"), DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on the refusal closes the request screen.
        assertTrue(request.isFinishing());
    }

    @Test
    public void noLocationIsRefused() {
        // the current location is wanted but the location service is off; the user declines
        WeatherRequestActivity request = open(WeatherRequestActivity.class, null);
        press(dialog("Current Location not available"), DialogInterface.BUTTON_NEGATIVE);
        // The default of true means a missing key would fail the check, so declining must have
        // stored false.
        assertFalse(prefs.getBoolean("get_current_location", true));
        assertEquals("Current Location has been switched to OFF", ShadowToast.getTextOfLatestToast());
        // No location is stored after the cleared set-up, so once the current location is off the
        // request has nothing to use.
        assertEquals("Please select at least one location", message(dialog("No location")));
        assertNull(shadowOf(request).getNextStartedActivity());
    }

    @Test
    public void brokenForecastFileShowsParseError() throws Exception {
        prefs.edit().putBoolean("first_run", false).commit();
        FileWriter w = new FileWriter(Config.WEATHER_INBOUND_DIR + "output.JSON");
        // The JSON stops inside the TMP array, so reading it must fail.
        w.write("{\"version\":\"1.1\",\"interval\":3,\"My Location\":{\"TMP\":[280.1,");
        w.close();
        open(TopLevelWeatherActivity.class, null);
        assertEquals("Error reading the weather data, please try to refresh them.", message(dialog("Parsing error")));
    }
}
