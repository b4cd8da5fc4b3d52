/*
 * Turns raw weather values into display strings, choosing the target unit from shared preferences
 * read at each call. convert(String, double) dispatches on a source unit label and converts wind
 * speed, temperature, pressure, lengths, precipitation rate and direction; other labels pass
 * through Double.toString. convert(String, String) renders a timestamp string in UTC or the device
 * zone. ConvertDistanceHeight and ConvertWindDirection do the metric/imperial scaling of distances
 * and the 16-point compass naming that convert delegates to.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvania.xgate.XGateApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Units {

    /**
     * Both fields are resolved when the class loads, so the application context must already exist
     * the first time Units is used.
     */
    static Context mContext = XGateApplication.getAppContext();
    static SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    /**
     * Returns an empty string when a preference holds a value no branch matches, or for a Y/N
     * value other than 0 or 1. Integer results are padded to a width of 3.
     */
    public static String convert(String unit, double value) {
        String strOut = "";
        if (unit.equals("M/Sec")) {
            String unitVelocity = mSharedPreferences.getString("unit_windspeed", "knots");

            if (unitVelocity.equals("knots")) {
                // Metres per second to knots: multiply by 3600 seconds per hour and divide by 1852
                // metres per nautical mile, so 10 m/s gives 19.44, shown as ' 19 kts'.
                strOut = String.format("%3d", (int) Math.round(value * 3600 / 1852)) + " kts";
            } else if (unitVelocity.equals("miles per hour")) {
                strOut = String.format("%3d",(int) Math.round(value * 3600 / 1609.344)) + " mph";
            } else if (unitVelocity.equals("kilometers per hour")) {
                strOut = String.format("%3d",(int) Math.round(value * 3600 / 1000)) + " km/h";
            } else if (unitVelocity.equals("meters per second")) {
                strOut = String.format("%3d",(int) Math.round(value)) + " m/s";
            } else if (unitVelocity.equals("Beaufort")) {
                // Inverts the empirical relation v = 0.836 · B^1.5 by raising v/0.836 to about
                // 2/3, capped at 12. For example, 10 m/s gives 11.96^0.6666 ≈ 5.2, so 5 Bft.
                long bForce = Math.round(Math.pow(value / 0.836, 0.6666));
                strOut = String.format("%3d",(int) Math.min(12, bForce)) + " Bft";
            }
        } else if (unit.equals("Kg")) {
            strOut = String.format("%3d",(int) Math.round(value)) + "Kg";
        } else if (unit.equals("K")) {
            String unitTemperature = mSharedPreferences.getString("unit_temperature", "Fahrenheit");
            if (unitTemperature.equals("Fahrenheit")) {
                // Kelvin to Fahrenheit: 293.15 K gives 20 × 1.8 + 32 = 68 °F.
                strOut = String.format("%3d", (int) Math.round((value - 273.15) * 1.8 + 32)) + " °F";
            } else if (unitTemperature.equals("Celsius")) {
                strOut = String.format("%3d",(int) Math.round(value - 273.15)) + " °C";
            }
        } else if (unit.equals("Sec")) {
            strOut = String.format("%3d",(int) Math.round(value)) + " s";
        } else if (unit.equals("Hz")) {
            strOut = String.format("%.3f", value) + " Hz";
        } else if (unit.equals("Pa")) {
            String unitPressure = mSharedPreferences.getString("unit_pressure", "millibar");
            if (unitPressure.equals("millibar")) {
                // Millibar and hectopascal both divide pascals by 100, so 101325 Pa shows as 1013.
                // Inches of mercury divide by 3386.375, and 29.92 is shown as ' 30 inHg'.
                strOut = String.format("%3d",(int) Math.round(value / 100)) + " mb";
            } else if (unitPressure.equals("hectopascal")) {
                strOut = String.format("%3d",(int) Math.round(value / 100)) + " hPa";
            } else if (unitPressure.equals("inch of mercury")) {
                strOut = String.format("%3d",(int) Math.round(value / 3386.375)) + " inHg";
            }
        } else if (unit.equals("M")) {
            strOut = ConvertDistanceHeight(value);
        } else if (unit.equals("KM")) {
            // Kilometres are scaled so that ConvertDistanceHeight receives metres, like the "M"
            // branch.
            strOut = ConvertDistanceHeight(value * 1000);
        } else if (unit.equals("Watts/M^2")) {
            strOut = String.format("%.2f", value) + " W/m²";
        } else if (unit.equals("Deg") || unit.equals("DegT") || unit.equals("DegM")) {
            // Any direction preference other than 'degree' gives the compass name instead of a
            // number.
            String unitWindDirection = mSharedPreferences.getString("unit_winddirection", "degree");
            if (unitWindDirection.equals("degree")) {
                strOut = String.format("%3d",(int) Math.round(value)) + "°";
            } else {
                strOut = ConvertWindDirection(value);
            }
        } else if (unit.equals("M^2/Sec^2")) {
            strOut = String.format("%.2f", value) + " m²/s²";
        } else if (unit.equals("%_chance")) {
            strOut = String.format("%3d",(int) Math.round(value)) + "%";
        } else if (unit.equals("%")) {
            strOut = String.format("%3d",(int) Math.round(value)) + "%";
        } else if (unit.equals("Y/N")) {
            // Only exact 1 and 0 are matched; any other value leaves the empty string.
            if (value == 1) {
                strOut = "Yes";
            } else if (value == 0) {
                strOut = "No";
            }
        } else if (unit.equals("Pa/Sec")) {
            strOut = String.format("%.2f", value) + " Pa/s";
        } else if (unit.equals("J/Kg")) {
            strOut = String.format("%.2f", value) + " J/kg";
        } else if (unit.equals("M^2/Sec")) {
            strOut = String.format("%.2f", value) + " m²/s";
        } else if (unit.equals("mm/hour")) {
            // The height preference also chooses the rain-rate unit. Metric shows mm/h; anything
            // else converts at 25.4 mm per inch, so 12.7 mm/h gives 0.50 in/h.
            String unitHeight = mSharedPreferences.getString("unit_height", "meter");
            if (unitHeight.equals("meter")) {
                strOut = String.format("%3d",(int) Math.round(value)) + " mm/h";
            } else {
                strOut = String.format("%.2f",  value / 25.4) + " in/h";
            }
        } else if (unit.equals("mm")) {
            strOut = ConvertDistanceHeight(value / 1000);
        } else if (unit.equals("number")) {
            strOut = Double.toString(value);
        } else {
            strOut = Double.toString(value);
        }
        return strOut;
    }


    /**
     * Only the 'datetime' label is reformatted; anything else comes back unchanged. Joda's
     * DateTime parses the string and throws IllegalArgumentException on text it cannot read. KK is
     * the 0–11 hour with 'a' for AM/PM, so 13:05 shows as 01:05PM.
     */
    public static String convert(String unit, String value) {
        String strOut = "";
        boolean useGmt = mSharedPreferences.getBoolean("use_gmt", false);
        if (unit.equals("datetime")) {
            DateTimeZone dtInput = DateTimeZone.getDefault();
            DateTimeZone dtUTC   = DateTimeZone.UTC;

            DateTime dtDefault = new DateTime(value);
            if (useGmt) {
                strOut = dtDefault.withZone(dtUTC).toString("yyyy/MM/dd KK:mm:ssa zz");
            } else {
                strOut = dtDefault.withZone(dtInput).toString("YYYY/MM/dd KK:mm:ssa zz");
            }
        } else {
            strOut = value;
        }
        return strOut;
    }

    /**
     * Takes metres and picks a scale within the preferred system, returning an empty string for
     * any other height preference. Metric: 0.05 m gives ' 50 mm', and above 10000 m the result is
     * in km. Feet: under 1 ft shows inches, up to 5280 ft shows feet, and beyond that miles, so
     * 2000 m = 6561.7 ft × 0.00018939 ≈ 1.24, shown as '  1 mi'.
     */
    public static String ConvertDistanceHeight(double value) {
        String strOut = "";

        String unitHeight = mSharedPreferences.getString("unit_height", "meter");
        if (unitHeight.equals("meter")) {
            if (value <= 0.1) { // mm
                strOut = String.format("%3d",(int) Math.round(value * 1000)) + " mm";
            } else if (value <= 0.1) { // cm
                strOut = String.format("%3d",(int) Math.round(value * 100)) + " cm";
            } else if (value <= 10000) { // meters
                strOut = String.format("%3d",(int) Math.round(value)) + " m";
            } else { // KM
                strOut = String.format("%3d",(int) Math.round(value / 1000)) + " km";
            }
        } else if (unitHeight.equals("feet")) {
            double dValueFt = value * 3.2808399;
            if (dValueFt < 1) {
                dValueFt = dValueFt * 12;
                strOut = String.format("%3d",(int) Math.round(dValueFt)) + " in";
            } else if (dValueFt <= 5280) { // ft
                strOut = String.format("%3d",(int) Math.round(dValueFt)) + " ft";
            } else { // mile
                double dValueMiles = dValueFt * 0.00018939;
                strOut = String.format("%3d",(int) Math.round(dValueMiles)) + " mi";
            }
        }
        return strOut;
    }

    /**
     * Splits the circle into 16 sectors of 22.5°, each centred on a compass point. North wraps
     * around zero, so any value above 348.75 or at most 11.25 (including negatives) gives N. For
     * example, 200° falls in (191.25, 213.75] and gives SSW. NaN fails every comparison and
     * returns an empty string.
     */
    public static String ConvertWindDirection(double value) {
        String strOut = "";

        if ((value > 348.75) || (value <= 11.25)) {// N
            strOut = "N";
        } else if ((value > 11.25) && (value <= 33.75)) { // NNE
            strOut = "NNE";
        } else if ((value > 33.75) && (value <= 56.25)) { // NE
            strOut = "NE";
        } else if ((value > 56.25) && (value <= 78.75)) { // ENE
            strOut = "ENE";
        } else if ((value > 78.75) && (value <= 101.25)) { // E
            strOut = "E";
        } else if ((value > 101.25) && (value <= 123.75)) { // ESE
            strOut = "ESE";
        } else if ((value > 123.75) && (value <= 146.25)) { // SE
            strOut = "SE";
        } else if ((value > 146.25) && (value <= 168.75)) { // SSE
            strOut = "SSE";
        } else if ((value > 168.75) && (value <= 191.25)) { // S
            strOut = "S";
        } else if ((value > 191.25) && (value <= 213.75)) { // SSW
            strOut = "SSW";
        } else if ((value > 213.75) && (value <= 236.25)) { // SW
            strOut = "SW";
        } else if ((value > 236.25) && (value <= 258.75)) { // WSW
            strOut = "WSW";
        } else if ((value > 258.75) && (value <= 281.25)) { // W
            strOut = "W";
        } else if ((value > 281.25) && (value <= 303.75)) { // WNW
            strOut = "WNW";
        } else if ((value > 303.75) && (value <= 326.25)) { // NW
            strOut = "NW";
        } else if ((value > 326.25) && (value <= 348.75)) { // NNW
            strOut = "NNW";
        }
        return strOut;
    }
}
