/*
 * Exercises the weather location editors through the UI for three coordinate formats: degrees with
 * decimal minutes, degrees minutes seconds, and decimal degrees. The "unit_coordinates" preference
 * picks which editor class opens, and screen maps that string to the class. manual reaches a
 * new-location editor through the locations list and the add screen, and add fills it and saves
 * it. reopen taps an existing entry to edit it, and check reads back the pickers and hemisphere
 * buttons. Stored values are read straight from WeatherDatabase to tie what was entered to what
 * was saved.
 */
package com.zalvania.xgate.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.weather.AddLocationActivity;
import com.zalvania.xgate.ui.weather.LocationsActivity;
import com.zalvania.xgate.ui.weather.SearchLocationActivity;
import com.zalvania.xgate.ui.weather.SetLocationActivity_dd;
import com.zalvania.xgate.ui.weather.SetLocationActivity_ddm;
import com.zalvania.xgate.ui.weather.SetLocationActivity_dms;
import com.zalvania.xgate.ui.weather.WeatherDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherLocationsTest extends WxTest {

    /**
     * These strings are both the stored "unit_coordinates" values and the keys screen maps to
     * editor classes.
     */
    static final String DDM = "degrees decimal minutes", DMS = "degrees minutes seconds", DD = "decimal degrees";
    /**
     * Picker ids in the order degrees, minutes, fraction of a minute; value arrays passed with
     * them follow the same order, so 51, 400 means 51.400 minutes.
     */
    static final int[] LAT_DDM = { R.id.numberPickerLatDeg, R.id.numberPickerLatMin, R.id.numberPickerLatMinDec };
    static final int[] LON_DDM = { R.id.numberPickerLonDeg, R.id.numberPickerLonMin, R.id.numberPickerLonMinDec };
    static final int[] LAT_DMS = { R.id.numberPickerLatDeg, R.id.numberPickerLatMin, R.id.numberPickerLatSec };
    static final int[] LON_DMS = { R.id.numberPickerLonDeg, R.id.numberPickerLonMin, R.id.numberPickerLonSec };
    /**
     * Decimal degrees use only a whole-degree picker and a fraction picker.
     */
    static final int[] LAT_DD = { R.id.numberPickerLatDeg, R.id.numberPickerLatDec };
    static final int[] LON_DD = { R.id.numberPickerLonDeg, R.id.numberPickerLonDec };

    @Test
    public void addByHandInEachFormatAndReopen() {
        // Paris is 48 + 51.400/60 = 48.856666… north, which the assertion below expects stored as
        // 48.85667.
        add(DDM, "Paris", LAT_DDM, new int[] { 48, 51, 400 }, false, LON_DDM, new int[] { 2, 21, 100 }, false);
        // Santiago's longitude is 70 + 40/60 + 8/3600 = 70.668888… west, expected stored as
        // -70.668889.
        add(DMS, "Santiago", LAT_DMS, new int[] { 33, 52, 8 }, true, LON_DMS, new int[] { 70, 40, 8 }, true);
        // Lima Sea's latitude, 33 with fraction 868 and south, is expected stored as -33.868.
        add(DD, "Lima Sea", LAT_DD, new int[] { 33, 868 }, true, LON_DD, new int[] { 77, 37 }, true);
        WeatherDatabase db = new WeatherDatabase(app);
        assertEquals(48.85667, db.getLocationLat("Paris"), 1e-9);
        assertEquals(-70.668889, db.getLocationLon("Santiago"), 1e-9);
        assertEquals(-33.868, db.getLocationLat("Lima Sea"), 1e-9);

        // Each reopen uses the unit the location was entered in, so the pickers must show the
        // entered values unchanged.
        prefs.edit().putString("unit_coordinates", DDM).commit();
        check(reopen("Paris"), LAT_DDM, new int[] { 48, 51, 400 }, false, LON_DDM, new int[] { 2, 21, 100 }, false);
        prefs.edit().putString("unit_coordinates", DMS).commit();
        check(reopen("Santiago"), LAT_DMS, new int[] { 33, 52, 8 }, true, LON_DMS, new int[] { 70, 40, 8 }, true);
        prefs.edit().putString("unit_coordinates", DD).commit();
        check(reopen("Lima Sea"), LAT_DD, new int[] { 33, 868 }, true, LON_DD, new int[] { 77, 37 }, true);
    }

    @Test
    public void editorsShowWhatWasSavedAndAnUnchangedSaveKeepsIt() {
        addReopenAndSaveUnchanged(DMS, "Kelp Bay", LAT_DMS, new int[] { 52, 7, 33 }, false, LON_DMS, new int[] { 4, 29, 51 }, true);
        addReopenAndSaveUnchanged(DDM, "Cape Rim", LAT_DDM, new int[] { 48, 59, 999 }, false, LON_DDM, new int[] { 2, 21, 401 }, false);
        addReopenAndSaveUnchanged(DD, "Salt Flats", LAT_DD, new int[] { 16, 22 }, true, LON_DD, new int[] { 68, 150 }, true);
        // 48°59.999' is 48°59'59.94": the rounded seconds carry into the minutes and degrees
        prefs.edit().putString("unit_coordinates", DMS).commit();
        // Longitude 2°21.401' gives 0.401 × 60 = 24.06 seconds, shown as 24.
        check(reopen("Cape Rim"), LAT_DMS, new int[] { 49, 0, 0 }, false, LON_DMS, new int[] { 2, 21, 24 }, false);
    }

    /**
     * Compares with zero tolerance, so any drift from turning the shown picker values back into
     * degrees on an untouched save would fail.
     */
    private void addReopenAndSaveUnchanged(String unit, String name, int[] latIds, int[] lat, boolean south, int[] lonIds, int[] lon, boolean west) {
        add(unit, name, latIds, lat, south, lonIds, lon, west);
        WeatherDatabase db = new WeatherDatabase(app);
        double savedLat = db.getLocationLat(name);
        double savedLon = db.getLocationLon(name);
        Activity set = reopen(name);
        check(set, latIds, lat, south, lonIds, lon, west);
        save(set);
        assertEquals(savedLat, db.getLocationLat(name), 0);
        assertEquals(savedLon, db.getLocationLon(name), 0);
    }

    @Test
    public void addByAirportSearchThenEditAndDelete() {
        LocationsActivity list = open(LocationsActivity.class, null);
        list.findViewById(R.id.buttonAddLocation).performClick();
        AddLocationActivity add = follow(list, AddLocationActivity.class);
        add.findViewById(R.id.buttonByAirportCode).performClick();
        SearchLocationActivity search = follow(add, SearchLocationActivity.class);
        ListView results = (ListView) search.findViewById(R.id.ListView01);
        // Before filtering, the list holds more than five airports; typing "syd" narrows it to
        // one.
        assertTrue(results.getCount() > 5);
        ((EditText) search.findViewById(R.id.EditText01)).setText("syd");
        assertEquals(1, results.getCount());
        assertEquals("YSSY, SYD\nSydney Kingsford Smith International Airport\nSydney, Australia", results.getItemAtPosition(0));
        // Picking the result opens the decimal-minutes editor, prefilled with the name in city -
        // country form and the airport's coordinates.
        results.performItemClick(null, 0, 0);
        SetLocationActivity_ddm set = follow(search, SetLocationActivity_ddm.class);
        assertEquals("Sydney - Australia", text(set, R.id.editTextLocationName));
        save(set);
        WeatherDatabase db = new WeatherDatabase(app);
        assertEquals(-33.946111, db.getLocationLat("Sydney - Australia"), 1e-4);
        assertEquals(151.177222, db.getLocationLon("Sydney - Australia"), 1e-4);

        // The airport latitude 33.946111 is 33°56.767'; setting the minutes to 50 below gives 33 +
        // 50.767/60 = 33.8461 south.
        Activity edit = reopen("Sydney - Australia");
        ((EditText) edit.findViewById(R.id.editTextLocationName)).setText("Sydney");
        ((NumberPicker) edit.findViewById(R.id.numberPickerLatMin)).setValue(50);
        save(edit);
        // After the edit and rename the count is still one, so the edit replaces the entry rather
        // than adding one.
        assertEquals(1, db.getActiveLocationsCount());
        assertEquals(-33.8461, db.getLocationLat("Sydney"), 1e-4);

        Activity delete = reopen("Sydney");
        delete.findViewById(R.id.buttonDeleteLocation).performClick();
        assertEquals("Are you sure you want remove Sydney", message(dialog("Remove location")));
        // The confirmation dialog is looked up by title again to press its delete button; the
        // editor then returns to the list and no locations remain.
        press(dialog("Remove location"), DialogInterface.BUTTON_POSITIVE);
        follow(delete, LocationsActivity.class);
        assertEquals(0, db.getActiveLocationsCount());
    }

    @Test
    public void takenNameAndZeroPositionAreRefused() {
        add(DDM, "Paris", LAT_DDM, new int[] { 48, 51, 400 }, false, LON_DDM, new int[] { 2, 21, 100 }, false);
        Activity set = manual(DDM);
        ((EditText) set.findViewById(R.id.editTextLocationName)).setText("Paris");
        // These coordinates are valid, so only the taken name makes the save fail.
        pick(set, LAT_DDM, new int[] { 10, 0, 0 }, LON_DDM, new int[] { 10, 0, 0 });
        set.findViewById(R.id.buttonAddLocation).performClick();
        assertEquals("Location cannot be saved as it already exists", message(dialog("Duplicate location")));

        set = manual(DDM);
        ((EditText) set.findViewById(R.id.editTextLocationName)).setText("Nowhere");
        // No picker is set, so the position is whatever a new editor opens with; the save is
        // refused as invalid.
        set.findViewById(R.id.buttonAddLocation).performClick();
        assertEquals("Please enter valid coordinates for the location", message(dialog("Invalid location")));
        // Neither refused save added a row: only Paris remains.
        assertEquals(1, new WeatherDatabase(app).getActiveLocationsCount());
    }

    /**
     * Sets the unit before opening so that screen returns the editor class for it; a new entry's
     * intent carries mAction 2, while reopen expects 5 for an edit.
     */
    private Activity manual(String unit) {
        prefs.edit().putString("unit_coordinates", unit).commit();
        LocationsActivity list = open(LocationsActivity.class, null);
        list.findViewById(R.id.buttonAddLocation).performClick();
        AddLocationActivity add = follow(list, AddLocationActivity.class);
        add.findViewById(R.id.buttonEnterLocationManually).performClick();
        Intent intent = shadowOf(add).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("mAction", 0));
        return open(screen(unit), intent);
    }

    /**
     * South and west click the S and W buttons, otherwise N and E are clicked, so the hemisphere
     * is always set explicitly.
     */
    private void add(String unit, String name, int[] latIds, int[] lat, boolean south, int[] lonIds, int[] lon, boolean west) {
        Activity set = manual(unit);
        ((EditText) set.findViewById(R.id.editTextLocationName)).setText(name);
        pick(set, latIds, lat, lonIds, lon);
        ((RadioButton) set.findViewById(south ? R.id.radioLatS : R.id.radioLatN)).performClick();
        ((RadioButton) set.findViewById(west ? R.id.radioLonW : R.id.radioLonE)).performClick();
        save(set);
    }

    /**
     * A save needs the add button and then the Confirm location dialog; success is a return to the
     * locations list with FLAG_ACTIVITY_CLEAR_TOP set.
     */
    private void save(Activity set) {
        set.findViewById(R.id.buttonAddLocation).performClick();
        press(dialog("Confirm location"), DialogInterface.BUTTON_POSITIVE);
        Intent back = shadowOf(set).getNextStartedActivity();
        assertEquals(LocationsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * One index walks both arrays, so latitude and longitude need the same number of pickers,
     * which holds for all three formats here.
     */
    private static void pick(Activity set, int[] latIds, int[] lat, int[] lonIds, int[] lon) {
        for (int i = 0; i < latIds.length; i++) {
            ((NumberPicker) set.findViewById(latIds[i])).setValue(lat[i]);
            ((NumberPicker) set.findViewById(lonIds[i])).setValue(lon[i]);
        }
    }

    /** Taps the name in the locations list and opens the editor it starts. */
    private Activity reopen(String name) {
        LocationsActivity list = open(LocationsActivity.class, null);
        ListView lv = (ListView) list.findViewById(R.id.listViewLocations);
        for (int i = 0; i < lv.getCount(); i++) {
            // Clicks the row whose label equals the name; the editor it starts is then read from
            // the list's next started activity.
            if (name.equals(lv.getItemAtPosition(i))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
            }
        }
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Editing an existing entry carries mAction 5 and opens the editor class for the current
        // unit preference, DDM when unset.
        assertEquals(5, intent.getIntExtra("mAction", 0));
        String unit = prefs.getString("unit_coordinates", DDM);
        assertEquals(screen(unit).getName(), intent.getComponent().getClassName());
        Activity set = open(screen(unit), intent);
        assertEquals(name, text(set, R.id.editTextLocationName));
        return set;
    }

    /**
     * Reads every picker named in the id arrays and compares them and the S and W buttons with the
     * expected values.
     */
    private static void check(Activity set, int[] latIds, int[] lat, boolean south, int[] lonIds, int[] lon, boolean west) {
        int[] shownLat = new int[lat.length];
        int[] shownLon = new int[lon.length];
        for (int i = 0; i < lat.length; i++) {
            shownLat[i] = ((NumberPicker) set.findViewById(latIds[i])).getValue();
            shownLon[i] = ((NumberPicker) set.findViewById(lonIds[i])).getValue();
        }
        assertArrayEquals(lat, shownLat);
        assertArrayEquals(lon, shownLon);
        assertEquals(south, ((RadioButton) set.findViewById(R.id.radioLatS)).isChecked());
        assertEquals(west, ((RadioButton) set.findViewById(R.id.radioLonW)).isChecked());
    }

    /**
     * Any unit string other than the DDM and DMS constants maps to the decimal-degrees editor.
     */
    private static Class<? extends Activity> screen(String unit) {
        return unit.equals(DDM) ? SetLocationActivity_ddm.class : unit.equals(DMS) ? SetLocationActivity_dms.class : SetLocationActivity_dd.class;
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }
}
