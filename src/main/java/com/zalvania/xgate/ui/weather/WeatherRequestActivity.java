/*
 * Builds a weather request as JSON, writes it to input.JSON in the outbound weather directory and
 * hands off to ConnectionActivity in weather mode. onCreate decides whether a current-location
 * entry is needed: with get_current_location on, it takes the GPS position or, when none is
 * available, asks the user to enter one by hand (the result returns through onActivityResult) or
 * to switch the preference off. Every path that goes on ends in writeInputFile, which reads the
 * request settings from preferences and the active locations and parameters from WeatherDatabase.
 * The screen closes after the hand-off, after a failed write, after an empty-request dialog, or
 * when the user backs out of a prompt.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherRequestActivity extends XGateActivity {

    /**
     * Application context, used for preferences, the database and toasts so they do not depend on
     * this activity.
     */
    Context mContext;
    SharedPreferences sharedPreferences;

    /**
     * Current position for this request, created with 0.0/0.0 only when the current location is
     * enabled; writeInputFile treats a zero latitude or longitude as no position.
     */
    LocationsRec mLocationRec;

    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the manual
     * entry result.
     */
    static final int ENTER_CURRENT_LOCATION_REQUEST = 1; // The request code

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle("Fetching Weather");
        setContentView(R.layout.weather_fetching);

        mContext = XGateApplication.getAppContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Defaults to true, so until the user turns it off every request tries to include the
        // current location.
        if(sharedPreferences.getBoolean("get_current_location", true)) {

            mLocationRec = new LocationsRec("",0.0, 0.0);

            GPSTracker gps = new GPSTracker(this);

            String errMess;

            // check if a location is available
            if(!gps.canGetLocation() || gps.waitingForLocation()) {
                // The prompt appears when location cannot be obtained at all, or when it is
                // enabled but still waiting; the extra first sentence is added only in the second
                // case.
                errMess = "";
                if (gps.canGetLocation() && gps.waitingForLocation()) {
                    errMess = errMess + "Location service is turned ON but no location is available yet." + "\n";
                }
                errMess = errMess + "Do you want to set your current location manually?" + "\n" + "Otherwise, the app will no longer get weather for your Current Location.";
                new AlertDialog.Builder(this)
                        .setTitle("Current Location not available")
                        .setMessage(errMess)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            // Opens the manual entry screen that matches the coordinate format
                            // preference, whose default is degrees decimal minutes.
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with enter location
                                Intent intent = new Intent();
                                String unit;
                                unit = sharedPreferences.getString("unit_coordinates", "degrees decimal minutes");
                                if(unit.equals("degrees decimal minutes"))
                                    intent = new Intent(WeatherRequestActivity.this, SetLocationActivity_ddm.class);
                                else if(unit.equals("degrees minutes seconds"))
                                    intent = new Intent(WeatherRequestActivity.this, SetLocationActivity_dms.class);
                                else if(unit.equals("decimal degrees"))
                                    intent = new Intent(WeatherRequestActivity.this, SetLocationActivity_dd.class);
                                intent.putExtra("mAction", 1);
                                // The entered coordinates come back in onActivityResult under
                                // ENTER_CURRENT_LOCATION_REQUEST.
                                startActivityForResult(intent, ENTER_CURRENT_LOCATION_REQUEST);
                            }
                        })

                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue without current location
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Persisting false makes writeInputFile leave out the current
                                // location and stops this prompt on later requests.
                                editor.putBoolean("get_current_location", false);
                                // commit writes synchronously, so writeInputFile on the next line
                                // already reads the new false value.
                                editor.commit();
                                Toast.makeText(mContext, "Current Location has been switched to OFF", Toast.LENGTH_LONG).show();
                                writeInputFile();
                            }
                        })
                        // Dismissing the prompt without choosing closes this screen.
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })

                        .show();
            }

            else{

                // The position goes into mLocationRec for this request and into preferences as
                // floats, which keep only about seven significant digits.
                mLocationRec.setLatitude(gps.getLatitude());
                mLocationRec.setLongitude(gps.getLongitude());
                Log.d("@@@", "Current Location is - \nLat: " + mLocationRec.getLatitude() + "\nLong: " + mLocationRec.getLongitude());
                
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putFloat("current_location_lat", (float) gps.getLatitude());
                editor.putFloat("current_location_lon", (float) gps.getLongitude());
                editor.commit();

                writeInputFile();
            }

        }

        else {
            // With the current location off, mLocationRec stays null; writeInputFile checks the
            // same preference before reading it.
            writeInputFile();
        }

    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed manual entry goes on to writeInputFile; backing out closes this screen.
        if(requestCode == ENTER_CURRENT_LOCATION_REQUEST) {
            if (resultCode == RESULT_OK) {
                Bundle bund = data.getExtras();
                // The entered values replace the 0.0 placeholders, so a non-zero entry passes the
                // check in writeInputFile.
                mLocationRec.latitude = bund.getDouble("mLat");
                mLocationRec.longitude = bund.getDouble("mLon");
                Log.v("@@@", "My Location coordinates: " + String.format("%.5f", mLocationRec.latitude) + " / " + String.format("%.5f", mLocationRec.longitude));
                
                writeInputFile();
            } else {
                finish();
            }
        }
    }

    /**
     * Assembles the request, e.g.
     * {"Update":1,"Days":3,"Hourly":3,"STATIONS":[{"NAME":…,"LATITUDE":…,"LONGITUDE":…}],"Parameters":[…]},
     * then writes and hands off only when it holds at least one station and one parameter;
     * otherwise it shows a dialog that closes the screen.
     */
    private void writeInputFile() {

        WeatherDatabase db = new WeatherDatabase(mContext);

        JSONObject json = new JSONObject();
        JSONArray params;
        JSONArray locs;
        int numOfLocations;
        int numOfParams;

        try {
            // The Update key is included only when the stored value is 1, which is also the
            // default; any other value leaves it out.
            int update = sharedPreferences.getInt("update", 1);
            if (update == 1)
                json.put("Update", update);
            // Duration and display frequency are kept as strings by their list preferences and
            // parsed here, both defaulting to 3.
            json.put("Days", Integer.parseInt(sharedPreferences.getString("duration", "3")));
            json.put("Hourly", Integer.parseInt(sharedPreferences.getString("display_frequency", "3")));

            // locations
            locs = new JSONArray();
            JSONObject myLocation;
            // Starts at 0 because the array is still empty; it is recounted once all stations are
            // added.
            numOfLocations = locs.length();

            if (sharedPreferences.getBoolean("get_current_location", true)) {
                // A position exactly on the equator or prime meridian counts as missing, as does
                // the (0.0, 0.0) placeholder set in onCreate.
                if (mLocationRec.latitude != 0.0 && mLocationRec.longitude != 0.0) {
                    myLocation = new JSONObject();
                    myLocation.put("NAME", Config.CURRENT_LOCATION_NAME);
                    myLocation.put("LATITUDE", mLocationRec.latitude);
                    myLocation.put("LONGITUDE", mLocationRec.longitude);
                    locs.put(myLocation);
                }
            }

            List<Integer> mLocationIDArrayList;
            // Saved active locations follow the current location, so when present the current
            // location is always the first station.
            mLocationIDArrayList = db.getActiveLocationsId();
            for(int i=0; i < mLocationIDArrayList.size(); i++) {

                String locationName;
                double locationLat;
                double locationLon;

                locationName = db.getLocationName(mLocationIDArrayList.get(i));
                locationLat = db.getLocationLat(mLocationIDArrayList.get(i));
                locationLon = db.getLocationLon(mLocationIDArrayList.get(i));

                myLocation = new JSONObject();
                myLocation.put("NAME", locationName);
                myLocation.put("LATITUDE", locationLat);
                myLocation.put("LONGITUDE", locationLon);
                locs.put(myLocation);
            }
            json.put("STATIONS", locs);

            // Counts the current location plus every active saved location, e.g. one GPS fix and
            // two saved places give 3.
            numOfLocations = locs.length();

            // params
            params = new JSONArray();
            // Parameter codes are sent as they are stored, in the order the database returns them.
            List<String> activeParameterCodes = db.getWx_settingsActiveParameterCodes();
            for(int i=0; i < activeParameterCodes.size(); i++)
                params.put(activeParameterCodes.get(i));
            json.put("Parameters", params);
            numOfParams = params.length();


        } catch (JSONException e) {
            // Zeroing both counts prevents writing a partial request; since numOfParams is tested
            // first below, the user then sees the no-parameter dialog.
            e.printStackTrace();
            numOfLocations = 0;
            numOfParams = 0;
        }

        if(numOfLocations > 0 && numOfParams > 0) {

            // export JSON object to file
            String filePath = Config.WEATHER_OUTBOUND_DIR + "input.JSON";

            // Each request overwrites input.JSON. The writer is closed in any case; when writing
            // fails, the user is told and no connection is started.
            try (FileWriter fW = new FileWriter(filePath)) {
                // json.toString() writes the object compactly, with no indentation.
                fW.write(json.toString());
                fW.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(mContext, "The weather request could not be written", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Log.v("@@@", json.toString());

            // The hand-off carries only the mode; the request itself travels through the file just
            // written.
            Intent intent = new Intent();
            intent.putExtra("MODE", ConnectionActivity.WEATHER_MODE);
            intent.setClass(this, ConnectionActivity.class);
            startActivity(intent);
            // Finishing removes this screen so that going back from the connection screen does not
            // return here.
            finish();

        } else if(numOfParams == 0) {
            // Parameters are checked before locations, so when both are missing only this message
            // is shown.
            new AlertDialog.Builder(this)
                    .setTitle("No parameter selected")
                    .setMessage("Please select at least one parameter")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else if(numOfLocations == 0) {
            // Reached when parameters exist but neither the current location nor any active saved
            // location was added.
            new AlertDialog.Builder(this)
                    .setTitle("No location")
                    .setMessage("Please select at least one location")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

    }

}
