/*
 * Checks the text made by coordinate formatting in GeoMath and by unit conversion in Units. It
 * covers hemisphere letters, zero padding, rounding that carries into the next unit, and the
 * distance unit chosen in the preferences.
 */
package com.zalvania.xgate.weather;

import static org.junit.Assert.assertEquals;

import com.zalvania.xgate.ui.weather.GeoMath;
import com.zalvania.xgate.ui.weather.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherUnitsTest extends WxTest {

    @Test
    public void secondsAndMinutesCarryInLongitudeDegreesMinutesSeconds() {
        // 0.35° × 60 is exactly 21 minutes, and the sign only picks E or W.
        assertEquals("122°21'00\"E", GeoMath.convertLongitudeDectoDegMinSec(122.35));
        assertEquals("122°21'00\"W", GeoMath.convertLongitudeDectoDegMinSec(-122.35));
        // -4.9999999° rounds up through seconds and minutes into a whole 5°, padded to three
        // degree digits for longitude.
        assertEquals("005°00'00\"W", GeoMath.convertLongitudeDectoDegMinSec(-4.9999999));
    }

    @Test
    public void degreesDecimalMinutesArePaddedAndCarriedAfterRounding() {
        // 0.16666° × 60 gives 9.9996 minutes, which rounds to 10.000. Latitude pads degrees to two
        // digits and longitude to three.
        assertEquals("12°10.000'N", GeoMath.convertLatitudeDectoDegMin(12.16666));
        assertEquals("05°00.000'S", GeoMath.convertLatitudeDectoDegMin(-4.9999999));
        assertEquals("012°10.000'E", GeoMath.convertLongitudeDectoDegMin(12.16666));
        assertEquals("005°00.000'W", GeoMath.convertLongitudeDectoDegMin(-4.9999999));
    }

    @Test
    public void kilometresAreShownInTheChosenDistanceUnit() {
        assertEquals("5000 m", Units.convert("KM", 5));
        // Whole kilometres are right-aligned to three characters.
        assertEquals(" 20 km", Units.convert("KM", 20));
        // This works because WxTest points Units at this same preferences object. 5 km is about
        // 3.1 miles, shown as "  3 mi".
        prefs.edit().putString("unit_height", "feet").commit();
        assertEquals("  3 mi", Units.convert("KM", 5));
    }

    @Test
    public void radiationAndOtherTwoDecimalUnitsShowTheirValue() {
        assertEquals("412.50 W/m²", Units.convert("Watts/M^2", 412.5));
        assertEquals("3.25 J/kg", Units.convert("J/Kg", 3.25));
    }
}
