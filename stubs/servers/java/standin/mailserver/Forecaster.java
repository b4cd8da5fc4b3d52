package standin.mailserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in mail server, weather part: computes the forecast that answers a `wx` request.
 *
 * The request (input.JSON, written by WeatherRequestActivity) holds `Days`, `Hourly`, `STATIONS`
 * (NAME, LATITUDE, LONGITUDE), `Parameters` (codes) and, when the app wants the parameter
 * descriptions, `Update`. The answer (output.JSON, read by TopLevelWeatherActivity) holds
 * `version`, `ref_time` (the request time cut down to a whole step, UTC), `interval` (hours per
 * step), `Update` when asked (code -> [label, description, unit]) and one object per station:
 * code -> one value per step for Days x 24 / Hourly steps, ICON (picture 1-62) always included.
 * The values come from a small model of the atmosphere driven only by latitude, longitude and
 * the time of each step (sun height, season, slow moving pressure systems), so the same request
 * at the same time always gets the same forecast. Codes it does not know are left out.
 */
public class Forecaster {

    static final String VERSION = "1.1";

    /** The parameters this server computes: code -> label, description, unit. */
    static final Map<String, String[]> PARAMETERS = new LinkedHashMap<String, String[]>();

    static {
        PARAMETERS.put("TMP", new String[] { "Surface Temperature", "The temperature at the surface", "K" });
        PARAMETERS.put("PTMP", new String[] { "Perceived Temperature", "the temperature felt when considering the effect of humidity", "K" });
        PARAMETERS.put("PRMSL", new String[] { "Mean Sea Level Pressure", "pressure extrapolated to sea level", "Pa" });
        PARAMETERS.put("WNDSPD", new String[] { "Wind Speed", "The speed of the wind", "M/Sec" });
        PARAMETERS.put("WNDDIR", new String[] { "Wind Direction(True)", "the direction of the wind in degrees from true north", "DegT" });
        PARAMETERS.put("GUST", new String[] { "Wind Gust", "the speed of the strongest gusts", "M/Sec" });
        PARAMETERS.put("TCLC", new String[] { "Total Cloud Cover", "percentage of total cloud for all cloud types", "%" });
        PARAMETERS.put("CRAIN", new String[] { "Raining? (Y/N)", "Is it raining", "Y/N" });
        PARAMETERS.put("PRATE", new String[] { "Total Precipitation", "the total precipitation over the forecast interval", "mm" });
        PARAMETERS.put("CICEP", new String[] { "Ice Pellets? (Y/N)", "Is it hailing?(Y/N)", "Y/N" });
        PARAMETERS.put("CFRZR", new String[] { "Freezing Rain? (Y/N)", "Is there freezing rain?(Y/N)", "Y/N" });
        PARAMETERS.put("CSNOW", new String[] { "Snowing? (Y/N)", "Is it snowing?(Y/N)", "Y/N" });
        PARAMETERS.put("HTSGW", new String[] { "Wave Height", "average height of the highest third of waves", "M" });
        PARAMETERS.put("DIRPW", new String[] { "Wave Direction(True)", "direction the wave is coming from measured from true north", "DegT" });
        PARAMETERS.put("PERPW", new String[] { "Wave Period", "the average time between significant wave crests", "s" });
        PARAMETERS.put("VIS", new String[] { "Visibility", "largest distance you can see", "M" });
        PARAMETERS.put("UVI", new String[] { "UV Index ", "a measure of the intensity of UV radiation", "number" });
        PARAMETERS.put("DEWP", new String[] { "Dew Point", "temperature at which water condenses given the current humidity", "K" });
        PARAMETERS.put("4LFTX", new String[] { "Atmospheric Instablity", "negative number means higher atmospheric instability", "number" });
        PARAMETERS.put("THP", new String[] { "Thunderstorm Probability", "an estimate of the thunderstorm probability", "%_chance" });
    }

    /** Takes the request's input.JSON text and returns the output.JSON text. */
    public static String forecast(String inputJson) {
        return forecast(inputJson, System.currentTimeMillis());
    }

    /** The same, for a request made at the given time (milliseconds since the epoch). */
    public static String forecast(String inputJson, long nowMillis) {
        JsonObject in = JsonParser.parseString(inputJson).getAsJsonObject();
        int days = in.has("Days") ? in.get("Days").getAsInt() : 3;
        int hourly = in.has("Hourly") ? in.get("Hourly").getAsInt() : 3;
        if (hourly < 1) {
            hourly = 1;
        }
        int steps = Math.max(1, days * 24 / hourly);
        long stepMillis = hourly * 3600000L;
        long refMillis = nowMillis / stepMillis * stepMillis;

        JsonObject out = new JsonObject();
        out.addProperty("version", VERSION);
        out.addProperty("ref_time", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(refMillis)));
        out.addProperty("interval", hourly);
        if (in.has("Update")) {
            JsonObject update = new JsonObject();
            for (Map.Entry<String, String[]> p : PARAMETERS.entrySet()) {
                JsonArray desc = new JsonArray();
                for (String s : p.getValue()) {
                    desc.add(s);
                }
                update.add(p.getKey(), desc);
            }
            out.add("Update", update);
        }
        JsonArray parameters = in.has("Parameters") ? in.getAsJsonArray("Parameters") : new JsonArray();
        JsonArray stations = in.has("STATIONS") ? in.getAsJsonArray("STATIONS") : new JsonArray();
        for (JsonElement e : stations) {
            JsonObject station = e.getAsJsonObject();
            double lat = station.get("LATITUDE").getAsDouble();
            double lon = station.get("LONGITUDE").getAsDouble();
            Sample[] samples = new Sample[steps];
            for (int i = 0; i < steps; i++) {
                samples[i] = new Sample(lat, lon, refMillis + i * stepMillis, hourly);
            }
            JsonObject values = new JsonObject();
            values.add("ICON", series(samples, "ICON"));
            for (JsonElement p : parameters) {
                String code = p.getAsString().toUpperCase();
                if (PARAMETERS.containsKey(code)) {
                    values.add(p.getAsString(), series(samples, code));
                }
            }
            out.add(station.get("NAME").getAsString(), values);
        }
        return new GsonBuilder().create().toJson(out);
    }

    private static JsonArray series(Sample[] samples, String code) {
        JsonArray a = new JsonArray();
        for (Sample s : samples) {
            a.add(s.value(code));
        }
        return a;
    }

    /** The weather at one place and time. */
    static final class Sample {
        final double tmp, dewp, ptmp, prmsl, wndspd, wnddir, tclc, prate, lftx, sunHeight, uvi;
        final boolean rain, snow, freezing, hail;

        Sample(double lat, double lon, long millis, int hours) {
            ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
            double dayOfYear = t.getDayOfYear();
            double hourUtc = t.getHour() + t.getMinute() / 60.0;
            double localHour = ((hourUtc + lon / 15.0) % 24 + 24) % 24;
            double absLat = Math.abs(lat);
            // sun: declination by season, height from the local solar hour
            double decl = -23.44 * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365.0);
            double sinHeight = Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(decl))
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(decl)) * Math.cos(Math.toRadians(15 * (localHour - 12)));
            sunHeight = Math.toDegrees(Math.asin(sinHeight));
            // pressure systems drift eastwards; their phase depends on where and when
            double hoursSinceEpoch = millis / 3600000.0;
            double phase = Math.toRadians(lon) * 2 + Math.toRadians(lat) * 3;
            double system = 0.6 * Math.sin(2 * Math.PI * hoursSinceEpoch / 131 + phase)
                    + 0.4 * Math.sin(2 * Math.PI * hoursSinceEpoch / 53 + 1.7 * phase);
            double gustiness = Math.sin(2 * Math.PI * hoursSinceEpoch / 37 + 0.5 * phase);
            // temperature: latitude, season (northern summer around day 172), time of day
            double season = Math.cos(2 * Math.PI * (dayOfYear - 172) / 365.0) * Math.signum(lat);
            double meanC = 28 - 0.4 * absLat + 10 * (absLat / 90) * season;
            double dailyC = 4 * Math.cos(2 * Math.PI * (localHour - 15) / 24);
            tmp = 273.15 + meanC + dailyC - 3 * system;
            tclc = clamp(50 + 60 * system, 0, 100);
            double humidity = clamp(0.55 + 0.4 * system, 0.1, 1);
            dewp = tmp - (1 - humidity) * 20;
            wndspd = Math.max(0, 5 + 6 * Math.abs(system) + 3 * gustiness);
            double prevailing = absLat < 30 ? 90 : 270;
            wnddir = ((prevailing + 70 * system + 30 * gustiness) % 360 + 360) % 360;
            double tmpC = tmp - 273.15;
            ptmp = tmpC > 26 ? tmp + (humidity - 0.4) * 8 : tmpC < 10 ? tmp - wndspd * 0.7 : tmp;
            prmsl = 101325 - 1800 * system;
            prate = tclc > 80 ? (tclc - 80) / 4 * hours / 3.0 : 0;
            lftx = 3 - 9 * system - 2 * Math.max(0, dailyC / 4);
            boolean wet = prate > 0.5;
            rain = wet && tmpC > 1;
            freezing = wet && tmpC <= 1 && tmpC > -1;
            snow = wet && tmpC <= -1;
            hail = freezing && wndspd > 10;
            uvi = sunHeight > 0 ? 12 * Math.sin(Math.toRadians(sunHeight)) * (1 - 0.7 * tclc / 100) : 0;
        }

        Number value(String code) {
            switch (code) {
            case "ICON": return icon();
            case "TMP": return round(tmp, 1);
            case "PTMP": return round(ptmp, 1);
            case "DEWP": return round(dewp, 1);
            case "PRMSL": return Math.round(prmsl);
            case "WNDSPD": return round(wndspd, 1);
            case "WNDDIR": return Math.round(wnddir);
            case "GUST": return round(wndspd * 1.4, 1);
            case "TCLC": return Math.round(tclc);
            case "CRAIN": return rain ? 1 : 0;
            case "CSNOW": return snow ? 1 : 0;
            case "CFRZR": return freezing ? 1 : 0;
            case "CICEP": return hail ? 1 : 0;
            case "PRATE": return round(prate, 1);
            case "HTSGW": return round(0.2 + 0.025 * wndspd * wndspd, 1);
            case "DIRPW": return Math.round(wnddir);
            case "PERPW": return round(4 + 0.5 * wndspd, 1);
            case "VIS": return prate > 0.5 ? 2000 + Math.round(100 * (10 - Math.min(10, prate))) : Math.round(24000 - 150 * tclc);
            case "UVI": return round(uvi, 1);
            case "4LFTX": return round(lftx, 1);
            case "THP": return Math.round(clamp((-lftx + 2) * 12, 0, 100));
            default: throw new IllegalArgumentException(code);
            }
        }

        /** The picture number (names in TopLevelWeatherActivity.WeatherIconEnum). */
        int icon() {
            boolean day = sunHeight > 0;
            boolean windy = wndspd > 10.8;
            boolean thunder = (rain || hail) && lftx < -2;
            if (thunder) {
                if (hail) return day ? 59 : 61;
                if (windy) return day ? 6 : 60;
                return tclc > 90 ? 5 : day ? 57 : 62;
            }
            if (tclc < 25) {
                if (windy) return day ? 13 : 17;
                return day ? 15 : 16;
            }
            boolean mostly = tclc >= 70;
            if (snow) {
                if (windy) return mostly ? 40 : day ? 23 : 51;
                return mostly ? (prate > 4 ? 10 : 38) : day ? 14 : 21;
            }
            if (freezing) {
                if (windy) return mostly ? 22 : day ? 26 : 27;
                return 9;
            }
            if (rain) {
                if (windy) return mostly ? 35 : day ? 24 : 25;
                return mostly ? 4 : day ? 3 : 18;
            }
            if (mostly) return windy ? 7 : 2;
            if (windy) return day ? 8 : 20;
            return day ? 1 : 19;
        }
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }
}
