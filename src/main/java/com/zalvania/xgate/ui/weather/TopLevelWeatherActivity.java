/*
 * Shows a multi-day weather forecast table for the saved locations, built from a JSON file in the
 * inbound weather directory. onCreate wires the day, refresh and settings buttons, the swipe area
 * and the location dots, and runs the first-run and location dialogs. onResume reads and parses
 * the file into a WxWeatherOutput tree, picks the location and day, and calls fillWeatherScreen to
 * rebuild the table. Day-button taps change selectedButton and call updateWeatherScreen, which
 * rewrites the existing rows in place, while swipes change the location, save its name and
 * rebuild. The steps share state through fields such as wxWeatherOutput, mLocationId,
 * mSelectedLocation, selectedButton and the forecast index range, and through preference keys such
 * as first_run, use_gmt, last_update_time_utc and selected_location_name.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen activity whose fields carry the parsed forecast and the current selection between the
 * lifecycle callbacks, the click and swipe listeners and the dots view. onCreate runs first, and
 * it is where the listeners and the dots view are created.
 */
public class TopLevelWeatherActivity extends XGateActivity {

	private Context mContext;
	/**
	 * Queried by name for location sort orders, coordinates and location counts, and for the
	 * ordered parameter codes, labels and units that decide which table rows appear.
	 */
	private WeatherDatabase db;
	private AirportDatabase dba;
	private TextView textViewMyForecastDate;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;
	private ImageButton buttonRefresh;
	private ImageButton buttonSettings;
	private SharedPreferences sharedPreferences;
	/**
	 * Parsed content of the last good weather file. It is null before one is shown or after a file
	 * fails to parse, and the day and swipe listeners and the dots view return early on null.
	 */
	private WxWeatherOutput wxWeatherOutput;
	/**
	 * Index into wxWeatherOutput.locations.location, not a database id; every header and table
	 * method uses it to pick the shown location.
	 */
	private int mLocationId; //location to show
	/**
	 * Compared with each dot's index when drawing. onResume loads it from the chosen location's
	 * sortOrder, and swipes move it by one within the count of dots.
	 */
	private int mSelectedLocation; //keep track of current bindable object ready for showing weather and highlight on button array
	private long ref_time_milli;
	/**
	 * One-based day button number; button n covers the nth run of consecutive forecast steps that
	 * share a day of year.
	 */
	private int selectedButton;
	/**
	 * Draws one dot per counted location along the bottom of the root layout.
	 */
	private BottomCirclesView bottomCirclesView;
	/**
	 * Together with maxForecastValueId, the inclusive range of forecast step indices shown for the
	 * selected day. fillWeatherScreen and updateWeatherScreen both recompute the pair before using
	 * it.
	 */
	private int minForecastValueId;
	private int maxForecastValueId;

	/**
	 * Creates the views and listeners, then decides from preferences which setup dialogs to show.
	 * Parsing and drawing of forecast data wait for onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle("Weather");
		setContentView(R.layout.weather_toplevel);

		mContext = this;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The disclaimer screen is started only for the IRIDIUM app type and only while
		// show_disclaimer is unset or true; this screen keeps loading behind it.
		boolean show_disclaimer = sharedPreferences.getBoolean("show_disclaimer", true);
		if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
			if (show_disclaimer) {
				Intent i = new Intent();
				i.setClass(this, WeatherDisclaimerActivity.class);
				startActivity(i);
			}
		}

		db = new WeatherDatabase(this);
		dba = new AirportDatabase(this);

		// These look up views from the layout just set, so they must follow setContentView. The
		// listeners they attach read wxWeatherOutput only when tapped or swiped.
		initDayButtons();
		initRefreshButton();
		initSettingsButton();
		initSwypeDetection();

		// The dots view is added to the root layout ml. Invalidating it now draws nothing because
		// wxWeatherOutput is still null.
		RelativeLayout ml = (RelativeLayout) findViewById(R.id.ml);
		bottomCirclesView = new BottomCirclesView(this);
		ml.addView(bottomCirclesView);
		bottomCirclesView.invalidate();
		
		// When get_current_location is unset or true the count is forced to 1. first_run is
		// therefore forced to true below only when no active location ids are returned and the
		// current location has been turned off.
		int activeLocationsCount = db.getActiveLocationsId().size();
		//at least query current location in the beginning
		if (sharedPreferences.getBoolean("get_current_location", true)) {
			activeLocationsCount = 1;
		}
		if (activeLocationsCount == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("first_run", true);
			editor.commit();
		}
		// first_run reads as true on a fresh install too, since the default is true and nothing
		// has written the key yet.
		boolean first_run = sharedPreferences.getBoolean("first_run", true);
		if (first_run) {
			// The OK handler clears first_run before opening settings, so the next onResume parses
			// the weather file instead of skipping it.
			new AlertDialog.Builder(TopLevelWeatherActivity.this).setTitle("Weather is not configured")
					.setMessage("Weather is not configured. After you configure locations and parameters, go back to the main screen")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("first_run", false);
							editor.commit();
							startActivity(new Intent(mContext, WeatherSettingsActivity.class));
						}
					}).show();
		}
		boolean get_current_location = sharedPreferences.getBoolean("get_current_location", true);
		// Built here so that both checks below can read its availability and its
		// waitingForLocation flag.
		GPSTracker gps = new GPSTracker(TopLevelWeatherActivity.this);
		// On a first run the permission dialog is built together with the configuration dialog.
		// Otherwise it is shown only when the current location is wanted but gps reports it cannot
		// get one.
		if (first_run || (get_current_location && !gps.canGetLocation())) {
			new AlertDialog.Builder(TopLevelWeatherActivity.this).setTitle("Allow Current Location")
					.setMessage("Allow application to access your current location?")
					.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Allow stores true and builds a fresh tracker to check again. When
							// that tracker still cannot get a location, it shows its settings
							// prompt.
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("get_current_location", true);
							editor.commit();
							GPSTracker gps = new GPSTracker(TopLevelWeatherActivity.this);
							if (gps.canGetLocation()) {
								double latitude = gps.getLatitude();
								double longitude = gps.getLongitude();
							}
							else { // can't get location, GPS or Network is not enabled; ask user to enable GPS/network in settings
								gps.showSettingsAlert();
							}
						}
					})
					.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
						// Don't Allow stores false. That drops the extra current-location dot from
						// the counts, and with no other active location it makes the refresh
						// button offer to add one.
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putBoolean("get_current_location", false);
							editor.commit();
						}
					})
					.show();
		}
		// Shown only after the first run, when the location is wanted and available but gps still
		// reports it is waiting for a fix.
		if (!first_run && get_current_location && gps.canGetLocation() && gps.waitingForLocation) {
			new AlertDialog.Builder(TopLevelWeatherActivity.this).setTitle("Current Location not available yet")
					.setMessage("Location service is turned ON but no location is available yet. Wait a moment before making the weather request")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})
					.show();
		}
	}

	/**
	 * Runs each time the screen returns from another screen, so a weather file written while
	 * another screen was open is read here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// fillWeatherScreen deletes this same path when parsing left no locations.
		String filepath = Config.WEATHER_INBOUND_DIR + "output.JSON";
		String JsonString = readWeatherOutput(filepath);

		boolean useGmt = sharedPreferences.getBoolean("use_gmt", false);
		String last_update_time_utc = sharedPreferences.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");
		DateTimeZone localZone = DateTimeZone.getDefault();
		DateTimeZone utcZone = DateTimeZone.UTC;

		// The default timestamp applies when no refresh has been recorded; it is shown in UTC or
		// in the device zone per "use_gmt". The literal "No data" is shown as fillWeatherScreen
		// shows it.
		DateTime last_update_time_utc2 = last_update_time_utc.equals("No data") ? null : new DateTime(last_update_time_utc);
		// The " No " and "data" pair is centred across the date and time lines. Otherwise both
		// lines show the stored instant with the patterns below; KK is the hour from 0 to 11, so
		// 13:05:09 shows as 01:05:09PM followed by the zone.
		TextView textViewLastUpdatedDate = (TextView) (findViewById(R.id.textViewLastUpdatedDate));
		TextView textViewLastUpdatedTime = (TextView) (findViewById(R.id.textViewLastUpdatedTime));
		if (last_update_time_utc2 == null) {
			textViewLastUpdatedDate.setGravity(Gravity.CENTER_HORIZONTAL);
			textViewLastUpdatedTime.setGravity(Gravity.CENTER_HORIZONTAL);
			textViewLastUpdatedDate.setText(" No ");
			textViewLastUpdatedTime.setText("data");
		}
		else if (useGmt) {
			textViewLastUpdatedDate.setText(last_update_time_utc2.withZone(utcZone).toString("E dd MMM y"));
			textViewLastUpdatedTime.setText(last_update_time_utc2.withZone(utcZone).toString("KK:mm:ssa zz"));
		}
		else {
			textViewLastUpdatedDate.setText(last_update_time_utc2.withZone(localZone).toString("E dd MMM y"));
			textViewLastUpdatedTime.setText(last_update_time_utc2.withZone(localZone).toString("KK:mm:ssa zz"));
		}

		// The file is parsed only after the first-run dialog has been dismissed and only when
		// something was read. An absent file gives an empty string and leaves the screen and
		// wxWeatherOutput as they were.
		boolean first_run = sharedPreferences.getBoolean("first_run", true);
		if (!first_run && JsonString.length() > 0) {
			wxWeatherOutput = populateWxWeatherOutput(JsonString); // Parses the JSON file and store in array.
			// A file that failed to parse, or holds no location, is dropped, so the day buttons,
			// swipes and dots have nothing to show until a good file arrives.
			if (wxWeatherOutput.reftime.ref_time.equals(Config.JSON_FILE_PARSING_ERROR) || wxWeatherOutput.locations.location.size() == 0) {
				wxWeatherOutput = null;
				new AlertDialog.Builder(TopLevelWeatherActivity.this).setTitle("Parsing error") //
						.setMessage("Error reading the weather data, please try to refresh them.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// User clicked OK, do nothing
							} // end onClick
						}).show();
			}
			else {
				// Example: a stored version of 1.2 and a file version of 1.3 store 1.3 and set
				// update to 1. An equal or lower file version sets update to 0. A file without a
				// version key takes the stored value in populateWxWeatherOutput, so it also gives
				// 0.
				if (sharedPreferences.getFloat("version", (float) 0.0) < (float) wxWeatherOutput.version) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putFloat("version", (float) wxWeatherOutput.version);
					Log.v("@@@", "Updated version number to " + (float) wxWeatherOutput.version);
					editor.putInt("update", 1);
					Log.v("@@@", "Update flag set to 1");
					editor.commit();
				}
				else {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("update", 0);
					Log.v("@@@", "Update flag set to 0");
					editor.commit();
				}

				// The name saved by the last swipe, or empty when none has been saved.
				String mSelectedLocationName = sharedPreferences.getString("selected_location_name", "");
				Log.v("@@@", "onResume mSelectedLocationName " + mSelectedLocationName);

				// Defaults to the first location in the file. The loop below has no break, so if
				// several locations share the saved name the last one wins.
				mLocationId = 0;
				mSelectedLocation = wxWeatherOutput.locations.location.get(0).sortOrder;
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					String locationName = wxWeatherOutput.locations.location.get(i).name;
					if (locationName.equals(mSelectedLocationName)) {
						mLocationId = i;
						Log.v("@@@", "onResume mLocationId " + mLocationId);
						mSelectedLocation = wxWeatherOutput.locations.location.get(i).sortOrder;
						Log.v("@@@", "onResume mSelectedLocation " + mSelectedLocation);
					}
				}
				// mSelectedLocationName has not been updated with the most recent locations
				if (mSelectedLocation == -1 && mSelectedLocationName.equals(Config.CURRENT_LOCATION_NAME) && wxWeatherOutput.locations.location.size() > 0) {
					// A matched location whose sort order is -1 under the current-location name is
					// replaced by the entry at index 1, or by index 0 when the file holds a single
					// location.
					mLocationId = 1;
					if (wxWeatherOutput.locations.location.size() == 1) {
						mLocationId = 0; //current location is disabled
					}
					mSelectedLocation = wxWeatherOutput.locations.location.get(mLocationId).sortOrder;
					Log.v("@@@", "onResume My Location disabled set myLocationId to " + mLocationId + " and mSelectedLocation to " + mSelectedLocation);
				}

				// Taking now in UTC makes the date comparisons below use UTC days, the same as
				// mLastUpdateTimeUtc.
				DateTime now = new DateTime().withZone(DateTimeZone.UTC); // Read current time in GMT.

				Log.v("@@@", "Now: " + now.toString());

				// "No data" counts as no refresh recorded, so it takes the same default.
				String last_update_time_utc3 = sharedPreferences.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");
				if (last_update_time_utc3.equals("No data")) {
					last_update_time_utc3 = "2014-01-01T00:00:00.000Z";
				}
				DateTime mLastUpdateTimeUtc = new DateTime(last_update_time_utc3).withZone(utcZone);
				Log.v("@@@", "mLastUpdateTimeUtc: " + mLastUpdateTimeUtc.toString());

				// Both count whole units and drop the remainder: 30 hours since the last update
				// give 30 hours and 1 day. Only the hour count is used beyond logging.
				Hours mAgeHours = Hours.hoursBetween(mLastUpdateTimeUtc, now);
				Days mAgeDays = Days.daysBetween(mLastUpdateTimeUtc, now);

				Log.v("@@@", "mAgeHours: " + mAgeHours.getHours() + " hours");
				Log.v("@@@", "mAgeDays: " + mAgeDays.getDays() + " days");

				// Reparsed from the raw string instead of reusing reftime.ref_time_utc; both are
				// in UTC.
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, DateTimeZone.UTC);
				Log.v("@@@", "ref_time_utc: " + ref_time_utc.toString());

				// The step count comes from the first location, whichever location is selected.
				int mForecastTimesCount = wxWeatherOutput.locations.location.get(0).paramForecastTimesCount;
				Log.v("@@@", "mForecastTimesCount: " + mForecastTimesCount);

				int mForecastInterval = wxWeatherOutput.interval.interval;
				Log.v("@@@", "mForecastInterval: " + mForecastInterval);

				// Steps are numbered 0 to count - 1, so this is one interval after the last step.
				// Example: a reference time of 00:00 with interval 3 and count 40 gives a time 120
				// hours later.
				DateTime mLastForecastTime = ref_time_utc.plusHours(mForecastInterval * mForecastTimesCount);
				Log.v("@@@", "mLastForecastTime: " + mLastForecastTime.toString());

				// Day 1 is used unless the loop finds today's UTC date within the seven days
				// starting at the last update date.
				selectedButton = 1;
				if (mLastForecastTime.isAfter(now)) {
					for (int i = 0; i < 7; i++) {
						// Compares UTC calendar dates. An update two days ago matches at i = 2 and
						// selects button 3; a match at i = 0 keeps button 1.
						if ((now.toDateMidnight()).isEqual((mLastUpdateTimeUtc.plusDays(i)).toDateMidnight())) {
							selectedButton = i + 1;
							Log.v("@@@", "selectedButton: " + selectedButton);
							break;
						}
					}
					// Forecasts still reach past now, but the last refresh is more than a day old,
					// so the user is offered a refresh and the age is passed in.
					if (mAgeHours.getHours() > 24) {
						WeatherOutOfDate(mAgeHours.getHours());
					}
				}
				else { // no valid forecasts for today
					// Passing 0 picks the firmer Please Refresh wording, since no forecast step
					// reaches past now.
					WeatherOutOfDate(0);
				}

				// The day highlight follows selectedButton. fillWeatherScreen then uses
				// selectedButton and mLocationId, and invalidating the dots redraws them for the
				// new file and mSelectedLocation.
				button1 = (Button) findViewById(R.id.button1);
				button1.setBackgroundResource(android.R.color.holo_blue_bright);
				setDayButtonsBackroundColor(selectedButton);
				fillWeatherScreen();
				bottomCirclesView.invalidate();
			}
		}
	}

	/**
	 * Offers a refresh. hoursOld 0 selects the wording for expired forecasts, and any positive age
	 * selects the wording for stale ones. Cancel only closes the dialog.
	 */
	private void WeatherOutOfDate(int hoursOld) {
		Log.v("@@@", "Weather out of date ");
		String secondLine = "Your weather is out of date. Please Refresh";
		if (hoursOld > 0) {
			secondLine = "Your weather is out of date. Would you like to Refresh?";
		}
		new AlertDialog.Builder(TopLevelWeatherActivity.this).setTitle("Weather out of date") //
				.setMessage(secondLine).setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.v("@@@", "Refresh ");
						// Reuses the refresh button's listener, including its check for locations,
						// so this relies on initRefreshButton having set buttonRefresh in
						// onCreate.
						buttonRefresh.performClick();
					} // end onClick
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * Returns the whole file as one string read as UTF-8. Lines are joined with no separator, so
	 * line breaks vanish. A failure to open or read is printed and whatever was read so far is
	 * returned, which is empty when the file cannot be opened.
	 */
	private String readWeatherOutput(String pathFileName) {
		StringBuilder sb = new StringBuilder();
		try {
			FileInputStream is = new FileInputStream(pathFileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Builds a WxWeatherOutput from the file text in this order: version, ref_time, the optional
	 * Update block, the locations and their parameter arrays, then interval and the day of year
	 * for each step. ref_time, each location object and interval are required. A failure in any of
	 * them stops parsing, and the result is returned with ref_time set to
	 * Config.JSON_FILE_PARSING_ERROR and the later parts still null. onResume checks that marker
	 * before reading anything else.
	 */
	private WxWeatherOutput populateWxWeatherOutput(String JsonString) {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		WxWeatherOutput wxWeatherOutput = new WxWeatherOutput();
		try {
			JSONObject jObject = new JSONObject(JsonString);

			// Falls back to the stored version, so a missing or non-numeric version never counts
			// as newer in onResume.
			double version_double = sharedPref.getFloat("version", (float) 0.0);
			try {
				String version = jObject.getString("version");
				version_double = Double.parseDouble(version);
				Log.d("@@@", "version: " + version_double);
			}
			catch (Exception e) {
				Log.e("@@@", "no version hash key in json output file");
			}
			wxWeatherOutput.version = version_double;

			RefTime reftime = new RefTime();
			reftime.ref_time = jObject.getString("ref_time");
			DateTimeZone utcZone = DateTimeZone.UTC;
			// The ISO text is parsed in UTC. Text that does not parse throws into the outer catch
			// and marks the whole file as failed.
			DateTime ref_time_utc = new DateTime(reftime.ref_time, utcZone); // convert ref_time to Joda Time for easy manipulation
			reftime.ref_time_utc = ref_time_utc;
			wxWeatherOutput.reftime = reftime;
			Log.d("@@@", "ref_time_utc: " + ref_time_utc.toString("MM/dd/yyyy HH:mm ZZ"));

			Update update = new Update(); // now parse the parameter descriptions
			// update hash key needs try{}catch(){}
			try {
				// A missing Update block only logs. getJSONObject throws, and an empty block gives
				// null from names(), which the same catch covers, so update keeps an empty list.
				JSONObject jUpdates = jObject.getJSONObject("Update");
				JSONArray jArrayUpdateParameters = jUpdates.names();
				for (int i = 0; i < jArrayUpdateParameters.length(); i++) { //get each of the parameters
					ParamDesc paramDesc = new ParamDesc();
					try {
						paramDesc.parameter = jArrayUpdateParameters.getString(i);
						JSONArray paramDescItems = jUpdates.getJSONArray(paramDesc.parameter);
						// Each value is an array read as label, description and unit. A short or
						// malformed array leaves the remaining fields null, yet the ParamDesc is
						// still added below.
						paramDesc.label = paramDescItems.getString(0);
						paramDesc.description = paramDescItems.getString(1);
						paramDesc.unit = paramDescItems.getString(2);
					}
					catch (JSONException ex) {
						Log.e("@@@", ex.toString());
					}
					update.paramDesc.add(paramDesc);
				}
				Log.d("@@@", "update parameterCount: " + update.paramDesc.size());
				// Receives the complete list once per parse. An exception thrown here is caught
				// and logged as a missing Update key.
				WxParameters.insertNewParametersIntoDatabase(update);
			}
			catch (Exception e) {
				Log.e("@@@", "no update hash key in json output file");
			}
			wxWeatherOutput.update = update; // Assign Update object to wxWeatherOutputFile.

			Locations locations = new Locations(); // now parse the Locations
			// Every top-level key other than the four reserved ones names a location, so a
			// location called Update, version, interval or ref_time cannot be read from the file.
			JSONArray jLocationsNameJArray = jObject.names();
			for (int i = 0; i < jLocationsNameJArray.length(); i++) {
				String locationName = jLocationsNameJArray.getString(i);
				if (!locationName.equals("Update") && !locationName.equals("version") && !locationName.equals("interval") && !locationName.equals("ref_time")) { // just to be sure
					Location loc = new Location();
					loc.name = locationName;
					// onResume treats -1 from this lookup as the case for its current-location
					// fallback.
					loc.sortOrder = db.getActiveLocationSortOrder(loc.name);
					locations.location.add(loc);
					Log.d("@@@", "Added location " + loc.name + " with locationId of " + (locations.location.size() - 1) + " and sorting order of " + loc.sortOrder);
				}
			}
			Log.d("@@@", "Locations Count: " + locations.location.size());

			int paramForecastTimesCount = 0; //needs to be out here, as it is updated inside the for loop
			for (int i = 0; i < locations.location.size(); i++) {
				Location loc = locations.location.get(i);
				// A location value that is not an object, or an empty object whose names() is
				// null, throws here or just below and fails the whole parse.
				JSONObject jParamObject = jObject.getJSONObject(loc.name);
				JSONArray jParamNameJArray = jParamObject.names();

				for (int j = 0; j < jParamNameJArray.length(); j++) { //get each of the parameters
					ParamForecast paramForecast = new ParamForecast();
					try {
						// A value that is not an array, or an entry that is not a number, throws
						// inside this try. Values already added are kept and the rest of the array
						// is skipped.
						paramForecast.param = jParamNameJArray.getString(j);
						JSONArray forecastValueJArray = jParamObject.getJSONArray(paramForecast.param); // get value array for each parameter
						if (forecastValueJArray.length() > paramForecastTimesCount) { // note that this is outside the for loop for the parameter
							paramForecastTimesCount = forecastValueJArray.length();
						}
						for (int k = 0; k < forecastValueJArray.length(); k++) {
							paramForecast.forecastValue.add(forecastValueJArray.getDouble(k));
						}
					}
					catch (JSONException ex) {
					}
					if (paramForecast.forecastValue.size() > 0) { //ignore parameter with no data
						loc.paramForecast.add(paramForecast);
						// The count is a running maximum over all parameters of all locations
						// handled so far. A location therefore gets the longest array seen up to
						// its last kept parameter: arrays of 40 for the first location and 20 for
						// the second give the second a count of 40.
						loc.paramForecastTimesCount = paramForecastTimesCount;
					}
					else {
						Log.d("@@@", "Parameter " + jParamNameJArray.getString(j) + " has no data");
					}
				}
			}

			wxWeatherOutput.locations = locations;

			Interval interval = new Interval();
			// Read after the locations. A missing or non-integer interval throws and marks the
			// file as failed even though the locations were filled.
			interval.interval = jObject.getInt("interval");

			Log.d("@@@", "interval: " + interval.interval);

			DateTimeZone localZone = DateTimeZone.getDefault();
			Log.d("@@@", "localZone: " + localZone.toString());
			// Adds one entry per step, sized by the longest array in the whole file, holding the
			// day of year of reference time + interval × j hours. Example: a reference of 21:00
			// UTC on day 100 with interval 6 gives UTC days 100, 101, 101, 101, while a zone five
			// hours ahead gives 101 for all four.
			for (int j = 0; j < paramForecastTimesCount; j++) {
				interval.dayOfYearLocal.add((ref_time_utc.withZone(localZone)).plusHours(interval.interval * j).getDayOfYear());
				interval.dayOfYearUTC.add((ref_time_utc).plusHours(interval.interval * j).getDayOfYear());
			}
			wxWeatherOutput.interval = interval; // Assign Interval object to wxWeatherOutputFile.

		}
		catch (Exception e) {
			Log.d("@@@", "Unable to parse the JSON output file");
			// A failure before reftime was assigned would leave it null. onResume reads
			// reftime.ref_time first, so a placeholder is created here to carry the marker.
			if (wxWeatherOutput.reftime == null) {
				wxWeatherOutput.reftime = new RefTime();
			}
			wxWeatherOutput.reftime.ref_time = Config.JSON_FILE_PARSING_ERROR;
		}
		return wxWeatherOutput;

	}

	/**
	 * Rebuilds the whole screen for mLocationId and selectedButton. In order, it fills the
	 * location header and coordinates, the visible day buttons and their labels, the forecast
	 * range, one row block per configured parameter in both tables, and the last-updated lines.
	 * Any exception leads to the Data error dialog, with the table left as far as it got.
	 */
	private void fillWeatherScreen() {
		// With no locations the inbound file is deleted, so the next onResume reads an empty
		// string and skips parsing.
		if (wxWeatherOutput.locations == null) {
			String filepath = Config.WEATHER_INBOUND_DIR + "output.JSON";
			File file = new File(filepath); // make a Java file
			file.delete();
			new AlertDialog.Builder(TopLevelWeatherActivity.this).setTitle("Weather file corrupt") //
					.setMessage("Weather file is probably corrupt.\nPlease get a new one.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// User clicked OK, do nothing
						} // end onClick
					}).show();
		}
		try {
			TextView textViewMyLocation = (TextView) (findViewById(R.id.textViewMyLocation));
			TextView textViewMyLocationCoordinates = (TextView) (findViewById(R.id.textViewMyLocationCoordinates));
			textViewMyLocation.setText(wxWeatherOutput.locations.location.get(mLocationId).name);
			double Lat = db.getLocationLat(wxWeatherOutput.locations.location.get(mLocationId).name);
			double Lon = db.getLocationLon(wxWeatherOutput.locations.location.get(mLocationId).name);
			// For the current-location entry, the coordinates come from the stored
			// current_location_lat and current_location_lon instead of the name lookups; both are
			// 0 when never stored.
			if (wxWeatherOutput.locations.location.get(mLocationId).name.equals(Config.CURRENT_LOCATION_NAME)) {
				Lat = sharedPreferences.getFloat("current_location_lat", (float) 0.);
				Lon = sharedPreferences.getFloat("current_location_lon", (float) 0.);
			}
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);

			String unit_coordinates = sharedPref.getString("unit_coordinates", "degrees decimal minutes");
			String LatString = "";
			String LongString = "";
			// The default is degrees decimal minutes. A value that matches none of the three
			// options leaves both strings empty, so the line reads " , ".
			if (unit_coordinates.equals("degrees decimal minutes")) {
				LatString = GeoMath.convertLatitudeDectoDegMin(Lat);
				LongString = GeoMath.convertLongitudeDectoDegMin(Lon);
			}
			else if (unit_coordinates.equals("degrees minutes seconds")) {
				LatString = GeoMath.convertLatitudeDectoDegMinSec(Lat);
				LongString = GeoMath.convertLongitudeDectoDegMinSec(Lon);
			}
			else if (unit_coordinates.equals("decimal degrees")) {
				LatString = GeoMath.convertLatitudeDectoDec(Lat);
				LongString = GeoMath.convertLongitudeDectoDec(Lon);
			}

			String coorString = LatString + " , " + LongString;
			// The converter output goes through Html.fromHtml and back to plain text, so HTML
			// entities in it show as their characters.
			textViewMyLocationCoordinates.setText(Html.fromHtml(coorString).toString());

			boolean useGmt = sharedPref.getBoolean("use_gmt", false);
			DateTimeZone localZone = DateTimeZone.getDefault();
			DateTimeZone utcZone = DateTimeZone.UTC;
			// numDays counts calendar days, inclusive, from the day of ref_time to the day of the
			// last forecast step, ref_time + interval × (paramForecastTimesCount - 1), in UTC or
			// local time per "use_gmt". Times are cut to the start of their day first, so partial
			// days count as whole ones. Example: ref_time 18:00, interval 6 and count 4 end 18
			// hours later on the next day, giving 1 + 1 = 2.
			int numDays;
			if (useGmt) {
				DateTime day0 = wxWeatherOutput.reftime.ref_time_utc.toLocalDate().toDateTimeAtStartOfDay(utcZone); //removes fraction of day
				DateTime dayn = (wxWeatherOutput.reftime.ref_time_utc.plusHours(wxWeatherOutput.interval.interval
						* (wxWeatherOutput.locations.location.get(mLocationId).paramForecastTimesCount - 1))).toLocalDate().toDateTimeAtStartOfDay(utcZone);
				numDays = Days.daysBetween(day0, dayn).getDays() + 1;
			}
			else {
				DateTime day0 = wxWeatherOutput.reftime.ref_time_utc.withZone(localZone).toLocalDate().toDateTimeAtStartOfDay(localZone);
				DateTime dayn = (wxWeatherOutput.reftime.ref_time_utc.withZone(localZone).plusHours(wxWeatherOutput.interval.interval
						* (wxWeatherOutput.locations.location.get(mLocationId).paramForecastTimesCount - 1))).toLocalDate().toDateTimeAtStartOfDay(localZone);
				numDays = Days.daysBetween(day0, dayn).getDays() + 1;
			}

			LinearLayout linearLayoutButtonsDay = (LinearLayout) findViewById(R.id.linearLayoutButtonsDay);

			// Shows the first numDays buttons and hides the rest. When numDays is above the button
			// count, every button is shown and the second loop does nothing. Example: eight
			// buttons and numDays 5 leave buttons 1 to 5 visible.
			for (int i = 0; i < Math.min(numDays, linearLayoutButtonsDay.getChildCount()); i++) {
				View child = linearLayoutButtonsDay.getChildAt(i);
				child.setVisibility(View.VISIBLE);
			}
			for (int i = numDays; i < linearLayoutButtonsDay.getChildCount(); i++) {
				View child = linearLayoutButtonsDay.getChildAt(i);
				child.setVisibility(View.GONE);
			}

			// Day labels are ref_time plus whole days, so button n shows the day n − 1 after the
			// reference day, the same rule the click listeners use. Days past the last button
			// get no label.
			DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
			// Labels use the default locale's weekday names. The forecast date header is written
			// only when the selected button is among the labelled ones; otherwise it keeps its
			// earlier text. This is the only place textViewMyForecastDate is assigned, and the day
			// listeners write to it.
			if (useGmt) {
				for (int i = 0; i < Math.min(numDays, linearLayoutButtonsDay.getChildCount()); i++) {
					String shortDayOfWeek = ref_time_utc.plusDays(i).dayOfWeek().getAsShortText();
					String longDayOfWeek = ref_time_utc.plusDays(i).dayOfWeek().getAsText() + " forecast";
					Button b1 = (Button) linearLayoutButtonsDay.getChildAt(i);
					b1.setText(shortDayOfWeek);
					b1.setContentDescription(longDayOfWeek);
					if (i == selectedButton - 1) {
						textViewMyForecastDate = (TextView) (findViewById(R.id.TextViewMyForecastDate));
						textViewMyForecastDate.setText(ref_time_utc.plusDays(i).toString("E dd MMM y"));
					}
				}
			}
			else {
				for (int i = 0; i < Math.min(numDays, linearLayoutButtonsDay.getChildCount()); i++) {
					String shortDayOfWeek = ref_time_utc.withZone(localZone).plusDays(i).dayOfWeek().getAsShortText();
					String longDayOfWeek = ref_time_utc.withZone(localZone).plusDays(i).dayOfWeek().getAsText() + " forecast";
					Button b1 = (Button) linearLayoutButtonsDay.getChildAt(i);
					b1.setText(shortDayOfWeek);
					b1.setContentDescription(longDayOfWeek);
					if (i == selectedButton - 1) {
						textViewMyForecastDate = (TextView) (findViewById(R.id.TextViewMyForecastDate));
						textViewMyForecastDate.setText(ref_time_utc.withZone(localZone).plusDays(i).toString("E dd MMM y"));
					}
				}
			}

			TableLayout tableLayoutWeather = (TableLayout) findViewById(R.id.tableLayoutWeather);
			TableLayout leftColumn = (TableLayout) findViewById(R.id.fixed_column);
			tableLayoutWeather.setBackgroundResource(android.R.color.transparent);
			leftColumn.setBackgroundResource(android.R.color.transparent);
			// Both tables are emptied before the rebuild. Row k of the left column sits beside row
			// k of the right table, so each parameter block below adds the same number of rows to
			// both.
			tableLayoutWeather.removeAllViews();
			leftColumn.removeAllViews();

			// find the forecast index range belonging to the selected day
			minForecastValueId = -1;
			maxForecastValueId = 0;
			// Each change of day of year starts a new day, and the run of the selected day gives
			// the range. currentDay starts at 0, which no day of year equals, so step 0 always
			// opens day 1. Example: UTC days 100, 101, 101, 101 give button 1 the range 0 to 0 and
			// button 2 the range 1 to 3.
			if (useGmt) {
				int currentDay = 0;
				int dayIndex = 0;
				for (int i = 0; i < wxWeatherOutput.interval.dayOfYearUTC.size(); i++) {
					int dayOfYear = wxWeatherOutput.interval.dayOfYearUTC.get(i);
					if (dayOfYear != currentDay) {
						dayIndex++;
						if (dayIndex == selectedButton) {
							minForecastValueId = i;
							maxForecastValueId = i;
						}
						currentDay = dayOfYear;
					}
					else if (dayIndex == selectedButton) {
						maxForecastValueId = i;
					}
				}
			}
			else {
				int currentDay = 0;
				int dayIndex = 0;
				for (int i = 0; i < wxWeatherOutput.interval.dayOfYearLocal.size(); i++) {
					int dayOfYear = wxWeatherOutput.interval.dayOfYearLocal.get(i);
					if (dayOfYear != currentDay) {
						dayIndex++;
						if (dayIndex == selectedButton) {
							minForecastValueId = i;
							maxForecastValueId = i;
						}
						currentDay = dayOfYear;
					}
					else if (dayIndex == selectedButton) {
						maxForecastValueId = i;
					}
				}
			}

			// The order of these codes sets the row order. A code with no matching parameter in
			// the location adds no rows; matching ignores case and takes the first match.
			List<String> paramCode = db.getWx_settingsParameterCodes();
			int paramCode_size = paramCode.size();

			for (int i = 0; i < paramCode_size; i++) {
				String tableParameterName = paramCode.get(i);
				int forecastParamNumValue = -1;
				for (int j = 0; j < wxWeatherOutput.locations.location.get(mLocationId).paramForecast.size(); j++) {
					if (tableParameterName.equalsIgnoreCase(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(j).param)) {
						forecastParamNumValue = j;
						break;
					}
				}

				if (forecastParamNumValue != -1) {

					String paramName = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(forecastParamNumValue).param;
					String paramLabel = db.getWx_settingsLabel(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(forecastParamNumValue).param);
					String paramUnits = db.getWx_settingsUnits(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(forecastParamNumValue).param);
					List<Double> paramForecastValue = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(forecastParamNumValue).forecastValue;

					// Skipped parameters add no rows. updateWeatherScreen applies the same checks,
					// which keeps its row_shift in step with this layout.
					if (paramForecastValue.size() == 0) {
						continue;
					}

					DateTime forecastTimeI;

					// The icon parameter adds two rows to each side: a blank and an empty picture
					// on the left, beside the hours and picture rows on the right.
					if (paramName.equals(Config.ICON_PARAMETER)) {
						// first, create the space to the left of the hours
						TableRow tableRowAboveSpace = new TableRow(this);
						TextView textviewSpace1 = new TextView(this);
						textviewSpace1.setText("");
						textviewSpace1.setGravity(Gravity.CENTER);
						tableRowAboveSpace.addView(textviewSpace1);
						leftColumn.addView(tableRowAboveSpace, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));

						TableRow tableRowEmptyWeatherPicture = new TableRow(this);
						ImageView image = new ImageView(this);
						image.setImageResource(R.drawable.weather_empty);
						image.setPadding(10, 0, 10, 0);
						tableRowEmptyWeatherPicture.addView(image); // add ImageView
						leftColumn.addView(tableRowEmptyWeatherPicture, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));

						//row for hours of the day
						TableRow tableRowHours = new TableRow(this);
						tableRowHours.setBackgroundColor(Color.LTGRAY);
						String dateTimeString;
						// Each header cell is the step's time formatted with "ha", so 15:00 shows
						// as 3PM, in UTC or in the device zone per use_gmt.
						for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
							if (useGmt) {
								forecastTimeI = ref_time_utc.plusHours(wxWeatherOutput.interval.interval * j);
								dateTimeString = forecastTimeI.toString("ha");
							}
							else {
								forecastTimeI = ref_time_utc.withZone(localZone).plusHours(wxWeatherOutput.interval.interval * j);
								dateTimeString = forecastTimeI.toString("ha");
							}

							TextView textviewHrs = new TextView(this);
							textviewHrs.setText(dateTimeString);
							textviewHrs.setGravity(Gravity.CENTER);
							tableRowHours.addView(textviewHrs); // add Textview
						}
						tableLayoutWeather.addView(tableRowHours, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));

						//row for weather pictures
						TableRow tableRowWeatherPictures = new TableRow(this);
						for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
							int weatherPictureNumber = j < paramForecastValue.size() ? paramForecastValue.get(j).intValue() : 0; // hold this
							// %02d pads to two digits, so the value 7 looks up the drawable
							// weather_07. getIdentifier returns 0 when no drawable has that name,
							// which selects the empty picture below; a step past the end of the
							// icon values takes 0, which has none.
							String image_name = "weather_" + String.format("%02d", weatherPictureNumber);
							int resID = getResources().getIdentifier(image_name, "drawable", TopLevelWeatherActivity.this.getPackageName());
							if (resID != 0) {
								ImageView image1 = new ImageView(this);
								image1.setImageResource(resID);
								// The content description comes from the WeatherIconEnum constant
								// that has the drawable's name. A drawable with no matching
								// constant makes valueOf throw IllegalArgumentException, which
								// sends this method to its Data error dialog.
								image1.setContentDescription(WeatherIconEnum.valueOf(image_name).getWeatherIcon());
								image1.setPadding(10, 0, 10, 0);
								tableRowWeatherPictures.addView(image1); // add ImageView
							}
							else {
								ImageView image2 = new ImageView(this);
								image2.setImageResource(R.drawable.weather_empty);
								image2.setContentDescription("unknown weather icon");
								image2.setPadding(10, 0, 10, 0);
								tableRowWeatherPictures.addView(image2); // add ImageView
							}
						}
						tableLayoutWeather.addView(tableRowWeatherPictures, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));
					}
					else { //every row but the weather icon
						// Every other parameter adds three rows to each side: blank, hours and
						// values on the right, beside the label and two blanks on the left. The
						// blank here uses 20sp, like the label beside it.
						TableRow tableRowAboveSpace = new TableRow(this);
						TextView textviewAboveSpace = new TextView(this);
						textviewAboveSpace.setText("");
						textviewAboveSpace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						textviewAboveSpace.setGravity(Gravity.LEFT);
						tableRowAboveSpace.addView(textviewAboveSpace);
						tableLayoutWeather.addView(tableRowAboveSpace, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));

						TableRow tableRowHours = new TableRow(this);
						tableRowHours.setBackgroundColor(Color.LTGRAY);
						for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
							String hourString;
							if (useGmt) {
								forecastTimeI = ref_time_utc.plusHours(wxWeatherOutput.interval.interval * j);
								hourString = forecastTimeI.toString("ha");
							}
							else {
								forecastTimeI = ref_time_utc.withZone(localZone).plusHours(wxWeatherOutput.interval.interval * j);
								hourString = forecastTimeI.toString("ha");
							}
							TextView textviewHours = new TextView(this);
							textviewHours.setText(hourString);
							textviewHours.setGravity(Gravity.CENTER);
							tableRowHours.addView(textviewHours); // add Textview
						}
						tableLayoutWeather.addView(tableRowHours, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));

						TableRow tableRowValues = new TableRow(this);
						tableRowValues.setBackgroundColor(Color.LTGRAY);

						// One cell per step of the selected day, in step order.
						for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
							String item = "No data";
							// Units.convert formats the raw value using the unit text stored for
							// this parameter in the settings database. Steps past the end of this
							// parameter's values show "No data", as in updateWeatherScreen.
							if (j < paramForecastValue.size()) {
								item = Units.convert(paramUnits, paramForecastValue.get(j).doubleValue());
							}
							TextView textviewValues = new TextView(this);
							textviewValues.setText(item);
							textviewValues.setPadding(10, 0, 10, 0);
							textviewValues.setGravity(Gravity.CENTER);
							tableRowValues.addView(textviewValues); // add Textview
						}
						tableLayoutWeather.addView(tableRowValues, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));

						// parameter name
						TableRow tableRowParamName = new TableRow(this);
						TextView textviewParamName = new TextView(this);
						textviewParamName.setText(paramLabel);
						textviewParamName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						textviewParamName.setGravity(Gravity.LEFT);
						tableRowParamName.addView(textviewParamName);
						leftColumn.addView(tableRowParamName, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));

						//space below parameter name (so that non-icon rows have two below)
						TableRow tableRowBelowSpace = new TableRow(this);
						TextView textviewBelowSpace = new TextView(this);
						textviewBelowSpace.setText("");
						textviewBelowSpace.setGravity(Gravity.CENTER);
						tableRowBelowSpace.addView(textviewBelowSpace);
						leftColumn.addView(tableRowBelowSpace, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));

						TableRow tableRowBelowSpace2 = new TableRow(this);
						TextView textviewBelowSpace2 = new TextView(this);
						textviewBelowSpace2.setText("");
						textviewBelowSpace2.setGravity(Gravity.CENTER);
						tableRowBelowSpace2.addView(textviewBelowSpace2);
						leftColumn.addView(tableRowBelowSpace2, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, //
								LayoutParams.WRAP_CONTENT));
					}
				}
			}
			// Follows the same rules as onResume's last-updated display, but with the
			// single-letter zone pattern, so a rebuild after a swipe also refreshes these lines.
			String last_update_time_utc = sharedPref.getString("last_update_time_utc", "2014-01-01T00:00:00.000Z");
			TextView textViewLastUpdatedDate = (TextView) (findViewById(R.id.textViewLastUpdatedDate));
			TextView textViewLastUpdateTime = (TextView) findViewById(R.id.textViewLastUpdatedTime);
			if (last_update_time_utc.equals("No data")) {
				textViewLastUpdatedDate.setGravity(Gravity.CENTER_HORIZONTAL);
				textViewLastUpdateTime.setGravity(Gravity.CENTER_HORIZONTAL);
				textViewLastUpdatedDate.setText(" No ");
				textViewLastUpdateTime.setText("data");
			}
			else {
				DateTime last_update_time_utc2 = new DateTime(last_update_time_utc);
				if (useGmt) {
					textViewLastUpdatedDate.setText(last_update_time_utc2.withZone(utcZone).toString("E dd MMM y"));
					textViewLastUpdateTime.setText(last_update_time_utc2.withZone(utcZone).toString("KK:mm:ssa z"));
				}
				else {
					textViewLastUpdatedDate.setText(last_update_time_utc2.withZone(localZone).toString("E dd MMM y"));
					textViewLastUpdateTime.setText(last_update_time_utc2.withZone(localZone).toString("KK:mm:ssa z"));
				}
			}
		}
		catch (Exception e) {
			// Prints the trace and asks the user to refresh; the partly built tables stay on
			// screen.
			e.printStackTrace();
			new AlertDialog.Builder(TopLevelWeatherActivity.this).setTitle("Data error") //
					.setMessage("Error reading the weather data, please try to refresh them.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// User clicked OK, button only
						} // end onClick
					}).show();
		}
	}

	/**
	 * Rewrites the rows that fillWeatherScreen built, for a new selectedButton and the same
	 * location. It reuses each cell where one exists, adds cells when the day has more steps and
	 * removes the surplus when it has fewer. Row positions come from row_shift, so this must
	 * follow a fillWeatherScreen for the same location and parameter settings. Failures are only
	 * printed.
	 */
	private void updateWeatherScreen() {
		try {
			TableLayout tableLayoutWeather = (TableLayout) findViewById(R.id.tableLayoutWeather);
			TableLayout leftColumn = (TableLayout) findViewById(R.id.fixed_column);
			tableLayoutWeather.setBackgroundResource(android.R.color.transparent);
			leftColumn.setBackgroundResource(android.R.color.transparent);
			DateTimeZone localZone = DateTimeZone.getDefault();
			DateTimeZone utcZone = DateTimeZone.UTC;
			DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);

			// find the forecast index range belonging to the selected day
			minForecastValueId = -1;
			maxForecastValueId = 0;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
			boolean useGmt = sharedPref.getBoolean("use_gmt", false);
			if (useGmt) {
				int currentDay = 0;
				int dayIndex = 0;
				for (int i = 0; i < wxWeatherOutput.interval.dayOfYearUTC.size(); i++) {
					int dayOfYear = wxWeatherOutput.interval.dayOfYearUTC.get(i);
					if (dayOfYear != currentDay) {
						dayIndex++;
						if (dayIndex == selectedButton) {
							minForecastValueId = i;
							maxForecastValueId = i;
						}
						currentDay = dayOfYear;
					}
					else if (dayIndex == selectedButton) {
						maxForecastValueId = i;
					}
				}
			}
			else {
				int currentDay = 0;
				int dayIndex = 0;
				for (int i = 0; i < wxWeatherOutput.interval.dayOfYearLocal.size(); i++) {
					int dayOfYear = wxWeatherOutput.interval.dayOfYearLocal.get(i);
					if (dayOfYear != currentDay) {
						dayIndex++;
						if (dayIndex == selectedButton) {
							minForecastValueId = i;
							maxForecastValueId = i;
						}
						currentDay = dayOfYear;
					}
					else if (dayIndex == selectedButton) {
						maxForecastValueId = i;
					}
				}
			}
			// Uses the same order and skip rules as fillWeatherScreen, so each block's row_shift
			// lands on the rows that method created.
			List<String> paramCode = db.getWx_settingsParameterCodes();
			int paramCode_size = paramCode.size();

			// row_shift is the first row of the next parameter's block, the same row on both sides:
			// fillWeatherScreen adds two rows per side for the icon parameter and three for every
			// other one, in this order.
			int row_shift = 0;

			for (int i = 0; i < paramCode_size; i++) {
				String tableParameterName = paramCode.get(i);
				int forecastParamNumValue = -1;
				for (int j = 0; j < wxWeatherOutput.locations.location.get(mLocationId).paramForecast.size(); j++) {
					if (tableParameterName.equalsIgnoreCase(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(j).param)) {
						forecastParamNumValue = j;
						break;
					}
				}
				if (forecastParamNumValue != -1) {
					String paramName = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(forecastParamNumValue).param;
					String paramLabel = db.getWx_settingsLabel(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(forecastParamNumValue).param);
					String paramUnits = db.getWx_settingsUnits(wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(forecastParamNumValue).param);
					List<Double> paramForecastValue = wxWeatherOutput.locations.location.get(mLocationId).paramForecast.get(forecastParamNumValue).forecastValue;

					if (paramForecastValue.size() == 0) {
						continue;
					}

					DateTime forecastTimeI;
					if (paramName.equals(Config.ICON_PARAMETER)) {
						TableRow tableRow = (TableRow) tableLayoutWeather.getChildAt(row_shift); //first row of the icon block is hours
						int col = 0;

						TextView textviewHours = (TextView) tableRow.getChildAt(0); //get hours
						String hourString = "";
						for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
							if (useGmt) {
								forecastTimeI = ref_time_utc.plusHours(wxWeatherOutput.interval.interval * j);
								hourString = forecastTimeI.toString("ha");
							}
							else {
								forecastTimeI = ref_time_utc.withZone(localZone).plusHours(wxWeatherOutput.interval.interval * j);
								hourString = forecastTimeI.toString("ha");
							}
							// getChildAt returns null past the last cell, which is how a day with
							// more steps than the previous one gets new cells.
							TextView textviewHours2 = (TextView) tableRow.getChildAt(col);
							if (textviewHours2 != null) {
								textviewHours2.setText(hourString);
							}
							else {
								TextView textviewHours3 = new TextView(this);
								textviewHours3.setText(hourString);
								textviewHours3.setGravity(Gravity.CENTER);
								tableRow.addView(textviewHours3); // add Textview
							}
							col++;
						}
						// Removes cells from the end down to index col, so the row ends with
						// exactly one cell per step. Example: four cells left from the previous
						// day and two steps now give col 2, so indexes 3 and 2 are removed.
						for (int k = tableRow.getChildCount() - 1; k > col - 1; k--) {
							tableRow.removeViewAt(k);
						}

						TableRow tableRow2 = (TableRow) tableLayoutWeather.getChildAt(row_shift + 1); //second row of the icon block is weather pictures
						int col2 = 0;
						for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
							int weatherPictureNumber = j < paramForecastValue.size() ? paramForecastValue.get(j).intValue() : 0; // hold this
							// Pictures follow the same reuse, add and trim rule. A value with no
							// drawable gets the empty picture, and a step past the end of the
							// values takes 0.
							ImageView v2 = (ImageView) tableRow2.getChildAt(col2);
							if (v2 != null) {
								String image_name = "weather_" + String.format("%02d", weatherPictureNumber);
								int resID = getResources().getIdentifier(image_name, "drawable", TopLevelWeatherActivity.this.getPackageName());
								// as in fillWeatherScreen, a value without a drawable shows the empty picture
								v2.setImageResource(resID != 0 ? resID : R.drawable.weather_empty);
								v2.setContentDescription(resID != 0 ? WeatherIconEnum.valueOf(image_name).getWeatherIcon() : "unknown weather icon");
							}
							else {
								ImageView image1 = new ImageView(this);
								String image_name = "weather_" + String.format("%02d", weatherPictureNumber);
								int resID = getResources().getIdentifier(image_name, "drawable", TopLevelWeatherActivity.this.getPackageName());
								image1.setImageResource(resID != 0 ? resID : R.drawable.weather_empty);
								image1.setContentDescription(resID != 0 ? WeatherIconEnum.valueOf(image_name).getWeatherIcon() : "unknown weather icon");
								image1.setPadding(10, 0, 10, 0);
								tableRow2.addView(image1); // add ImageView
							}
							col2++;
						}
						for (int k = tableRow2.getChildCount() - 1; k > col2 - 1; k--) {
							tableRow2.removeViewAt(k);
						}
						// The icon block takes two rows per side, so the next block starts two
						// rows on.
						row_shift = row_shift + 2;
					}
					else { //every row but the weather icon
						// Worked example of the row arithmetic. In the left column, rows 0 and
						// 1 belong to the icon block, then each parameter has three rows with
						// its label first. In the right table, rows 0 and 1 are hours and
						// pictures, then each parameter has a blank, an hours and a values
						// row. So the second parameter after the icon has row_shift 5, the
						// label row on the left, and after the two increments below, hours
						// row 6 and values row 7 on the right.
						int row_index = row_shift;
						// The label row on the left is written again. The blank right row at
						// row_shift is left alone.
						TableRow tableRow = (TableRow) leftColumn.getChildAt(row_index);
						TextView textviewParamName = (TextView) tableRow.getChildAt(0);
						textviewParamName.setText(paramLabel);
						row_index = row_index + 1;
						tableRow = (TableRow) tableLayoutWeather.getChildAt(row_index);
						int col = 0;
						String hourString = "";
						for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
							if (useGmt) {
								forecastTimeI = ref_time_utc.plusHours(wxWeatherOutput.interval.interval * j);
								hourString = forecastTimeI.toString("ha");
							}
							else {
								forecastTimeI = ref_time_utc.withZone(localZone).plusHours(wxWeatherOutput.interval.interval * j);
								hourString = forecastTimeI.toString("ha");
							}

							TextView textviewHours2 = (TextView) tableRow.getChildAt(col);
							if (textviewHours2 != null) {
								textviewHours2.setText(hourString);
							}
							else {
								TextView textviewHours3 = new TextView(this);
								textviewHours3.setText(hourString);
								textviewHours3.setGravity(Gravity.CENTER);
								tableRow.addView(textviewHours3); // add Textview
							}
							col++;
						}
						for (int k = tableRow.getChildCount() - 1; k > col - 1; k--) {
							tableRow.removeViewAt(k);
						}
						row_index = row_index + 1;
						tableRow = (TableRow) tableLayoutWeather.getChildAt(row_index);
						int col2 = 0;
						TextView v2;
						for (int j = minForecastValueId; j <= maxForecastValueId; j++) {
							// Steps past the end of this parameter's values show "No data", the
							// same as in fillWeatherScreen.
							String value = "No data";
							if (j < paramForecastValue.size()) {
								value = Units.convert(paramUnits, paramForecastValue.get(j).doubleValue());
							}

							v2 = (TextView) tableRow.getChildAt(col2);
							if (v2 != null) {
								v2.setText(value);
							}
							else {
								TextView textviewValue = new TextView(this);
								textviewValue.setText(value);
								textviewValue.setPadding(10, 0, 10, 0);
								textviewValue.setGravity(Gravity.CENTER);
								tableRow.addView(textviewValue); // add Textview
							}
							col2++;
						}
						for (int k = tableRow.getChildCount() - 1; k > col2 - 1; k--) {
							tableRow.removeViewAt(k);
						}
						// Each non-icon block takes three rows per side.
						row_shift = row_shift + 3;
					}
				}
			}
		}
		catch (IndexOutOfBoundsException e) {
			// Both catches only print, so a bad row index leaves the earlier blocks updated and
			// the later ones unchanged.
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the location name and coordinate lines for mLocationId by the same rules as the start
	 * of fillWeatherScreen. The swipe handlers call it just before that method.
	 */
	private void updateMyLocation() {
		TextView textViewMyLocation = (TextView) (findViewById(R.id.textViewMyLocation));
		TextView textViewMyLocationCoordinates = (TextView) (findViewById(R.id.textViewMyLocationCoordinates));
		textViewMyLocation.setText(wxWeatherOutput.locations.location.get(mLocationId).name);
		double Lat = db.getLocationLat(wxWeatherOutput.locations.location.get(mLocationId).name);
		double Lon = db.getLocationLon(wxWeatherOutput.locations.location.get(mLocationId).name);
		if (wxWeatherOutput.locations.location.get(mLocationId).name.equals(Config.CURRENT_LOCATION_NAME)) {
			Lat = sharedPreferences.getFloat("current_location_lat", (float) 0.);
			Lon = sharedPreferences.getFloat("current_location_lon", (float) 0.);
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);

		String unit_coordinates = sharedPref.getString("unit_coordinates", "degrees decimal minutes");
		String LatString = "";
		String LongString = "";
		if (unit_coordinates.equals("degrees decimal minutes")) {
			LatString = GeoMath.convertLatitudeDectoDegMin(Lat);
			LongString = GeoMath.convertLongitudeDectoDegMin(Lon);
		}
		else if (unit_coordinates.equals("degrees minutes seconds")) {
			LatString = GeoMath.convertLatitudeDectoDegMinSec(Lat);
			LongString = GeoMath.convertLongitudeDectoDegMinSec(Lon);
		}
		else if (unit_coordinates.equals("decimal degrees")) {
			LatString = GeoMath.convertLatitudeDectoDec(Lat);
			LongString = GeoMath.convertLongitudeDectoDec(Lon);
		}

		String coorString = LatString + " , " + LongString;
		// The Spanned from Html.fromHtml is set directly here rather than converted to a String
		// first.
		textViewMyLocationCoordinates.setText(Html.fromHtml(coorString));
	}

	/**
	 * Root of the parsed file. onResume, fillWeatherScreen, updateWeatherScreen, the swipe
	 * handlers and the dots view all read it through the wxWeatherOutput field.
	 */
	public class WxWeatherOutput {
		public RefTime reftime;
		public Update update;
		public Locations locations;
		public Interval interval;
		/**
		 * The file's version as a number, or the stored version when the file has none.
		 */
		public double version;
	}

	/**
	 * One parameter's values for one location; index j is the step at reference time + interval ×
	 * j hours.
	 */
	public class ParamForecast {

		public String param; // e.g., TMP
		/**
		 * Values in the order read. Parsing stops adding at the first entry that is not a number.
		 */
		public List<Double> forecastValue = new ArrayList<Double>();

	}

	/**
	 * Locations in the order returned by the file's top-level names, minus the reserved keys;
	 * mLocationId indexes this list.
	 */
	public class Locations {
		public List<Location> location = new ArrayList<Location>();
	}

	/**
	 * Parameter descriptions from the optional Update block; the list is empty when the block is
	 * missing.
	 */
	public class Update {
		List<ParamDesc> paramDesc = new ArrayList<ParamDesc>();
	}

	/**
	 * One entry of the Update block, read from the array label, description, unit. Fields can stay
	 * null when the array is short.
	 */
	public class ParamDesc {
		public String parameter;
		public String label;
		public String description;
		public String unit;
	}

	/**
	 * A location's name, its kept parameters, and the step count and sort order derived during
	 * parsing.
	 */
	public class Location {

		public String name;
		public List<ParamForecast> paramForecast = new ArrayList<ParamForecast>();
		/**
		 * The running maximum of array lengths at this location's last kept parameter, or 0 when
		 * none was kept. fillWeatherScreen derives the number of day buttons from it.
		 */
		public int paramForecastTimesCount;
		/**
		 * Result of the sort-order lookup by name; onResume copies it into mSelectedLocation.
		 */
		public int sortOrder;
	}

	/**
	 * Step length in hours and, for each step, its day of year.
	 */
	public class Interval {
		int interval;
		/**
		 * Indexed by step and filled for the longest parameter array in the file, one list in UTC
		 * and one in the device zone.
		 */
		List<Integer> dayOfYearUTC = new ArrayList<Integer>();
		List<Integer> dayOfYearLocal = new ArrayList<Integer>();
	}

	/**
	 * The raw ref_time text, or Config.JSON_FILE_PARSING_ERROR after a failed parse, plus its UTC
	 * parse.
	 */
	public class RefTime {
		String ref_time;
		DateTime ref_time_utc;
	}

	/**
	 * The eight listeners differ only in the button number. Button n shows ref_time + (n − 1) days
	 * and updates the table in place, so it relies on wxWeatherOutput and textViewMyForecastDate
	 * having been set by onResume and fillWeatherScreen; until then a tap does nothing.
	 */
	private void initDayButtons() {
		final OnClickListener lister_but1 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wxWeatherOutput == null) {
					return;
				}
				button1 = (Button) (findViewById(R.id.button1));
				setDayButtonsBackroundColor(1);
				selectedButton = 1;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
				boolean useGmt = sharedPref.getBoolean("use_gmt", false);
				DateTimeZone localZone = DateTimeZone.getDefault();
				DateTimeZone utcZone = DateTimeZone.UTC;
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
				if (useGmt) {
					// Example: button 3 with a Monday reference time shows Wednesday's date. In
					// local mode the zone is applied before adding days, the same as for the
					// button labels.
					String dateString = ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				else {
					String dateString = ref_time_utc.withZone(localZone).plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				// updateWeatherScreen reads selectedButton, so it runs after that field is set.
				updateWeatherScreen();
			} // end onClick
		};
		button1 = (Button) (findViewById(R.id.button1));
		button1.setOnClickListener(lister_but1);
		registerForContextMenu(button1);

		final OnClickListener lister_but2 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wxWeatherOutput == null) {
					return;
				}
				button2 = (Button) (findViewById(R.id.button2));
				setDayButtonsBackroundColor(2);
				selectedButton = 2;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
				boolean useGmt = sharedPref.getBoolean("use_gmt", false);
				DateTimeZone localZone = DateTimeZone.getDefault();
				DateTimeZone utcZone = DateTimeZone.UTC;
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
				if (useGmt) {
					String dateString = ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				else {
					String dateString = ref_time_utc.withZone(localZone).plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				updateWeatherScreen();
			} // end onClick
		};
		button2 = (Button) (findViewById(R.id.button2));
		button2.setOnClickListener(lister_but2);
		registerForContextMenu(button2);

		final OnClickListener lister_but3 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wxWeatherOutput == null) {
					return;
				}
				button3 = (Button) (findViewById(R.id.button3));
				setDayButtonsBackroundColor(3);
				selectedButton = 3;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
				boolean useGmt = sharedPref.getBoolean("use_gmt", false);
				DateTimeZone localZone = DateTimeZone.getDefault();
				DateTimeZone utcZone = DateTimeZone.UTC;
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
				if (useGmt) {
					String dateString = ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				else {
					String dateString = ref_time_utc.withZone(localZone).plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				updateWeatherScreen();
			} // end onClick
		};
		button3 = (Button) (findViewById(R.id.button3));
		button3.setOnClickListener(lister_but3);
		registerForContextMenu(button3);

		final OnClickListener lister_but4 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wxWeatherOutput == null) {
					return;
				}
				button4 = (Button) (findViewById(R.id.button4));
				setDayButtonsBackroundColor(4);
				selectedButton = 4;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
				boolean useGmt = sharedPref.getBoolean("use_gmt", false);
				DateTimeZone localZone = DateTimeZone.getDefault();
				DateTimeZone utcZone = DateTimeZone.UTC;
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
				if (useGmt) {
					String dateString = ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				else {
					String dateString = ref_time_utc.withZone(localZone).plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				updateWeatherScreen();
			} // end onClick
		};
		button4 = (Button) (findViewById(R.id.button4));
		button4.setOnClickListener(lister_but4);
		registerForContextMenu(button4);

		final OnClickListener lister_but5 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wxWeatherOutput == null) {
					return;
				}
				button5 = (Button) (findViewById(R.id.button5));
				setDayButtonsBackroundColor(5);
				selectedButton = 5;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
				boolean useGmt = sharedPref.getBoolean("use_gmt", false);
				DateTimeZone localZone = DateTimeZone.getDefault();
				DateTimeZone utcZone = DateTimeZone.UTC;
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
				if (useGmt) {
					String dateString = ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				else {
					String dateString = ref_time_utc.withZone(localZone).plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				updateWeatherScreen();
			} // end onClick
		};
		button5 = (Button) (findViewById(R.id.button5));
		button5.setOnClickListener(lister_but5);
		registerForContextMenu(button5);

		final OnClickListener lister_but6 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wxWeatherOutput == null) {
					return;
				}
				button6 = (Button) (findViewById(R.id.button6));
				setDayButtonsBackroundColor(6);
				selectedButton = 6;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
				boolean useGmt = sharedPref.getBoolean("use_gmt", false);
				DateTimeZone localZone = DateTimeZone.getDefault();
				DateTimeZone utcZone = DateTimeZone.UTC;
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
				if (useGmt) {
					String dateString = ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				else {
					String dateString = ref_time_utc.withZone(localZone).plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				updateWeatherScreen();
			} // end onClick
		};
		button6 = (Button) (findViewById(R.id.button6));
		button6.setOnClickListener(lister_but6);
		registerForContextMenu(button6);

		final OnClickListener lister_but7 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wxWeatherOutput == null) {
					return;
				}
				button7 = (Button) (findViewById(R.id.button7));
				setDayButtonsBackroundColor(7);
				selectedButton = 7;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
				boolean useGmt = sharedPref.getBoolean("use_gmt", false);
				DateTimeZone localZone = DateTimeZone.getDefault();
				DateTimeZone utcZone = DateTimeZone.UTC;
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
				if (useGmt) {
					String dateString = ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				else {
					String dateString = ref_time_utc.withZone(localZone).plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				updateWeatherScreen();
			} // end onClick
		};
		button7 = (Button) (findViewById(R.id.button7));
		button7.setOnClickListener(lister_but7);
		registerForContextMenu(button7);

		final OnClickListener lister_but8 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wxWeatherOutput == null) {
					return;
				}
				button8 = (Button) (findViewById(R.id.button8));
				setDayButtonsBackroundColor(8);
				selectedButton = 8;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TopLevelWeatherActivity.this);
				boolean useGmt = sharedPref.getBoolean("use_gmt", false);
				DateTimeZone localZone = DateTimeZone.getDefault();
				DateTimeZone utcZone = DateTimeZone.UTC;
				DateTime ref_time_utc = new DateTime(wxWeatherOutput.reftime.ref_time, utcZone);
				if (useGmt) {
					String dateString = ref_time_utc.plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				else {
					String dateString = ref_time_utc.withZone(localZone).plusDays(selectedButton - 1).toString("E dd MMM y");
					textViewMyForecastDate.setText(dateString);
				}
				updateWeatherScreen();
			} // end onClick
		};
		button8 = (Button) (findViewById(R.id.button8));
		button8.setOnClickListener(lister_but8);
		registerForContextMenu(button8);

	}

	/**
	 * Swipes on textViewSwype step through the locations present in the file: left moves to the
	 * next dot and right to the previous one.
	 */
	private void initSwypeDetection() {

		TextView textViewSwype = (TextView) (findViewById(R.id.textViewSwype));
		textViewSwype.setOnTouchListener(new OnSwipeTouchListener(this) {
			public void onSwipeLeft() {
				// Until onResume has shown a weather file there is no location to move to.
				if (wxWeatherOutput == null) {
					return;
				}
				// Counted exactly as the dots view counts, so the cap below stays within the dots
				// drawn. The count is one for the current-location entry when get_current_location
				// is set, plus the per-name count for each location in the file.
				int activeLocationsCount = 0;
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					if (wxWeatherOutput.locations.location.get(i).name.equals(Config.CURRENT_LOCATION_NAME)) {
						boolean get_current_location = sharedPreferences.getBoolean("get_current_location", true);
						if (get_current_location) {
							activeLocationsCount = activeLocationsCount + 1;
						}
					}
					activeLocationsCount = activeLocationsCount + db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
				}
				Log.d("@@@", "onSwipeLeft mActiveLocationsCount: " + activeLocationsCount);

				// Moves one place right and stops at the last dot: with three dots, a swipe at
				// position 2 stays at 2.
				mSelectedLocation = Math.min(mSelectedLocation + 1, activeLocationsCount - 1);
				Log.d("@@@", "onSwipeLeft mSelectedLocation: " + mSelectedLocation);

				// Walks the active names in their returned order, counting only names that are
				// also in the file, and takes the one at position mSelectedLocation. break only
				// leaves the inner loop, so the found flag stops later names from being counted or
				// matched.
				List<String> location = db.getActiveLocationsNameWithMyLocation();
				String mSelectedLocationName = "";
				int mLocationCount = 0;
				int found = 0;
				for (int i = 0; i < location.size(); i++) {
					for (int j = 0; j < wxWeatherOutput.locations.location.size(); j++) {
						if (wxWeatherOutput.locations.location.get(j).name.equals(location.get(i))) {
							if (found == 0) {
								if (mLocationCount == mSelectedLocation) {
									mSelectedLocationName = location.get(i);
									found = 1;
									break;
								}
								else {
									mLocationCount++;
								}
							}
						}
					}
				}
				Log.d("@@@", "onSwipeLeft mSelectedLocationName: " + mSelectedLocationName);
				// A name that is not found, including the empty string, leaves index 0; with
				// duplicate names the last one wins.
				mLocationId = 0;
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					if (wxWeatherOutput.locations.location.get(i).name.equals(mSelectedLocationName)) {
						mLocationId = i;
					}
				}
				Log.d("@@@", "onSwipeLeft mLocationId: " + mLocationId);
				// Saved so that onResume selects this location again the next time the screen
				// shows.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("selected_location_name", mSelectedLocationName);
				editor.commit();

				// isEnabled reports whether any accessibility service is on; when one is, a toast
				// announces the chosen location.
				AccessibilityManager manager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
				boolean isTalkBackEnabled = manager.isEnabled();
				if (isTalkBackEnabled) {
					Toast.makeText(mContext, "swipe left, " + mSelectedLocationName + " selected", Toast.LENGTH_SHORT).show();
				}
				// Redraws the dots for the new mSelectedLocation before the header and table are
				// refreshed.
				bottomCirclesView.invalidate();
				updateMyLocation();
				fillWeatherScreen(); // the new location can have other parameters, so the table is rebuilt
			}

			public void onSwipeRight() {
				if (wxWeatherOutput == null) {
					return;
				}
				int activeLocationsCount = 0;
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					if (wxWeatherOutput.locations.location.get(i).name.equals(Config.CURRENT_LOCATION_NAME)) {
						boolean get_current_location = sharedPreferences.getBoolean("get_current_location", true);
						if (get_current_location) {
							activeLocationsCount = activeLocationsCount + 1;
						}
					}
					activeLocationsCount = activeLocationsCount + db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
				}

				// Moves one place left and stops at 0. The name lookup below is the same as in
				// onSwipeLeft.
				mSelectedLocation = Math.max(mSelectedLocation - 1, 0);
				Log.d("@@@", "onSwipeRight mSelectedLocation: " + mSelectedLocation);

				List<String> location = db.getActiveLocationsNameWithMyLocation();
				String mSelectedLocationName = "";
				int mLocationCount = 0;
				int found = 0;
				for (int i = 0; i < location.size(); i++) {
					for (int j = 0; j < wxWeatherOutput.locations.location.size(); j++) {
						if (wxWeatherOutput.locations.location.get(j).name.equals(location.get(i))) {
							if (found == 0) {
								if (mLocationCount == mSelectedLocation) {
									mSelectedLocationName = location.get(i);
									found = 1;
									break;
								}
								else {
									mLocationCount++;
								}
							}
						}
					}
				}
				Log.d("@@@", "onSwipeRight mSelectedLocationName: " + mSelectedLocationName);
				mLocationId = 0;
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					if (wxWeatherOutput.locations.location.get(i).name.equals(mSelectedLocationName)) {
						mLocationId = i;
					}
				}
				Log.d("@@@", "onSwipeRight mLocationId: " + mLocationId);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("selected_location_name", mSelectedLocationName);
				editor.commit();

				AccessibilityManager manager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
				boolean isTalkBackEnabled = manager.isEnabled();
				if (isTalkBackEnabled) {
					Toast.makeText(mContext, "swipe right, " + mSelectedLocationName + " selected", Toast.LENGTH_SHORT).show();
				}
				bottomCirclesView.invalidate();
				updateMyLocation();
				fillWeatherScreen();
			}
		});
	}

	/**
	 * Opens the settings screen on tap.
	 */
	private void initSettingsButton() {
		final OnClickListener lister_but = new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSettings = (ImageButton) (findViewById(R.id.buttonSettings));
				startActivity(new Intent(mContext, WeatherSettingsActivity.class));
			} // end onClick
		};
		buttonSettings = (ImageButton) (findViewById(R.id.buttonSettings));
		buttonSettings.setOnClickListener(lister_but);
		registerForContextMenu(buttonSettings);

	}

	/**
	 * A refresh tap offers to add a location when no active location is counted and the current
	 * location is off. Otherwise it clears weather_success and starts the request screen.
	 * WeatherOutOfDate reaches this listener through performClick.
	 */
	private void initRefreshButton() {
		final OnClickListener lister_but = new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonRefresh = (ImageButton) (findViewById(R.id.buttonRefresh));
				boolean get_current_location = sharedPreferences.getBoolean("get_current_location", true);
				if (db.getActiveLocationsCount() <= 0 && !get_current_location) {
					new AlertDialog.Builder(mContext).setTitle("No weather location found") //
							.setMessage("Do you want to add a new weather location now?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									startActivity(new Intent(mContext, LocationsActivity.class));
								} // end onClick
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Toast.makeText(mContext, "No weather request made", Toast.LENGTH_LONG).show();
								} // end onClick
							}).show();
				}
				else {

					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("weather_success", false);
					editor.commit();

					Intent weatherRequest = new Intent(TopLevelWeatherActivity.this, WeatherRequestActivity.class);
					startActivity(weatherRequest);
				}
			} // end onClick
		};
		buttonRefresh = (ImageButton) (findViewById(R.id.buttonRefresh));
		buttonRefresh.setOnClickListener(lister_but);
		registerForContextMenu(buttonRefresh);

	}

	/**
	 * Highlights child selectedButton - 1 of the button strip and clears every other child, so one
	 * day is marked at a time; a number outside the strip clears them all. Below Honeycomb a gray
	 * background replaces the holo colour.
	 */
	private void setDayButtonsBackroundColor(int selectedButton) {
		LinearLayout linearLayoutButtonsDay = (LinearLayout) findViewById(R.id.linearLayoutButtonsDay);
		for (int i = 0; i < linearLayoutButtonsDay.getChildCount(); i++) {
			Button b1 = (Button) linearLayoutButtonsDay.getChildAt(i);
			if (i == selectedButton - 1) {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					b1.setBackgroundResource(android.R.color.darker_gray);
				}
				else {
					b1.setBackgroundResource(android.R.color.holo_blue_bright);
				}
			}
			else {
				b1.setBackgroundResource(android.R.color.transparent);
			}
		}
	}

	/**
	 * Draws the location dots along the bottom edge: one per counted location, centred
	 * horizontally, with the dot at index mSelectedLocation drawn as an outline and the rest
	 * filled.
	 */
	private class BottomCirclesView extends View {
		private Paint p = new Paint();
		private float scale;

		public BottomCirclesView(Context context) {
			super(context);
			int insideColor = Color.rgb(26, 26, 26); //darker grey
			p.setTextSize(30);
			p.setStyle(Paint.Style.FILL);
			p.setStrokeWidth(2);
			p.setAntiAlias(true);
			p.setColor(insideColor);
			// Display density converts the sizes below from dp to pixels.
			scale = getResources().getDisplayMetrics().density;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int measuredHeight = getMeasuredHeight();
			int width = getMeasuredWidth();

			int numCircles = 0;
			// The view is invalidated in onCreate before any file is parsed, so nothing is drawn
			// until wxWeatherOutput exists; onResume drops a file that failed to parse, whose
			// locations can be null.
			if (null != wxWeatherOutput) {			
				for (int i = 0; i < wxWeatherOutput.locations.location.size(); i++) {
					if (wxWeatherOutput.locations.location.get(i).name.equals(Config.CURRENT_LOCATION_NAME)) {
						boolean get_current_location = sharedPreferences.getBoolean("get_current_location", true);
						if (get_current_location) {
							numCircles = numCircles + 1;
						}
					}
					numCircles = numCircles + db.getLocationCountName(wxWeatherOutput.locations.location.get(i).name);
				}
				// Example: density 2 gives gap 20 and radius 14, so the dots are 2 × (7 + 14) = 42
				// pixels apart and their centres sit 34 pixels above the bottom edge.
				int gap = (int) (10 * scale);
				int center = numCircles / 2;
				int radius = (int) (7 * scale);
				for (int i = 0; i < numCircles; i++) {
					// center = numCircles / 2 rounds down. At density 2, three dots sit at offsets
					// -42, 0 and 42 from the middle, while four sit at -84, -42, 0 and 42.
					int circleCenter = width / 2 + 2 * (i - center) * ((radius / 2) + radius);
					// The style is set on every pass because all the dots share one Paint.
					if (i == mSelectedLocation) {
						p.setStyle(Paint.Style.STROKE);
					}
					else {
						p.setStyle(Paint.Style.FILL);
					}
					canvas.drawCircle(circleCenter, measuredHeight - radius - gap, radius, p);
				}
			}
		}
	}

	/**
	 * Constant names are the drawable names, weather_ plus two digits, so valueOf(image_name)
	 * finds the constant for a drawn icon. Each text becomes that image's content description.
	 */
	enum WeatherIconEnum {

		weather_01("daytime and partly cloudy"), weather_02("mostly cloudy"), //
		weather_03("daytime and partly cloudy with a chance of rain"), //
		weather_04("mostly cloudy with a chance of rain"), //
		weather_05("a chance of thunderstorms"), //
		weather_06("a chance of thunderstorms with high winds"), //
		weather_07("Mostly cloudy with high winds"), //
		weather_08("daytime and partly cloudy with  high winds"), //
		weather_09("Mostly cloudy with a chance of frozen precipitation"), //
		weather_10("snowy"), //
		weather_11("Mostly cloudy with high winds"), //
		weather_12("snowing, mostly cloudy with high winds"), //
		weather_13("daytime and windy"), //
		weather_14("partly cloudy with a chance of snow"), //
		weather_15("sunny"), //
		weather_16("clear Night"), //
		weather_17("clear Night with high winds"), //
		weather_18("nighttime partly cloudy with chance of rain"), //
		weather_19("nighttime partly cloudy"), //
		weather_20("nightitme partly cloudy with high winds"), //
		weather_21("nighttime partly cloudy with chance of snow"), //
		weather_22("mostly cloudy with high winds and frozen precipitation"), //
		weather_23("daytime , partly cloudy, with high winds and a chance of snow"), //
		weather_24("daytime, partly cloudy, with high winds and a chance of rain"), //
		weather_25("nighttime, partly cloudy, with high winds and a chance of rain"), //
		weather_26("daytime, partly cloudy, with high winds and a chance of frozen precipitation"), //
		weather_27("nighttime, partly cloudy, with high winds and a chance of frozen precipitation"), //
		weather_28("mostly cloudy, A chance of thunderstorms with high winds and hail."), //
		weather_29("partly cloudy"), // 
		weather_30("mostly cloudy"), //
		weather_31("Partly cloudy with a chance of rain"), //
		weather_32("mostly cloudy with a chance of rain"), //
		weather_33("chance of thunderstorms"), //
		weather_34("chance of thunderstorms with high winds"), //
		weather_35("chance of rain with high winds"), //
		weather_36("partly cloudy with high winds"), //
		weather_37("Mostly cloudy with a chance of frozen precipitation"), //
		weather_38("Mostly cloudy with a chance of snow"), //
		weather_39("mostly cloudy with high winds"), //
		weather_40("mostly cloudy with high winds and a chance of snow"), //
		weather_41("clear sky with high winds"), //
		/**
		 * Constants with empty text give their images an empty content description.
		 */
		weather_42(""), //
		weather_43("clear sky"), //
		weather_44(""), //
		weather_45(""), //
		weather_46(""), //
		weather_47(""), //
		weather_48(""), //
		weather_49(""), //
		weather_50("mostly cloudy with high winds and a chance of frozen precipitation"), //
		weather_51("partly cloudy with high winds and a chance of snow"), //
		weather_52("partly cloudy with a high winds and a chance of rain"), //
		weather_53(""), //
		weather_54("partly cloudy with high winds and a chance of frozen precipitation"), //
		weather_55(""), //
		weather_56("A chance of thunderstorms with high winds and hail"), //
		weather_57("daytime, partly cloudy with scattered thunderstorms"), //
		weather_58("daytime, partly cloudy with high winds and a chance of frozen precipitation"), //
		weather_59("daytime, partly cloudy with high winds and a chance of thunderstorms with hail"), //
		weather_60("nighttime, partly cloudy with high winds and a chance of thunderstorms"), //
		weather_61("nighttime, partly cloudy with high winds and a chance of thunderstorms with hail"), //
		weather_62("nighttime, partly cloudy with scattered thunderstorms"); //

		private String WeatherIcon;

		WeatherIconEnum(String weatherIcon) {
			WeatherIcon = weatherIcon;
		}

		public String getWeatherIcon() {
			return WeatherIcon;
		}
	}

}
