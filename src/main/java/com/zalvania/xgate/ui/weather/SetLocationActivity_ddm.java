/*
 * Android screen for entering a named location as degrees, minutes and thousandths of a minute,
 * with a hemisphere for each axis. It then saves the location to the weather database, deletes it,
 * or stores it as the current location. onCreate uses mAction to pick the starting coordinates and
 * button setup, and loads the rounded position into six number pickers and two radio groups. The
 * save listener rebuilds signed coordinates from those widgets and validates them. It then inserts
 * or edits a record inside a transaction, or writes the current-location preferences and returns
 * the coordinates to the caller. mAction, mAdd and mId are set once in onCreate and read later by
 * the click listeners.
 */
package com.zalvania.xgate.ui.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.Date;

public class SetLocationActivity_ddm extends XGateActivity {

    Button buttonAddLocation;
    Button buttonDeleteLocation;
    EditText editTextLocationName;
    WeatherDatabase db;
    AirportDatabase dba;
    LocationsRec mLocationRec;
    /**
     * Setup mode read from the intent extra "mAction". It stays 0 when the intent has no extras,
     * and then none of the setup branches below run.
     */
    int mAction;
    /**
     * Row id of the record being edited, deleted or looked up in the airport database. It is -1
     * when the intent does not supply one.
     */
    int mId;
    /**
     * True means the save button inserts a new record and checks the name for duplicates first;
     * false means it edits record mId or stores the current location, with no duplicate check.
     */
    boolean mAdd = true;
    /**
     * Signed decimal degrees: positive for north and east, matching how the radio buttons are
     * chosen and read.
     */
    double mLat;
    double mLon;
    SharedPreferences sharedPreferences;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Add Location");
        setContentView(R.layout.location_add_ddm);
        mContext = XGateApplication.getAppContext();
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        mLat = 0.0;
        mLon = 0.0;
        // Defaults used when the intent carries no extras: the pickers then show zero and the
        // south and west buttons end up checked.
        mId = -1;

        final Intent iin = getIntent();

        if (iin.getExtras() != null) {
            //id To identify id of the place selected
            mId = iin.getExtras().getInt("id", -1);
            mLat = iin.getExtras().getDouble("mLat", 0.0);
            mLon = iin.getExtras().getDouble("mLon", 0.0);
            // A missing "mAction" key inside existing extras falls back to 2, the GPS setup below.
            mAction = iin.getExtras().getInt("mAction", 2);
        }
        db = new WeatherDatabase(this);
        dba = new AirportDatabase(this);
        //Prevent keyboard to open on entry
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        editTextLocationName = (EditText) findViewById(R.id.editTextLocationName);
        buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);
        buttonDeleteLocation = (Button) findViewById(R.id.buttonDeleteLocation);
        // The delete button is shown only when mAction is 5, the one branch that loads an existing
        // weather-database record into mId.
        if (mAction != 5) {
            buttonDeleteLocation.setVisibility(View.GONE);
        } else {
            buttonDeleteLocation.setVisibility(View.VISIBLE);
        }
        final RadioGroup radioGroupLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
        RadioButton radioLatN = (RadioButton) findViewById(R.id.radioLatN);
        RadioButton radioLatS = (RadioButton) findViewById(R.id.radioLatS);
        final RadioGroup radioGroupLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
        RadioButton radioLonE = (RadioButton) findViewById(R.id.radioLonE);
        RadioButton radioLonW = (RadioButton) findViewById(R.id.radioLonW);

        //If source is add current. Set name to Current and Disable editing to it
        if (mAction == 1) {
            editTextLocationName.setText("Current Location");
            // Preferences hold the current location as floats, so the value widened to double
            // carries only float precision; 0 is returned if nothing was stored yet.
            mLat = sharedPreferences.getFloat("current_location_lat", 0);
            mLon = sharedPreferences.getFloat("current_location_lon", 0);

            editTextLocationName.setKeyListener(null); //Do not allow editing
            buttonAddLocation.setText("Save Current Location");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, // width
                    LinearLayout.LayoutParams.MATCH_PARENT, // height
                    1.0f
            );
            buttonAddLocation.setLayoutParams(params);
            // Clearing mAdd skips the duplicate-name check, because "Current Location" is never
            // inserted as a new row.
            mAdd = false;
        }
        if (mAction == 2) {
            GPSTracker gps = new GPSTracker(this);

            // GPS coordinates are used only if a fix is available and not exactly 0,0; otherwise
            // the stored current location is used. The layout change after this gives the add
            // button full width and height with weight 1.0.
            if (gps.canGetLocation() && !((gps.getLatitude() == 0) && (gps.getLongitude() == 0))) {
                mLat = gps.getLatitude();
                mLon = gps.getLongitude();
            } else {
                mLat = sharedPreferences.getFloat("current_location_lat", 0);
                mLon = sharedPreferences.getFloat("current_location_lon", 0);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, // width
                    LinearLayout.LayoutParams.MATCH_PARENT, // height
                    1.0f
            );
            buttonAddLocation.setLayoutParams(params);
            mAdd = true;
        }

        // Prefills name and coordinates from the airport row mId, then saves it as a new location
        // (mAdd true).
        if (mAction == 4) {
            editTextLocationName.setText(dba.getAirportCityName(mId));
            mLat = dba.getAirportLatitude(mId);
            mLon = dba.getAirportLongitude(mId);

            buttonAddLocation.setText("Save location");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, // width
                    LinearLayout.LayoutParams.MATCH_PARENT, // height
                    1.0f
            );
            buttonAddLocation.setLayoutParams(params);
            mAdd = true;
        }
        // Loads the existing weather-database row mId for editing; mAdd false makes the save call
        // editLocation with this id, and the default button layout is kept.
        if (mAction == 5) {
            editTextLocationName.setText(db.getLocationName(mId));
            mLat = db.getLocationLat(mId);
            mLon = db.getLocationLon(mId);
            buttonAddLocation.setText("Save location");
            mAdd = false;
        }

        // Degree pickers stop at 89 for latitude and 179 for longitude, so exactly 90 or 180
        // cannot be entered; minutes go 0 to 59 and the thousandths 0 to 999.
        NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
        //Set the values
        latDegPicker.setMaxValue(89);
        latDegPicker.setMinValue(0);
        NumberPicker latMinPicker = (NumberPicker) findViewById(R.id.numberPickerLatMin);
        //Set the values
        latMinPicker.setMaxValue(59);
        latDegPicker.setMinValue(0);
        NumberPicker latMinDecPicker = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
        //Set the values
        latMinDecPicker.setMaxValue(999);
        latMinDecPicker.setMinValue(0);

        NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
        //Set the values
        lonDegPicker.setMaxValue(179);
        lonDegPicker.setMinValue(0);
        NumberPicker lonMinPicker = (NumberPicker) findViewById(R.id.numberPickerLonMin);
        //Set the values
        lonMinPicker.setMaxValue(59);
        lonDegPicker.setMinValue(0);
        NumberPicker lonMinDecPicker = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);
        //Set the values
        lonMinDecPicker.setMaxValue(999);
        lonMinDecPicker.setMinValue(0);

        // The pickers show unsigned parts of the coordinate. The hemisphere is carried only by the
        // radio buttons set below. They show the position rounded to thousandths of a minute.
        mLat = Math.round(mLat * 60000) / 60000d;
        mLon = Math.round(mLon * 60000) / 60000d;
        latDegPicker.setValue(GeoMath.getCoordDecDeg(mLat));
        latMinPicker.setValue(GeoMath.getCoordDecMin(mLat));
        latMinDecPicker.setValue(GeoMath.getCoordDecMinDec(mLat));

        lonDegPicker.setValue(GeoMath.getCoordDecDeg(mLon));
        lonMinPicker.setValue(GeoMath.getCoordDecMin(mLon));
        lonMinDecPicker.setValue(GeoMath.getCoordDecMinDec(mLon));

        // Only strictly positive values select N or E, so a coordinate of exactly 0 shows S or W;
        // this makes no difference to the magnitude saved.
        if (mLat > 0) {
            radioLatN.setChecked(true);
        } else {
            radioLatS.setChecked(true);
        }
        if (mLon > 0) {
            radioLonE.setChecked(true);
        } else {
            radioLonW.setChecked(true);
        }

        // Save handler: rebuilds the coordinates from the current widget state, so any picker or
        // radio changes since onCreate are used rather than the values loaded at start.
        buttonAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read the text of the checked N/S and E/W radio buttons
                int selectedRadioButtonID = radioGroupLatNS.getCheckedRadioButtonId();
                // Finds the checked button of the latitude group and takes its label text, which
                // is passed as the hemisphere string to the conversion below; the longitude group
                // is read the same way next.
                View radioButton = radioGroupLatNS.findViewById(selectedRadioButtonID);
                int idd = radioGroupLatNS.indexOfChild(radioButton);
                RadioButton rb = (RadioButton) radioGroupLatNS.getChildAt(idd);
                String theLatNS = rb.getText().toString();

                int lselectedRadioButtonID = radioGroupLonEW.getCheckedRadioButtonId();
                View lradioButton = radioGroupLonEW.findViewById(lselectedRadioButtonID);
                int lidd = radioGroupLonEW.indexOfChild(lradioButton);
                RadioButton lrb = (RadioButton) radioGroupLonEW.getChildAt(lidd);
                String theLonEW = lrb.getText().toString();

                NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
                NumberPicker latMinPicker = (NumberPicker) findViewById(R.id.numberPickerLatMin);
                NumberPicker latMinDecPicker = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
                NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
                NumberPicker lonMinPicker = (NumberPicker) findViewById(R.id.numberPickerLonMin);
                NumberPicker lonMinDecPicker = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);
                // Combines the unsigned picker parts with the hemisphere text into signed decimal
                // degrees for each axis.
                mLat = GeoMath.convertLatitudeDegMinToDecimal(latDegPicker.getValue(), latMinPicker.getValue(), latMinDecPicker.getValue(), theLatNS);
                mLon = GeoMath.convertLongitudeDegMinToDecimal(lonDegPicker.getValue(), lonMinPicker.getValue(), lonMinDecPicker.getValue(), theLonEW);
                // Rounds to five decimal places before saving and comparing with zero, e.g.
                // 51.1234567 becomes 51.12346.
                mLat = (Math.round(mLat * 100000.0)) / 100000.0;
                mLon = (Math.round(mLon * 100000.0)) / 100000.0;

                final String mName = editTextLocationName.getText().toString();

                // The record is stamped with the current time in whole Unix seconds, cast to int.
                mLocationRec = new LocationsRec(mName, mLat, mLon, 1, 1, (int) (new Date().getTime() / 1000));
                // A name already present blocks the save only when adding; edits and the
                // current-location path skip this check, so a record can be saved under its own
                // name.
                if ((db.getLocationCountName(mName) > 0) && (mAdd)) {
                    new AlertDialog.Builder(SetLocationActivity_ddm.this)
                            .setTitle("Duplicate location")
                            .setMessage("Location cannot be saved as it already exists")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do nothing.
                                }
                            })
                            .show();
                } else {
                    // Normal save needs a non-empty name, coordinates other than exactly 0,0, and
                    // a name that is not "Current Location" in any letter case; the user must then
                    // confirm in a dialog.
                    if ((mName.length() > 0) && ((mLat != 0) || (mLon != 0)) && (!mName.equalsIgnoreCase("Current Location"))) {
                        String message = "Are you sure you want save " + mName + "\n" + GeoMath.convertLatitudeDectoDegMin(mLat) + " \n" + GeoMath.convertLongitudeDectoDegMin(mLon);

                        new AlertDialog.Builder(SetLocationActivity_ddm.this)
                                .setTitle("Confirm location")
                                .setMessage(message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The insert or the edit runs between begin and commit
                                        // calls on the database object, so each save is wrapped in
                                        // its own transaction.
                                        db.mBeginTransaction();
                                        if (mAdd) {
                                            db.insertLocationsTransac(mLocationRec);
                                        } else {
                                            // Editing reuses the id received in the intent, so the
                                            // existing row is updated instead of a new one being
                                            // added.
                                            mLocationRec.setId(mId);
                                            db.editLocation(mLocationRec);
                                        }
                                        db.mCommitTransaction();
                                        Toast.makeText(getApplicationContext(), "Location " + mName + " saved", Toast.LENGTH_SHORT).show();
                                        // With mAction 1 the caller gets the saved coordinates
                                        // back as "mLat" and "mLon" extras with RESULT_OK; in
                                        // every other mode the locations list is opened.
                                        if (mAction == 1) {
                                            Bundle conData = new Bundle();
                                            conData.putDouble("mLat", mLat);
                                            conData.putDouble("mLon", mLon);
                                            Intent intent = new Intent();
                                            intent.putExtras(conData);
                                            setResult(RESULT_OK,
                                                    intent);
                                            finish();
                                        } else {
                                            // FLAG_ACTIVITY_CLEAR_TOP means that if
                                            // LocationsActivity is already in the task, the
                                            // activities above it, including this one, are
                                            // finished and it is brought forward.
                                            Intent myIntent = new Intent(SetLocationActivity_ddm.this, LocationsActivity.class);
                                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            SetLocationActivity_ddm.this.startActivity(myIntent);
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing.
                                    }
                                })
                                .show();
                    } else if ((mName.equalsIgnoreCase("Current Location")) && mAction == 1 && ((mLat != 0) || (mLon != 0))) {
                        // Reached only in mAction 1, with the locked name and non-zero
                        // coordinates. It overwrites the stored current location instead of
                        // writing a database row, and returns the coordinates to the caller the
                        // same way as the confirm path.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putFloat("current_location_lat", (float) mLat);
                        editor.putFloat("current_location_lon", (float) mLon);
                        // commit writes the preferences synchronously before the activity
                        // finishes, so the caller reads the new values.
                        editor.commit();
                        Bundle conData = new Bundle();
                        conData.putDouble("mLat", mLat);
                        conData.putDouble("mLon", mLon);
                        Intent intent = new Intent();
                        intent.putExtras(conData);
                        setResult(RESULT_OK,
                                intent);
                        finish();
                    } else {
                        String mMessage = "";
                        // The checks run in order, so only the first problem is reported: an empty
                        // name wins over zero coordinates, and zero coordinates win over the
                        // reserved name.
                        if (mName.length() == 0) {
                            mMessage = "Please enter a name for the location";
                        } else if ((mLat == 0) && (mLon == 0)) {
                            mMessage = "Please enter valid coordinates for the location";
                        } else if (mName.equalsIgnoreCase("Current Location")) {
                            mMessage = "The name of the location cannot be 'Current Location'" + "\n" + "Please enter a valid name for the location";
                        } else {
                            mMessage = "Please enter a name and coordinates for the location";
                        }
                        new AlertDialog.Builder(SetLocationActivity_ddm.this)
                                .setTitle("Invalid location")
                                .setMessage(mMessage)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing.
                                    }
                                })
                                .show();
                    }
                }
            }

        });

        // Delete handler, reachable only in mAction 5, asks for confirmation before removing row
        // mId.
        buttonDeleteLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mName = editTextLocationName.getText().toString();
                String message = "Are you sure you want remove " + mName;
                new AlertDialog.Builder(SetLocationActivity_ddm.this)
                        .setTitle("Remove location")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // After deleting row mId the locations list is brought forward the
                                // same way as after a save, which finishes this screen if the list
                                // is already in the task.
                                db.deleteLocation(mId);
                                Toast.makeText(getApplicationContext(), "Location " + mName + " removed", Toast.LENGTH_SHORT).show();
                                Intent myIntent = new Intent(SetLocationActivity_ddm.this, LocationsActivity.class);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                SetLocationActivity_ddm.this.startActivity(myIntent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        })
                        .show();
            }
        });
    }
}
