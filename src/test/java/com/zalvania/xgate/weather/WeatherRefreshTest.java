/*
 * Checks how the weather screen obtains and shows forecasts. In the first test, a refresh writes
 * input.JSON to the outbound folder and a send/receive run against a local mail server returns
 * output.JSON. checkTable then compares the rendered tables cell by cell with that file. The other
 * tests skip the network and write output.JSON straight into the inbound folder. They trim or
 * empty parts of it to reach day splits, missing values, an unknown icon, broken input and
 * locations lacking some parameters. swipe drives touch gestures, and waitFor polls the connection
 * log.
 */
package com.zalvania.xgate.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.weather.LocationsRec;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.ui.weather.WeatherDatabase;
import com.zalvania.xgate.ui.weather.WeatherRequestActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.mailserver.Forecaster;
import standin.mailserver.MailServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherRefreshTest extends WxTest {

    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    /**
     * Set only by the test that starts a server; stopServer checks for null so the other tests
     * pass through it.
     */
    MailServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void refreshFetchesTheForecastAndShowsEachLocation() throws Exception {
        Config.loadRouters(); // the app's INI copy was just cleared
        UserAccount account = new UserAccount();
        account.setName("Carol");
        account.setUsername("carol");
        account.setPassword("pw");
        // Port 443 matches the port the server binds to below.
        account.setPort(443);
        account.save();
        server = new MailServer(serverDir.getRoot(), XGateApplication.APP_DOMAIN);
        server.addAccount("carol", "pw");
        server.start("127.0.0.1", 443);

        // default 3-hour steps: the forecast is small enough to arrive whole with its reply line
        prefs.edit().putBoolean("first_run", false).putBoolean("weather_success", true)
                .putString("unit_temperature", "Fahrenheit").putString("unit_windspeed", "miles per hour").commit();
        // A fresh GPS fix near Sydney becomes the "My Location" station at the head of the
        // request.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8568);
        fix.setLongitude(151.2153);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        WeatherDatabase db = new WeatherDatabase(app);
        db.mBeginTransaction();
        // Lima is inserted before Reykjavik, yet the expected request lists Reykjavik right after
        // My Location.
        db.insertLocationsTransac(new LocationsRec("Lima", -12.02189, -77.11432, 1, 1, 1000));
        db.insertLocationsTransac(new LocationsRec("Reykjavik", 63.985, -22.60556, 1, 1, 2000));
        db.mCommitTransaction();

        TopLevelWeatherActivity weather = open(TopLevelWeatherActivity.class, null);
        weather.findViewById(R.id.buttonRefresh).performClick();
        // Tapping refresh clears weather_success at once; it is true again only after the download
        // succeeds.
        assertFalse(prefs.getBoolean("weather_success", true));
        WeatherRequestActivity request = follow(weather, WeatherRequestActivity.class);
        // The request file lists the stations and the five parameters asked for.
        JSONObject input = new JSONObject(read(Config.WEATHER_OUTBOUND_DIR + "input.JSON"));
        assertEquals("[{\"NAME\":\"My Location\",\"LATITUDE\":-33.8568,\"LONGITUDE\":151.2153},"
                + "{\"NAME\":\"Reykjavik\",\"LATITUDE\":63.985,\"LONGITUDE\":-22.60556},"
                + "{\"NAME\":\"Lima\",\"LATITUDE\":-12.02189,\"LONGITUDE\":-77.11432}]", input.getJSONArray("STATIONS").toString());
        assertEquals("[\"TMP\",\"PTMP\",\"PRMSL\",\"WNDSPD\",\"WNDDIR\"]", input.getJSONArray("Parameters").toString());

        ConnectionActivity connection = follow(request, ConnectionActivity.class);
        TextView log = (TextView) connection.findViewById(R.id.log_text);
        connection.findViewById(R.id.send_receive_button).performClick();
        // Waits for the log to mention the weather download before asserting that it succeeded.
        waitFor(log, "weather download");
        assertTrue(log.getText().toString(), log.getText().toString().contains("Successful weather download"));
        assertTrue(prefs.getBoolean("weather_success", false));
        // A second send/receive finds the forecast already downloaded.
        connection.findViewById(R.id.send_receive_button).performClick();
        assertTrue(log.getText().toString().contains("Weather already downloaded"));

        JSONObject output = new JSONObject(read(Config.WEATHER_INBOUND_DIR + "output.JSON"));
        weather = open(TopLevelWeatherActivity.class, null);
        assertEquals("My Location", text(weather, R.id.textViewMyLocation));
        // Day 0 of the first location, checked against the same output.JSON the app read.
        checkTable(weather, output, "My Location", 0);

        // button2 moves to the second day; its heading is the reference time plus one day, in
        // local time.
        weather.findViewById(R.id.button2).performClick();
        DateTime ref = new DateTime(output.getString("ref_time"), DateTimeZone.UTC).withZone(DateTimeZone.getDefault());
        assertEquals(ref.plusDays(1).toString("E dd MMM y"), text(weather, R.id.TextViewMyForecastDate));
        checkTable(weather, output, "My Location", 1);

        View swipe = weather.findViewById(R.id.textViewSwype);
        // Swiping from x 300 to 20 moves to the next location, Reykjavik, and keeps the chosen
        // day; the reverse swipe returns to My Location.
        swipe(swipe, 300, 20);
        assertEquals("Reykjavik", text(weather, R.id.textViewMyLocation));
        // 63.985 gives 0.985 × 60 = 59.100 minutes and 22.60556 gives 36.334 minutes, with the
        // longitude degrees padded to three digits.
        assertEquals("63°59.100'N , 022°36.334'W", text(weather, R.id.textViewMyLocationCoordinates));
        checkTable(weather, output, "Reykjavik", 1);
        swipe(swipe, 20, 300);
        assertEquals("My Location", text(weather, R.id.textViewMyLocation));
    }

    @Test
    public void aForecastStartingAtLocalMidnightShowsOnlyDaysWithData() throws Exception {
        DateTimeZone zone = DateTimeZone.getDefault();
        // The default zone is global, so it is restored in finally; at UTC+6 the reference below
        // is local midnight.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(6));
        try {
            prefs.edit().putBoolean("first_run", false).putBoolean("get_current_location", false).commit();
            WeatherDatabase db = new WeatherDatabase(app);
            db.mBeginTransaction();
            db.insertLocationsTransac(new LocationsRec("Lima", -12.02189, -77.11432, 1, 1, 1000));
            db.mCommitTransaction();
            // two days of 3-hour steps from local midnight: 00:00 on the 18th to 21:00 on the 19th
            long midnight = new DateTime(2026, 12, 18, 0, 0, DateTimeZone.getDefault()).getMillis();
            // The generated forecast goes where the app reads downloaded forecasts, so the screen
            // opens on it without a refresh.
            Files.write(new File(Config.WEATHER_INBOUND_DIR + "output.JSON").toPath(), Forecaster.forecast("{\"Days\":2,\"Hourly\":3,"
                    + "\"STATIONS\":[{\"NAME\":\"Lima\",\"LATITUDE\":-12.02,\"LONGITUDE\":-77.11}],\"Parameters\":[\"TMP\"]}", midnight)
                    .getBytes("UTF-8"));

            TopLevelWeatherActivity weather = open(TopLevelWeatherActivity.class, null);
            LinearLayout days = (LinearLayout) weather.findViewById(R.id.linearLayoutButtonsDay);
            // The 18th is a Friday; the steps end at 21:00 on the 19th, so a second day button
            // shows and the third is hidden.
            assertEquals("Fri", ((TextView) days.getChildAt(0)).getText().toString());
            assertEquals(View.VISIBLE, days.getChildAt(1).getVisibility());
            assertEquals(View.GONE, days.getChildAt(2).getVisibility());
        } finally {
            DateTimeZone.setDefault(zone);
        }
    }

    @Test
    public void withoutAUsableForecastTheScreenIgnoresTapsAndSwipes() throws Exception {
        prefs.edit().putBoolean("first_run", false).putBoolean("get_current_location", false)
                .putString("last_update_time_utc", "No data").commit();
        WeatherDatabase db = new WeatherDatabase(app);
        db.mBeginTransaction();
        db.insertLocationsTransac(new LocationsRec("Lima", -12.02189, -77.11432, 1, 1, 1000));
        db.mCommitTransaction();
        TopLevelWeatherActivity weather = open(TopLevelWeatherActivity.class, null);
        // The stored text "No data" is split across the date and time fields as " No " and "data".
        assertEquals(" No ", text(weather, R.id.textViewLastUpdatedDate));
        assertEquals("data", text(weather, R.id.textViewLastUpdatedTime));
        // With no forecast, the day button and the swipe must not throw; nothing else is asserted
        // about them.
        weather.findViewById(R.id.button2).performClick();
        swipe(weather.findViewById(R.id.textViewSwype), 300, 20);

        // an answer cut short in transfer, then one without any station
        String lima = Forecaster.forecast("{\"Days\":1,\"STATIONS\":[{\"NAME\":\"Lima\",\"LATITUDE\":-12.02,\"LONGITUDE\":-77.11}],\"Parameters\":[\"TMP\"]}");
        String none = Forecaster.forecast("{\"Days\":1,\"STATIONS\":[],\"Parameters\":[\"TMP\"]}");
        // First half of a valid forecast, then a forecast with no stations; both must raise the
        // parsing error dialog.
        for (String output : new String[] { lima.substring(0, lima.length() / 2), none }) {
            write(output);
            weather = open(TopLevelWeatherActivity.class, null);
            assertEquals("Error reading the weather data, please try to refresh them.", message(dialog("Parsing error")));
            // Drawing the whole window into a 480×800 bitmap runs the views' draw code on the
            // failed data.
            weather.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            weather.findViewById(R.id.button2).performClick();
            swipe(weather.findViewById(R.id.textViewSwype), 300, 20);
        }
    }

    @Test
    public void aLongForecastWithShortValuesAndAnUnknownIconFillsEachDay() throws Exception {
        // use_gmt is on, and the expected hour labels below are formatted in UTC.
        prefs.edit().putBoolean("first_run", false).putBoolean("get_current_location", false).putBoolean("use_gmt", true).commit();
        WeatherDatabase db = new WeatherDatabase(app);
        db.mBeginTransaction();
        db.insertLocationsTransac(new LocationsRec("Lima", -12.02189, -77.11432, 1, 1, 1000));
        db.mCommitTransaction();
        // 8 days of 3-hour steps from 03:00 UTC reach 9 days; TMP holds only 4 values, and the
        // first picture of the second day (step 7) has no drawable
        DateTime ref = new DateTime(2026, 12, 18, 3, 0, DateTimeZone.UTC);
        JSONObject output = new JSONObject(Forecaster.forecast("{\"Days\":8,\"Hourly\":3,"
                + "\"STATIONS\":[{\"NAME\":\"Lima\",\"LATITUDE\":-12.02,\"LONGITUDE\":-77.11}],\"Parameters\":[\"TMP\"]}", ref.getMillis()));
        JSONArray tmp = output.getJSONObject("Lima").getJSONArray("TMP");
        // Only the first four temperature values remain, so later columns must show No data.
        output.getJSONObject("Lima").put("TMP", new JSONArray().put(tmp.get(0)).put(tmp.get(1)).put(tmp.get(2)).put(tmp.get(3)));
        // Icon 0 at step 7, the first step of the second day.
        output.getJSONObject("Lima").getJSONArray("ICON").put(7, 0);
        write(output.toString());

        TopLevelWeatherActivity weather = open(TopLevelWeatherActivity.class, null);
        LinearLayout days = (LinearLayout) weather.findViewById(R.id.linearLayoutButtonsDay);
        // The 64 steps end at 00:00 on the 26th (63 × 3 h = 189 h after 03:00 on the 18th), so the
        // button at index 7 exists and carries the 25th's weekday.
        assertEquals(ref.plusDays(7).dayOfWeek().getAsShortText(), ((TextView) days.getChildAt(7)).getText().toString());
        TableLayout table = (TableLayout) weather.findViewById(R.id.tableLayoutWeather);
        // Day 0 holds steps 0–6, 03:00 to 21:00 UTC, so seven columns; column 3 is the last kept
        // value and column 4 the first missing one.
        assertEquals(7, ((TableRow) table.getChildAt(4)).getChildCount());
        assertFalse(cell(table, 4, 3).equals("No data"));
        assertEquals("No data", cell(table, 4, 4));

        weather.findViewById(R.id.button2).performClick();
        // Day 1 starts with step 7, 21 hours after the reference, which is 00:00 on the 19th.
        assertEquals(ref.plusHours(21).toString("ha"), cell(table, 0, 0));
        ImageView unknown = (ImageView) ((TableRow) table.getChildAt(1)).getChildAt(0);
        // The unknown picture falls back to weather_empty.
        assertEquals(R.drawable.weather_empty, shadowOf(unknown.getDrawable()).getCreatedFromResId());
        // Column 7 of day 1 is step 14, past the four kept values.
        assertEquals("No data", cell(table, 4, 7));
    }

    @Test
    public void eachLocationShowsItsOwnParametersOnEveryDay() throws Exception {
        prefs.edit().putBoolean("first_run", false).putBoolean("get_current_location", false).putBoolean("use_gmt", true).commit();
        WeatherDatabase db = new WeatherDatabase(app);
        db.mBeginTransaction();
        db.insertLocationsTransac(new LocationsRec("Lima", -12.02189, -77.11432, 1, 1, 1000));
        db.insertLocationsTransac(new LocationsRec("Reykjavik", 63.985, -22.60556, 1, 1, 2000));
        db.mCommitTransaction();
        // the server sends no pictures and no wind for Lima, and the app drops empty parameters
        DateTime ref = new DateTime(2026, 12, 18, 3, 0, DateTimeZone.UTC);
        JSONObject output = new JSONObject(Forecaster.forecast("{\"Days\":2,\"Hourly\":3,\"STATIONS\":["
                + "{\"NAME\":\"Reykjavik\",\"LATITUDE\":63.985,\"LONGITUDE\":-22.60556},"
                + "{\"NAME\":\"Lima\",\"LATITUDE\":-12.02,\"LONGITUDE\":-77.11}],\"Parameters\":[\"TMP\",\"WNDSPD\"]}", ref.getMillis()));
        // Lima gets empty ICON and WNDSPD arrays.
        output.getJSONObject("Lima").put("ICON", new JSONArray()).put("WNDSPD", new JSONArray());
        write(output.toString());

        TopLevelWeatherActivity weather = open(TopLevelWeatherActivity.class, null);
        assertEquals("Reykjavik", text(weather, R.id.textViewMyLocation));
        swipe(weather.findViewById(R.id.textViewSwype), 300, 20);
        assertEquals("Lima", text(weather, R.id.textViewMyLocation));
        TableLayout table = (TableLayout) weather.findViewById(R.id.tableLayoutWeather);
        TableLayout labels = (TableLayout) weather.findViewById(R.id.fixed_column);
        // With pictures and wind dropped, Lima keeps three rows in both the label column and the
        // value table, with the temperature label first.
        assertEquals(3, labels.getChildCount());
        assertEquals(3, table.getChildCount());
        assertEquals("Surface Temperature", cell(labels, 0, 0));

        weather.findViewById(R.id.button2).performClick();
        // On the second day the hour row is row 1, and row 2 has 8 columns, one per 3-hour step of
        // a full day.
        assertEquals(ref.plusHours(21).toString("ha"), cell(table, 1, 0));
        assertEquals(8, ((TableRow) table.getChildAt(2)).getChildCount());
    }

    private static void write(String output) throws Exception {
        Files.write(new File(Config.WEATHER_INBOUND_DIR + "output.JSON").toPath(), output.getBytes("UTF-8"));
    }

    /** Hours, pictures, temperature (°F) and wind (mph) of the given day, against output.JSON. */
    private void checkTable(TopLevelWeatherActivity weather, JSONObject output, String location, int day) throws Exception {
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTime ref = new DateTime(output.getString("ref_time"), DateTimeZone.UTC).withZone(zone);
        int interval = output.getInt("interval");
        JSONObject values = output.getJSONObject(location);
        // Collects the step indexes whose local date is the requested day; from a 03:00 reference
        // with 3-hour steps, day 0 gets 0–6 and day 1 gets 7–14.
        List<Integer> steps = new ArrayList<Integer>();
        // The length of TMP decides how many steps are scanned.
        for (int j = 0; j < values.getJSONArray("TMP").length(); j++) {
            if (ref.plusHours(interval * j).toLocalDate().equals(ref.toLocalDate().plusDays(day))) {
                steps.add(j);
            }
        }
        TableLayout table = (TableLayout) weather.findViewById(R.id.tableLayoutWeather);
        TableLayout labels = (TableLayout) weather.findViewById(R.id.fixed_column);
        // Label rows 2 and 11 pair with value rows 4 and 13.
        assertEquals("Surface Temperature", cell(labels, 2, 0));
        assertEquals("Wind Speed", cell(labels, 11, 0));
        TableRow pictures = (TableRow) table.getChildAt(1);
        assertEquals(steps.size(), pictures.getChildCount());
        for (int c = 0; c < steps.size(); c++) {
            int j = steps.get(c);
            assertEquals(ref.plusHours(interval * j).toString("ha"), cell(table, 0, c));
            // Icon codes are zero-padded into drawable names, for example 5 becomes weather_05,
            // and compared by resource id.
            String icon = String.format("weather_%02d", values.getJSONArray("ICON").getInt(j));
            int id = app.getResources().getIdentifier(icon, "drawable", app.getPackageName());
            assertEquals(icon, id, shadowOf(((ImageView) pictures.getChildAt(c)).getDrawable()).getCreatedFromResId());
            double kelvin = values.getJSONArray("TMP").getDouble(j);
            // Kelvin to Fahrenheit, rounded and right-aligned in three places: 293.15 K gives 68,
            // shown as " 68 °F".
            assertEquals(String.format("%3d", Math.round((kelvin - 273.15) * 1.8 + 32)) + " °F", cell(table, 4, c));
            double speed = values.getJSONArray("WNDSPD").getDouble(j);
            // Metres per second to miles per hour: 10 m/s × 3600 / 1609.344 = 22.37, shown as " 22
            // mph".
            assertEquals(String.format("%3d", Math.round(speed * 3600 / 1609.344)) + " mph", cell(table, 13, c));
        }
    }

    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    private static String text(TopLevelWeatherActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    /**
     * Sends down, a move at the midpoint and up along y = 30, 40 ms apart, then idles so the
     * gesture's effect reaches the views.
     */
    private static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 30, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 30, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 30, 0));
        idle();
    }

    private static void waitFor(TextView log, String text) throws InterruptedException {
        // The sleep sits in the update clause, so the log is checked once before the first pause;
        // the loop gives up after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (log.getText().toString().contains(text)) {
                return;
            }
        }
        fail("the weather run did not end:\n" + log.getText());
    }
}
