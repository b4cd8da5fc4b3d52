/*
 * Spherical navigation maths and coordinate text in degrees. Great-circle distance, bearing,
 * destination and intermediate points and the rhumb-line bearing work with central angles, and
 * distancetoNM and distancetoRadians convert those angles to and from nautical miles on one scale.
 * Converters turn decimal degrees or microdegree ints into fixed-width degree-minute or
 * degree-minute-second text, check it against a regex and fall back to a fixed string; the String
 * parsers read the degree-minute form back. The getCoordDec* getters split a value into integer
 * fields that the int-argument convert...ToDecimal methods rebuild, vector helpers combine
 * speed/direction pairs, and a nested InputFilter bounds integer edit fields.
 */
package com.zalvania.xgate.ui.weather;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static and the class keeps no mutable state; only InputFilterMinMax instances
 * hold fields.
 */
public class GeoMath {

    public static final double EARTH_MEAN_RADIUS_M = 6371000.79;
    public static final double EARTH_MEAN_RADIUS_NM = 34400.64837473002;

    /**
     * Great-circle distance between two points, in nautical miles.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double radLng1 = toRadians(lng1);
        double radLng2 = toRadians(lng2);

        double a = radLat1 - radLat2;
        double b = radLng1 - radLng2;

        // The haversine gives the central angle in radians, which distancetoNM scales: two equator
        // points 1 degree of longitude apart give 2·asin(sin(0.0087266)) = 0.017453 rad, or 60.0
        // NM; identical points give 0.
        return distancetoNM(2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))));
    }


    /**
     * Initial great-circle bearing from the first point to the second, in degrees.
     */
    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double radLng1 = toRadians(lng1);
        double radLng2 = toRadians(lng2);

        double a = radLat1 - radLat2;
        double b = radLng1 - radLng2;
        // Central angle in radians by the same haversine as distance(); the bearing formula below
        // divides by its sine.
        double d = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));

        // Takes the acos branch when the sine of the longitude change is positive (target to the
        // east), giving 0 to 180 degrees; otherwise 2π minus acos gives 180 to 360. Clamping to
        // [-1, 1] keeps rounding just outside it from giving NaN. A target due north on the
        // same longitude falls in the else branch and comes out as 360, not 0. Identical points
        // make d zero and the quotient 0/0.
        double theta = (Math.sin(radLng2 - radLng1) > 0 ? Math.acos(Math.max(-1, Math.min(1, (Math.sin(radLat2) - Math.sin(radLat1) * Math.cos(d)) / (Math.sin(d) * Math.cos(radLat1)))))
                : (2 * Math.PI - Math.acos(Math.max(-1, Math.min(1, (Math.sin(radLat2) - Math.sin(radLat1) * Math.cos(d)) / (Math.sin(d) * Math.cos(radLat1)))))));
        return toDegrees(theta);
    }


    /**
     * Destination point {lat, lng} from a start point, bearing and distance in nautical miles.
     */
    public static double[] destination(double lat1, double lng1, double bearing, double distance) {
        // Filled as {latitude, longitude} in degrees.
        double[] dest = {0, 0};
        double radLat1 = toRadians(lat1);
        double radLng1 = toRadians(lng1);
        double theta = toRadians(bearing);
        // distancetoRadians undoes distancetoNM, so a value from distance() maps back to the same
        // central angle: 60 NM gives 0.017453 rad.
        double d = distancetoRadians(distance);

        // Spherical law of cosines for the new latitude; with start 0,0, bearing 90 and 60 NM,
        // cos(theta) is about zero and lat2 comes out about 0.
        double lat2 = Math.asin(Math.sin(radLat1) * Math.cos(d) + Math.cos(radLat1) * Math.sin(d) * Math.cos(theta));
        // Adding 3π before the modulo (so the operand stays positive, as Java % keeps the
        // dividend's sign) and subtracting π after folds a longitude past the antimeridian back
        // into range: 190 degrees is 3.316 rad, plus 3π is 12.741, mod 2π is 0.175, minus π is
        // -2.967, i.e. -170 degrees; -190 degrees likewise gives 170.
        double lng2 = ((radLng1 + Math.atan2(Math.sin(theta) * Math.sin(d) * Math.cos(radLat1), Math.cos(d) - Math.sin(radLat1) * Math.sin(lat2)) + 3 * Math.PI) % (2 * Math.PI)) - Math.PI;

        // Finishing that example, atan2(0.017452, 0.99985) is 0.017453 rad, unchanged by the fold,
        // so the result is {0, 1}.
        dest[0] = toDegrees(lat2);
        dest[1] = toDegrees(lng2);
        return dest;
    }


    /**
     * Point at the given fraction along the great circle; type selects "lat" or "lng".
     */
    public static double intermediate(double lat1, double lng1, double lat2, double lng2, double fraction, String type) {
        double lat, lon;

        double radLat1 = toRadians(lat1);
        double radLng1 = toRadians(lng1);
        double radLat2 = toRadians(lat2);
        double radLng2 = toRadians(lng2);

        // first find the distance
        double d = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((radLat1 - radLat2) / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin((-radLng1 + radLng2) / 2), 2)));

        // A and B are the spherical interpolation weights: fraction 0 gives A = 1 and B = 0, so
        // the start point, and fraction 1 the end point. Identical points make d zero and both
        // weights 0/0.
        double A = Math.sin((1 - fraction) * d) / Math.sin(d);
        double B = Math.sin(fraction * d) / Math.sin(d);
        // Weighted sum of the two points as unit vectors in x, y, z, turned back into latitude and
        // longitude; between (0, 0) and (0, 90) at fraction 0.5, d is π/2, A = B = 0.7071, x = y =
        // 0.7071 and z = 0, giving latitude 0 and longitude 45.
        double x = A * Math.cos(radLat1) * Math.cos(radLng1) + B * Math.cos(radLat2) * Math.cos(radLng2);
        double y = A * Math.cos(radLat1) * Math.sin(radLng1) + B * Math.cos(radLat2) * Math.sin(radLng2);
        double z = A * Math.sin(radLat1) + B * Math.sin(radLat2);

        lat = Math.atan2(z, Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
        lon = Math.atan2(y, x);

        // type is matched exactly and case-sensitively; any other string returns 0 and a null
        // throws NullPointerException. Each call computes the point afresh, so a full position
        // takes one call per coordinate.
        if (type.equals("lat")) {
            return toDegrees(lat);
        } else if (type.equals("lng")) {
            return toDegrees(lon);
        }
        return 0;
    }


    /**
     * Rhumb-line bearing from the first point to the second, in degrees.
     */
    public static double loxo_bearing(double lat1, double lng1, double lat2, double lng2) {
        //degrees
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double radLng1 = toRadians(lng1);
        double radLng2 = toRadians(lng2);

        // Eastward and westward longitude change, each in [0, 2π) for inputs within ±180 degrees:
        // the added 2π keeps the dividend non-negative before Java's %.
        double dEast = (radLng2 - radLng1 + 2 * Math.PI) % (2 * Math.PI);
        double dWest = (radLng1 - radLng2 + 2 * Math.PI) % (2 * Math.PI);

        // Difference of Mercator-stretched latitudes, the rhumb line's north-south term; equal
        // latitudes give ln 1 = 0.
        double dPhi = Math.log(Math.tan(radLat2 / 2 + Math.PI / 4) / Math.tan(radLat1 / 2 + Math.PI / 4));
        // Goes east when that is the shorter way round, otherwise west with a negative east term:
        // from (0, 0) to (0, 10), dEast is 0.1745 and dWest 6.1087, so atan2(0.1745, 0) gives π/2.
        double tc = dWest > dEast ? Math.atan2(dEast, dPhi) : Math.atan2(-dWest, dPhi);

        // Brings atan2's -π to π into [0, 2π) before converting, so the example returns 90 and a
        // westward -π/2 becomes 270.
        return toDegrees((tc + 2 * Math.PI) % (2 * Math.PI));
    }


    /**
     * Parses text like 45°30.500'N into signed decimal degrees, south negative. An empty string
     * returns 0.00001 and text that fails the pattern returns the starting value 0.0001, so
     * neither throws; a null throws NullPointerException.
     */
    public static double convertLatitudeDegMinToDecimal(String lat_eng) {
        double lat_decimal = 0.0001;

        if(lat_eng.length()==0) {
            return 0.00001;
        }
        // Two-digit degrees 00 to 90, any two-digit minutes, exactly three decimals and N or S;
        // matches() needs the whole string to fit, so spaces or a lowercase letter fail.
        final String LATTITUDE_PATTERN = "([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]";

        Pattern latt_pattern = Pattern.compile(LATTITUDE_PATTERN);
        Matcher matcher = latt_pattern.matcher(lat_eng);

        if (matcher.matches()){
            // Splitting on ° and ' gives three tokens, e.g. [45, 30.500, N], and so 45 + 30.5 / 60
            // = 45.508333.
            String[] tokens = lat_eng.split("[°']");
            double lat_deg = Double.parseDouble(tokens[0]);
            double lat_min = Double.parseDouble(tokens[1]);

            lat_decimal = (lat_deg + lat_min / 60);

            // After the match the last token is N or S, so anything but N is S.
            if ( !tokens[2].equals("N") ) {
                lat_decimal = -1.0 * lat_decimal;
            }

        }

        return lat_decimal;
    }  // End of convertLatitudeDegMinToDecimal


    /**
     * Same scheme for longitude, east positive and west negative, with the same two sentinel
     * returns.
     */
    public static double convertLongitudeDegMinToDecimal(String lon_eng) {
        double lon_decimal = 0.0001;

        if(lon_eng.length()==0) {
            return 0.00001;
        }
        // Three-digit degrees 000 to 180, minutes 00 to 59, three decimals and E or W.
        final String LONGITUDE_PATTERN = "([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]";

        Pattern long_pattern = Pattern.compile(LONGITUDE_PATTERN);
        Matcher matcher = long_pattern.matcher(lon_eng);

        if (matcher.matches()) {
            String[] tokens = lon_eng.split("[°']");
            double lon_deg = Double.parseDouble(tokens[0]);
            double lon_min = Double.parseDouble(tokens[1]);
            lon_decimal = (lon_deg + lon_min / 60);

            // 008°15.250'W parses as 8 + 15.25 / 60 = 8.2541667 and is negated to -8.2541667.
            if ( !tokens[2].equals("E") ) {
                lon_decimal = -1.0 * lon_decimal;
            }

        }

        return lon_decimal;

    }  // End of convertLongitudeDegMinToDecimal


    /**
     * Formats a latitude in millionths of a degree as DD°MM.MMM'N/S, with the minutes cut to three
     * decimals rather than rounded.
     */
    public static String convertLatitudeE6toDegMin(int tmp_lat_cur_E6) {
        String strS_lat = "";
        String strLat_cur = "";
        // Integer division truncates toward zero, so -45500000 gives -45; Math.abs drops the sign
        // here and the hemisphere is taken from the raw value below.
        int lat_cur_deg = tmp_lat_cur_E6 / 1000000;
        if (Math.abs(lat_cur_deg) < 10) {
            strS_lat = "0" + String.valueOf(Math.abs(lat_cur_deg));
        } else {
            strS_lat = String.valueOf(Math.abs(lat_cur_deg));
        }

        // The leftover millionths times 60 / 1000000 are the minutes: 45508333 leaves 508333, or
        // 30.49998 minutes, and "30.49998000".substring(0, 6) prints 30.499.
        if (((Math.abs(tmp_lat_cur_E6) - Math.abs(tmp_lat_cur_E6) / 1000000 * 1000000) * 60.0 / 1000000.0) < 10.0) {
            // Minutes under 10 get a leading zero so the text keeps six characters: 3.0 becomes
            // "03.0000" and then 03.000; zero input prints 00°00.000'N.
            strLat_cur = (("0" + String.valueOf(((Math.abs(tmp_lat_cur_E6) - Math.abs(tmp_lat_cur_E6) / 1000000 * 1000000) * 60.0 / 1000000.0) + "000").substring(0, 6)));
        } else {
            strLat_cur = (String.valueOf(((Math.abs(tmp_lat_cur_E6) - Math.abs(tmp_lat_cur_E6) / 1000000 * 1000000) * 60.0 / 1000000.0) + "000").substring(0, 6));
        }

        String strOut = "";
        if (tmp_lat_cur_E6 >= 0) {
            strOut = strS_lat + "°" + strLat_cur + "'N";
        } else {
            strOut = strS_lat + "°" + strLat_cur + "'S";
        }

        final String LATTITUDE_PATTERN = "([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]";

        Pattern latt_pattern = Pattern.compile(LATTITUDE_PATTERN);
        Matcher matcher = latt_pattern.matcher(strOut);

        // Output failing the pattern is replaced by 00°00.001'N, for instance when the minutes
        // fall below 0.001 and Double.toString prints them in exponent form such as 6.0E-5, or
        // when the degrees reach 91.
        if (matcher.matches()){
            return strOut;
        } else {
            return "00°00.001'N";
        }

    } // End of convertLatitudeE6toDegMin

    public static String convertLongitudeE6toDegMin(int tmp_lon_cur_E6) {
        int lon_cur_deg = 0;
        String strLon_cur_deg = "";
        String strLon_cur = "";
        int tmp_lon_cur = tmp_lon_cur_E6;

        // A value past ±180 degrees is folded back once by 360: 190000000 becomes -170000000 and
        // prints as 170 degrees W.
        if (tmp_lon_cur > 180000000) {
            tmp_lon_cur = tmp_lon_cur - 360000000;
        }
        if (tmp_lon_cur < -180000000) {
            tmp_lon_cur = tmp_lon_cur + 360000000;
        }
        lon_cur_deg = tmp_lon_cur / 1000000;

        int cnt_tmp = ("00" + Math.abs(lon_cur_deg)).length();

        // "00" plus the degrees, cut to the last three characters, pads to three digits: 8 gives
        // 008, 45 gives 045 and 170 stays 170.
        strLon_cur_deg = ("00" + Math.abs(lon_cur_deg)).substring(cnt_tmp - 3, cnt_tmp);

        // Minutes come from the millionths left after the whole degrees and are cut to six
        // characters as in the latitude version.
        if ((Math.abs(tmp_lon_cur) - Math.abs(lon_cur_deg * 1000000)) * 60.0 / 1000000.0 < 10.0) {
            strLon_cur = "0" + String.valueOf((Math.abs(tmp_lon_cur) - Math.abs(lon_cur_deg * 1000000)) * 60.0 / 1000000.0) + "000";
            strLon_cur = strLon_cur.substring(0, 6);
        } else {
            strLon_cur = String.valueOf((Math.abs(tmp_lon_cur) - Math.abs(lon_cur_deg * 1000000)) * 60.0 / 1000000.0) + "000";
            strLon_cur = strLon_cur.substring(0, 6);
        }

        String strOut = "";
        if (tmp_lon_cur >= 0) {
            strOut = strLon_cur_deg + "°" + strLon_cur + "'E";
        } else {
            strOut = strLon_cur_deg + "°" + strLon_cur + "'W";
        }

        final String LONGITUDE_PATTERN = "([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]";

        Pattern long_pattern = Pattern.compile(LONGITUDE_PATTERN);
        Matcher matcher = long_pattern.matcher(strOut);
        // A failing string, for example minutes printed in exponent form as in the latitude
        // version, returns 000°00.001'E.
        if (matcher.matches()) {
            return strOut;
        } else {
            return "000°00.001'E";
        }

    } // End of convertLongitudeE6toDegMin


    /**
     * Formats decimal degrees as DD°MM.MMM'N/S, rounding the minutes to thousandths; 45.5083333
     * gives 45°30.500'N where the microdegree version prints 30.499.
     */
    public static String convertLatitudeDectoDegMin(double lat_cur) {
        double lat_deg = Math.floor(Math.abs(lat_cur));
        String strS_lat = "";
        if (Math.abs(lat_cur) < 10) {
            strS_lat = "0" + String.valueOf((int) Math.floor(Math.abs(lat_cur)));
        } else {
            strS_lat = String.valueOf((int) Math.floor(Math.abs(lat_cur)));
        }

        // Rounds at the third decimal: 0.5083333 · 60 = 30.499998, times 1000 is 30499.998,
        // rounded to 30500 and divided back to 30.5. Thousandths never print in exponent form, as
        // Double.toString switches to it only below 0.001.
        double lat_min = Math.round(((Math.abs(lat_cur) - lat_deg) * 60) * 1000d) / 1000d;
        // carry rounded-up minutes into degrees
        if (lat_min == 60) {
            // 10.99999999 rounds to 60.000 minutes and so prints as 11°00.000' instead of
            // 10°60.000'.
            lat_deg += 1.0;
            strS_lat = lat_deg < 10 ? "0" + (int) lat_deg : String.valueOf((int) lat_deg);
            lat_min = 0.0;
        }

        String strLat_cur = "";
        if (lat_min < 10) {
            // The padded text is cut to six characters: 30.5 becomes "30.5000" and then 30.500,
            // and 5.1 becomes "05.1000" and then 05.100.
            strLat_cur = ("0" + lat_min + "000").substring(0, 6);
        } else {
            strLat_cur = (lat_min + "000").substring(0, 6);
        }

        String strOut = "";
        // The sign of the raw input picks the hemisphere, as the degree and minute parts are built
        // from its absolute value.
        if (lat_cur >= 0.0) {
            strOut = strS_lat + "°" + strLat_cur + "'N";
        } else {
            strOut = strS_lat + "°" + strLat_cur + "'S";
        }

        final String LATTITUDE_PATTERN = "([0-8][0-9]|[9][0])°[0-9][0-9]\\.[0-9][0-9][0-9]'[NS]";

        Pattern latt_pattern = Pattern.compile(LATTITUDE_PATTERN);
        Matcher matcher = latt_pattern.matcher(strOut);
        if (matcher.matches()){
            return strOut;
        } else {
            return "00°00.001'N";
        }
    }


    public static String convertLongitudeDectoDegMin(double lon_cur) {
        double lon_cur_min = 0.0;
        int lon_cur_deg = 0;
        String strLon_cur_deg = "";
        String strLon_cur = "";
        // Out-of-range longitudes are shifted by 360 once, before the hemisphere and digits are
        // taken.
        if (lon_cur > 180.0) {
            lon_cur = lon_cur - 360.0;
        }
        if (lon_cur < -180.0) {
            lon_cur = lon_cur + 360.0;
        }
        int cnt_tmp = ("00" + (int) Math.floor(Math.abs(lon_cur))).length();

        lon_cur_deg = (int) Math.floor(Math.abs(lon_cur));
        // Pads the whole degrees to three digits, as in convertLongitudeE6toDegMin.
        strLon_cur_deg = ("00" + (int) Math.floor(Math.abs(lon_cur))).substring(cnt_tmp - 3, cnt_tmp);

        lon_cur_min = Math.round(((Math.abs(lon_cur) - lon_cur_deg) * 60) * 1000d) / 1000d;
        // carry rounded-up minutes into degrees
        if (lon_cur_min == 60) {
            // 179.99999999 rounds up to 180°00.000', which the pattern still allows.
            lon_cur_deg += 1;
            strLon_cur_deg = ("00" + lon_cur_deg).substring(("00" + lon_cur_deg).length() - 3);
            lon_cur_min = 0.0;
        }

        if (lon_cur_min < 10) {
            strLon_cur = ("0" + lon_cur_min + "000").substring(0, 6);
        } else {
            strLon_cur = (lon_cur_min + "000").substring(0, 6);
        }

        String strOut = "";
        if (lon_cur >= 0.0) {
            strOut = strLon_cur_deg + "°" + strLon_cur + "'E";
        } else {
            strOut = strLon_cur_deg + "°" + strLon_cur + "'W";
        }

        final String LONGITUDE_PATTERN = "([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]";

        Pattern long_pattern = Pattern.compile(LONGITUDE_PATTERN);
        Matcher matcher = long_pattern.matcher(strOut);
        // Anything failing the pattern, such as degrees above 180 left after the single shift,
        // returns 000°00.001'E.
        if (matcher.matches()){
            return strOut;
        } else {
            return "000°00.001'E";
        }
    }    // End of convertLongitudeDectoDegMin



    /**
     * Formats decimal degrees as DD°MM'SS"N/S with whole minutes and seconds, both floored,
     * carrying when the seconds reach 60.
     */
    public static String convertLatitudeDectoDegMinSec(double dec) {
        double lat_deg = Math.floor(Math.abs(dec));
        String strS_lat = "";
        if (lat_deg < 10) {
            strS_lat = "0" + String.valueOf((int) Math.floor(Math.abs(dec)));
        } else {
            strS_lat = String.valueOf((int) Math.floor(Math.abs(dec)));
        }

        double lat_min = Math.floor((Math.abs(dec) - lat_deg) * 60);
        String strLat_min = "";
        if (lat_min < 10) {
            // lat_min is a double, so "0" + 5.0 is "05.0" and the first two characters give 05;
            // 30.0 gives 30.
            strLat_min = ("0" + lat_min).substring(0, 2);
        } else {
            strLat_min = String.valueOf(lat_min).substring(0, 2);
        }

        // The 0.0051 added before flooring lifts values left just under a whole second by binary
        // rounding: 45.5083333 has 30.499998 minutes, so 30 minutes and 29.99988 + 0.0051 =
        // 30.00498 seconds, floored to 30, printing 45°30'30"N rather than 29".
        double lat_sec = Math.floor(((Math.abs(dec) - lat_deg) * 60 - lat_min) * 60 + 0.0051);

        String strLat_sec = "";
        if (lat_sec < 10) {
            strLat_sec = ("0" + lat_sec).substring(0, 2);
        } else {
            strLat_sec = String.valueOf(lat_sec).substring(0, 2);
        }

        // carry rounded-up seconds into minutes, and minutes into degrees
        if (lat_sec == 60) {
            // The seconds reach 60 once the leftover is 59.9949 or more; this check runs before
            // the minute check so a carry that makes 60 minutes also reaches the degrees.
            lat_min += 1.0;
            if (lat_min < 10) {
                strLat_min = ("0" + lat_min).substring(0, 2);
            } else {
                strLat_min = String.valueOf(lat_min).substring(0, 2);
            }
            strLat_sec = "00";
        }
        if(lat_min == 60) {
            lat_deg += 1.0;
            if (lat_deg < 10) {
                strS_lat = "0" + String.valueOf((int) lat_deg);
            } else {
                strS_lat = String.valueOf((int) lat_deg);
            }
            strLat_min = "00";

        }

        String strOut = "";
        if (dec >= 0.0) {
            strOut = strS_lat + "°" + strLat_min + "'" + strLat_sec + "\"N";
        } else {
            strOut = strS_lat + "°" + strLat_min + "'" + strLat_sec + "\"S";
        }

        // Minutes and seconds must be 00 to 59; a failure returns 00°00'01"N.
        final String LATTITUDE_PATTERN = "([0-8][0-9]|[9][0])°[0-5][0-9]'[0-5][0-9]\"[NS]";

        Pattern latt_pattern = Pattern.compile(LATTITUDE_PATTERN);
        Matcher matcher = latt_pattern.matcher(strOut);
        if (matcher.matches()){
            return strOut;
        } else {
            return "00°00\'01\"N";
        }
    }


    public static String convertLongitudeDectoDegMinSec(double dec) {

        // Longitude is first shifted by 360 once, as in the degree-minute formatter.
        if (dec > 180.0) {
            dec = dec - 360.0;
        }
        if (dec < -180.0) {
            dec = dec + 360.0;
        }
        double lon_deg = Math.floor(Math.abs(dec));

        int cnt_tmp = ("00" + (int) Math.floor(Math.abs(dec))).length();
        String strLon_deg = ("00" + (int) Math.floor(Math.abs(dec))).substring(cnt_tmp - 3, cnt_tmp);

        double lon_min = Math.floor((Math.abs(dec) - lon_deg) * 60);
        String strLon_min = "";
        // Tests the unfloored minutes, which are under 10 exactly when their floor is, so it picks
        // the same branch as lon_min < 10 would.
        if ((Math.abs(dec) - Math.floor(Math.abs(dec))) * 60 < 10) {
            strLon_min = ("0" + lon_min).substring(0, 2);
        } else {
            strLon_min = String.valueOf(lon_min).substring(0, 2);
        }

        double lon_sec = Math.floor((((Math.abs(dec) - lon_deg) * 60) - lon_min) * 60 + 0.0051);
        String strLon_sec = "";
        if (lon_sec < 10) {
            strLon_sec = ("0" + lon_sec).substring(0, 2);
        } else {
            strLon_sec = String.valueOf(lon_sec).substring(0, 2);
        }

        // carry rounded-up seconds into minutes, and minutes into degrees
        if (lon_sec == 60) {
            lon_min += 1.0;
            strLon_min = lon_min < 10 ? ("0" + lon_min).substring(0, 2) : String.valueOf(lon_min).substring(0, 2);
            strLon_sec = "00";
        }
        // 44.99999999 floors to 59 minutes and 60 seconds; both carries run and it prints as
        // 045°00'00"E.
        if (lon_min == 60) {
            lon_deg += 1.0;
            strLon_deg = ("00" + (int) lon_deg).substring(("00" + (int) lon_deg).length() - 3);
            strLon_min = "00";
        }

        String strOut = "";
        if (dec >= 0.0) {
            strOut = strLon_deg + "°" + strLon_min + "'" + strLon_sec + "\"E";
        } else {
            strOut = strLon_deg + "°" + strLon_min + "'" + strLon_sec + "\"W";
        }

        final String LONGITUDE_PATTERN = "([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]'[0-5][0-9]\"[EW]";

        Pattern long_pattern = Pattern.compile(LONGITUDE_PATTERN);
        Matcher matcher = long_pattern.matcher(strOut);
        if (matcher.matches()){
            return strOut;
        } else {
            return "000°00\'01\"E";
        }

    } // End of Method

    /**
     * Formats with %,.3f in the default locale, so decimal and grouping separators follow it
     * (45.508 in an English locale); the magnitude is printed and the sign picks the letter: -8.25
     * gives 8.250°S.
     */
    public static String convertLatitudeDectoDec(double dec) {
        String strS_lat = "";

        if (dec >= 0.0){
            strS_lat = String.format("%1$,.3f", Math.abs(dec)) + "°N";
        } else {
            strS_lat = String.format("%1$,.3f", Math.abs(dec)) + "°S";
        }
        return strS_lat;
    }

    /**
     * Same as the latitude version, with E for zero or positive and W for negative.
     */
    public static String convertLongitudeDectoDec(double dec) {
        String strS_lon = "";

        if (dec >= 0.0){
            strS_lon = String.format("%1$,.3f", Math.abs(dec)) + "°E";
        } else {
            strS_lon = String.format("%1$,.3f", Math.abs(dec)) + "°W";
        }

        return strS_lon;
    }

    // return lon/lat
    public static int getCoordDecDeg(double dec) {
        // Floors the magnitude, dropping the sign: -45.7 gives 45.
        return (int) Math.floor(Math.abs(dec));
    }

    // Minutes, thousandths of a minute, seconds and thousandths of a degree are rounded, and a
    // rounded part of 60 (or 1000) carries into the next unit; the editors round the position to
    // their unit first, so the degrees (floored) take that carry too.
    public static int getCoordDecMin(double dec) {
        // For 45.5083333, 0.5083333 · 60000 = 30499.998, rounded to 30500 and divided by 1000 to
        // 30 whole minutes.
        return (int) (Math.round((Math.abs(dec) - Math.floor(Math.abs(dec))) * 60000) / 1000);
    }

    public static int getCoordDecMinDec(double dec) {
        // Thousandths of a minute, rounded: 45.5083333 gives 30.49998 minutes, whole 30, and 500.
        return (int) (Math.round((Math.abs(dec) - Math.floor(Math.abs(dec))) * 60000) % 1000);
    }

    public static String getStrCoordDecMinDec(double dec) {
        int lat_cur_min_dec = 0;
        lat_cur_min_dec = getCoordDecMinDec(dec);
        // Pads to three digits so the thousandths read as a fraction: 5 gives 005 and 50 gives
        // 050.
        if(lat_cur_min_dec < 10) {
            return "00" + Integer.toString(lat_cur_min_dec);
        } else if (lat_cur_min_dec < 100) {
            return "0" + Integer.toString(lat_cur_min_dec);
        }
        return Integer.toString(lat_cur_min_dec);
    }

    public static int getCoordDecSec(double dec) {
        // Rounds the fraction to whole seconds, then keeps what is left after whole minutes:
        // 45.5083333 gives 1829.99988, rounded 1830, and 1830 % 60 = 30.
        return (int) (Math.round((Math.abs(dec) - Math.floor(Math.abs(dec))) * 3600) % 60);
    }

    public static int getCoordDecDec(double dec) {
        // Thousandths of a degree, rounded: 45.5083333 gives 45508.333 - 45000 = 508.333, so 508;
        // 45.9996 rounds to 1000 and % 1000 gives 0.
        return (int) (Math.round((Math.abs(dec) * 1000) - Math.floor(Math.abs(dec)) * 1000) % 1000);
    }

    public static String getStrCoordDecDec(double dec) {
        // Thousandths of a degree, rounded and padded to three digits: 45.05 gives 49.99999,
        // rounded 50, printed as 050.
        double dl_lat_cur_dec = Math.round((Math.abs(dec) - (int)Math.abs(dec))*1000d);
        if(dl_lat_cur_dec < 10) {
            return "00" + Integer.toString((int)dl_lat_cur_dec);
        } else if (dl_lat_cur_dec < 100) {
            return "0" + Integer.toString((int)dl_lat_cur_dec);
        }
        return Integer.toString((int)dl_lat_cur_dec);
    }

    public static double convertLatitudeDegMinToDecimal(int lat_cur_deg, int lat_cur_min, int lat_cur_min_dec, String hemisphere) {
        double lat_cur_dec_dd = 0.0;

        // Rebuilds the value split by getCoordDecDeg, getCoordDecMin and getCoordDecMinDec: 45, 30
        // and 500 give 45 + 0.5 + 0.0083333 = 45.508333.
        lat_cur_dec_dd = (double)lat_cur_deg + (double)lat_cur_min / 60 + (double)lat_cur_min_dec / 60000;

        // Only S, in either case, negates; N, an empty string or anything else stays positive, and
        // a null hemisphere throws.
        if(hemisphere.equalsIgnoreCase("S")) {
            lat_cur_dec_dd = -1.0 * lat_cur_dec_dd;
        }
        return lat_cur_dec_dd;
    }

    public static double convertLongitudeDegMinToDecimal(int lon_cur_deg, int lon_cur_min, int lon_cur_min_dec, String hemisphere) {
        double lon_cur_dec_dd = 0.0;

        lon_cur_dec_dd = (double)lon_cur_deg + (double)lon_cur_min / 60 + (double)lon_cur_min_dec / 60000;

        // Only W, in either case, negates the result.
        if(hemisphere.equalsIgnoreCase("W")) {
            lon_cur_dec_dd = -1.0 * lon_cur_dec_dd;
        }
        return lon_cur_dec_dd;
    }


    public static double convertLatitudeDegMinSecToDecimal(int lat_cur_deg, int lat_cur_min, int lat_cur_sec, String hemisphere) {
        double lat_cur_dec_dd = 0.0;

        // Whole seconds: 45, 30, 30 with S gives -(45 + 0.5 + 0.0083333) = -45.508333.
        lat_cur_dec_dd = (double)lat_cur_deg+(double)lat_cur_min/60+(double)lat_cur_sec/3600;

        if(hemisphere.equalsIgnoreCase("S")){
            lat_cur_dec_dd = -1.0*lat_cur_dec_dd;
        }
        return lat_cur_dec_dd;
    }

    public static double convertLongitudeDegMinSecToDecimal(int lon_cur_deg, int lon_cur_min, int lon_cur_sec, String hemisphere) {
        double lon_cur_dec_dd = 0.0;

        lon_cur_dec_dd = (double)lon_cur_deg+(double)lon_cur_min/60+(double)lon_cur_sec/3600;

        if(hemisphere.equalsIgnoreCase("W")){
            lon_cur_dec_dd = -1.0*lon_cur_dec_dd;
        }
        return lon_cur_dec_dd;
    }


    public static double convertLatitudeDegDecimalToDecimal(int lat_cur_deg, int lat_cur_dec, String hemisphere) {
        double lat_cur_dec_dd = 0.0;

        // Pairs with getCoordDecDec: 45 and 508 give 45.508.
        lat_cur_dec_dd = lat_cur_deg + (double)lat_cur_dec/1000;
        if(hemisphere.equalsIgnoreCase("S")){
            lat_cur_dec_dd = -1.0 * lat_cur_dec_dd;
        }
        return lat_cur_dec_dd;
    }

    public static double convertLongitudeDegDecimalToDecimal(int lon_cur_deg, int lon_cur_dec, String hemisphere) {
        double lon_cur_dec_dd = 0.0;

        lon_cur_dec_dd = lon_cur_deg + (double)lon_cur_dec/1000;
        if(hemisphere.equalsIgnoreCase("W")){
            lon_cur_dec_dd = -1.0 * lon_cur_dec_dd;
        }
        return lon_cur_dec_dd;
    }


    /**
     * Magnitude of the sum of two speed vectors with compass directions in degrees, 0 north and 90
     * east (x east via sine, y north via cosine): 3 at 0 plus 4 at 90 gives x = 4, y = 3 and 5.
     */
    public static double addSpeeds(double speed1, double dir1, double speed2, double dir2) {
        double comb_speed;
        double x_speed;
        double y_speed;

        double b = GeoMath.toRadians(dir1);
        double d = GeoMath.toRadians(dir2);

        double x_speed1=speed1*Math.sin(b);
        double x_speed2=speed2*Math.sin(d);
        double y_speed1=speed1*Math.cos(b);
        double y_speed2=speed2*Math.cos(d);

        x_speed=x_speed1+x_speed2;
        y_speed=y_speed1+y_speed2;

        comb_speed = Math.sqrt((x_speed*x_speed) + (y_speed*y_speed));

        return comb_speed;
    }


    public static double addDirections(double speed1, double dir1, double speed2, double dir2) {

        double comb_dir = 0.0;
        double x_speed;
        double y_speed;
        double b,d,x_speed1,x_speed2,y_speed1,y_speed2;

        b = GeoMath.toRadians(dir1);
        d = GeoMath.toRadians(dir2);
        x_speed1=speed1*Math.sin(b);
        x_speed2=speed2*Math.sin(d);
        y_speed1=speed1*Math.cos(b);
        y_speed2=speed2*Math.cos(d);

        x_speed=x_speed1+x_speed2;
        // add y components
        y_speed=y_speed1+y_speed2;


        // The branches turn atan's -90 to 90 into a compass direction by quadrant: north-east sums
        // use it as is, southern ones add 180 and north-western ones add 360. The example above
        // gives atan(4 / 3) = 53.13, and x = -1, y = 1 gives -45 + 360 = 315; a zero sum gives 0 /
        // 0 and so NaN.
        if ((x_speed>=0)&&(y_speed>=0)) {
            comb_dir = (Math.atan(x_speed/y_speed)*180/Math.PI);
        } else if ((x_speed>=0)&&(y_speed<0)) {
            comb_dir = 180.0+(Math.atan(x_speed/y_speed)*180/Math.PI);
        } else if ((x_speed<=0)&&(y_speed<0)) {
            comb_dir = 180.0+(Math.atan(x_speed/y_speed)*180/Math.PI);
        } else if ((x_speed<=0)&&(y_speed>0)) {
            comb_dir = 360.0 + (Math.atan(x_speed/y_speed)*180/Math.PI);
        }

        return comb_dir;
    }


    /**
     * Calculates speed over ground and course through water {sog, ctw}
     * for a heading, speed and drift direction/speed.
     */

    public static double[] calc_sog_ctw(double hog, double sog, double drift_dir, double drift_spd) {
        double[]  rgResult = {0.0, 0.0};
        double cap, drift_dir_rnd;

        // Back drift direction 180 degrees to drift vector
        drift_dir = (drift_dir + 180) % 360;

        // Convert angles to radians
        //radians
        cap = GeoMath.toRadians(hog);
        //radians
        drift_dir_rnd = GeoMath.toRadians(drift_dir);

        // sog and sinus distribution by drift/sog ratio

        double d_sin;
        double d_sog = 0.0;
        double d_drift = 0.0;
        double ctw = 0.0;

        // Ratio of the drift's component across the hog direction to sog. A zero sog makes this
        // infinite or NaN, and the steps below then end with both results zero.
        d_sin = drift_spd / sog * Math. sin(drift_dir_rnd - cap);
        // Above 1 means the crossing drift exceeds sog, e.g. 5 across with sog 4 gives 1.25; the
        // square root below then yields NaN too.
        if(Math.abs(d_sin) > 1.0 ) {
            ctw = 0.0;		// No solution
        } else {
            d_drift = cap + Math.asin(d_sin);
            // Keeps the angle in [0, 2π] before conversion: -π/6 becomes 5.7596 rad, or 330
            // degrees.
            if (d_drift < 0.0) {
                d_drift = d_drift + 2.0 * Math.PI;
            }
            if (d_drift > 2.0 * Math.PI) {
                d_drift = d_drift - 2.0 * Math.PI;
            }
            ctw = toDegrees(d_drift);
        } // End of else

        // d_sin is reused as the speed left along the track after removing the drift's component;
        // a negative value, or NaN when there is no solution above, sets both results to zero.
        d_sin = Math.sqrt(1 - Math.pow(d_sin,2)) * sog - Math.cos(drift_dir_rnd - cap) * drift_spd;

        if(d_sin < 0.0 || Double.isNaN(d_sin)) {
            d_sog = 0.0;		// No solution
            ctw = 0.0;
        } else {
            d_sog = d_sin;
        }

        // Worked case: hog 0, sog 10, drift_dir 90 (270 after the flip), drift_spd 5 gives d_sin
        // -0.5, ctw 330 and speed 0.866 · 10 - cos(270) · 5 = 8.660. A vector of 10 at 330 plus 5
        // at 90 is 8.660 at 0, so ctw is where to point the sog vector for the sum to follow hog,
        // and the first result is that sum's length.
        rgResult[0] = d_sog;
        rgResult[1] = ctw;
        return  rgResult;
    }

    public static double[] calc_sog_cog(double hog, double sog, double drift_dir, double drift_spd) {
        double[]  rgResult = {0.0, 0.0};
        double cap, drift_dir_rnd;

        // Back drift direction 180 degrees to drift vector
        drift_dir = (drift_dir + 180) % 360;

        // Convert angles to radians
        //radians
        cap = GeoMath.toRadians(hog);
        //radians
        drift_dir_rnd = GeoMath.toRadians(drift_dir);

        double sog_ms = Math.pow(drift_spd, 2) + Math.pow(sog, 2);
        // Law of cosines on the flipped drift: the length of the sog vector at hog minus the
        // flipped drift, which equals the sog vector plus drift_spd toward the given drift_dir.
        sog_ms = Math.sqrt(sog_ms - 2.0 * drift_spd * sog * Math.cos(cap - drift_dir_rnd));

        double d_drift = drift_spd * Math.sin(cap - drift_dir_rnd);

        // Angle of that sum measured from hog, added to cap.
        d_drift = cap + Math.atan2(d_drift, sog - drift_spd * Math.cos(cap - drift_dir_rnd));

        d_drift = d_drift % (2.0 * Math.PI);
        double cog = toDegrees(d_drift);

        // hog 0, sog 10, drift_dir 90, drift_spd 5: the root of 25 + 100 - 0 is 11.180, and
        // atan2(5, 10) = 0.4636 rad gives 26.57 degrees, the sum of 10 at 0 and 5 at 90.
        rgResult[0] = sog_ms;
        rgResult[1] = cog;
        return  rgResult;
    }


    public static double addDegrees(double dir1, double dir2) {
        double comb_dir = dir1 + dir2;
        // Subtracts 360 once, so inputs in [0, 360) give a result in [0, 360): 350 + 20 = 370
        // gives 10.
        return comb_dir >= 360.0 ? comb_dir - 360.0 : comb_dir;
    }


    public static double distancetoNM(double d) {
        // One arc-minute, π / 10800 rad, comes out as 1.0 NM.
        return (d * (3437.7467707849396));     // Earth's mean radius in nautical miles
    }

    public static double distancetoRadians(double distanceNM)
    {
        // The reciprocal of the distancetoNM factor: 60 NM gives 0.017453 rad, one degree.
        return (distanceNM * 0.0002908882086657216);   // radians per nautical mile
    }

    public static double toDegrees(double angle)
    {
        return angle * (180.0 / Math.PI);
    }

    public static double toRadians(double angle)
    {
        return angle * (Math.PI / 180.0);
    }

    /**
     * Android InputFilter that lets an edit through only when the whole resulting text parses as
     * an int within min and max inclusive.
     */
    public static class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Integer.parseInt throws NumberFormatException here for non-numeric bounds.
         */
        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The current text with the range being replaced, dstart to dend, removed.
                String srcString = dest.toString().substring(0,dstart)
                        + dest.toString().substring(dend,dest.toString().length());
                // Inserts the source text at dstart to form the text the edit would produce: with
                // dest "5" and 9 typed at the end, the candidate is 59.
                int input = Integer.parseInt(srcString.substring(0,dstart) + source.toString() + srcString.substring(dstart,srcString.length()));
                // null tells InputFilter to keep the edit as is; with bounds 0 and 59, 59 passes,
                // while typing another digit makes 590 and fails.
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // Returning "" replaces the incoming text with nothing, rejecting insertions whose
            // result is out of range or not a number, such as a lone minus sign. A deletion's
            // source is already empty, so deletions are never blocked, even when they leave an
            // empty field.
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Accepts the bounds in either order: (0, 59) and (59, 0) both allow 0 to 59.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

    }

}
