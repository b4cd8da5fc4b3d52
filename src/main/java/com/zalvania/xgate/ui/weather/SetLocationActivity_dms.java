/*
 * Lets the user add, edit or remove a named location whose position is entered as degrees, minutes
 * and seconds on six number pickers, with N/S and E/W radio groups for the hemisphere. onCreate
 * reads an id, coordinates and an action code from the starting intent. It then fills the name and
 * position from shared preferences, the GPS tracker, the airport database or the weather database,
 * depending on the action, and loads the rounded position into the pickers. The save button
 * rebuilds decimal coordinates from the pickers and validates the name. After confirmation it
 * either inserts or edits through a WeatherDatabase transaction, or, for action 1, writes the
 * current-location preferences and hands them back as the activity result. The delete button
 * removes the record keyed by the intent id.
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
import android.view.ViewGroup;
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

/**
 * State shared by onCreate and the click listeners: mAction picks the data source and mode, mAdd
 * chooses insert over edit, and mId keys the airport lookup, the edit and the delete.
 */
public class SetLocationActivity_dms extends XGateActivity {

    /**
     * Stays -1 when the intent has no extras or no id. For action 4 it is the airport key; for
     * action 5 it is the saved location key used by edit and delete.
     */
    int mId;
    /**
     * Stays 0 when the intent carries no extras, so no action branch runs, the form starts at 0,0
     * and the delete button is hidden; with extras but no key it defaults to 1.
     */
    int mAction;

    /**
     * True makes a confirmed save insert a new row and enables the duplicate-name check; false
     * skips that check and makes the save edit row mId.
     */
    boolean mAdd = true;

    /**
     * Decimal degrees, positive north and east; the save click overwrites both with the values
     * rebuilt from the pickers.
     */
    double mLat;
    double mLon;

    EditText editTextLocationName;
    Button buttonAddLocation;
    Button buttonDeleteLocation;

    /**
     * Built on every save click and read later by the confirm dialog's OK handler, so OK stores
     * the record from the most recent click.
     */
    LocationsRec mLocationRec;

    /**
     * db holds saved locations and runs the insert, edit and delete; dba is read only for action 4
     * to look up an airport's city and coordinates.
     */
    WeatherDatabase db;
    AirportDatabase dba;

    SharedPreferences sharedPreferences;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Add Location");
        setContentView(R.layout.location_add_dms);

        // Preferences come from the application context, so this screen and Units read the same
        // default preference file.
        mContext = XGateApplication.getAppContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        mLat = 0;
        mLon = 0;
        mId  = -1;

        Intent intent = getIntent();
        // When extras are present, each missing key falls back to id -1, coordinates 0 and action
        // 1.
        if (intent.getExtras() != null) {
            mId     = intent.getExtras().getInt("id",-1);
            mLat    = intent.getExtras().getDouble("mLat",0);
            mLon    = intent.getExtras().getDouble("mLon",0);
            mAction = intent.getExtras().getInt("mAction",1);
        }

        db = new WeatherDatabase(this);
        dba = new AirportDatabase(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        editTextLocationName = (EditText)findViewById(R.id.editTextLocationName);
        buttonAddLocation = (Button)findViewById(R.id.buttonAddLocation);
        buttonDeleteLocation = (Button)findViewById(R.id.buttonDeleteLocation);

        // action 5: edit an existing saved location
        if (mAction != 5) {
            buttonDeleteLocation.setVisibility(View.GONE);
        } else {
            buttonDeleteLocation.setVisibility(View.VISIBLE);
        }

        final RadioGroup radioGroupLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
        final RadioButton radioLatN = (RadioButton) findViewById(R.id.radioLatN);
        final RadioButton radioLatS = (RadioButton) findViewById(R.id.radioLatS);

        final RadioGroup radioGroupLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
        final RadioButton radioLonE = (RadioButton) findViewById(R.id.radioLonE);
        final RadioButton radioLonW = (RadioButton) findViewById(R.id.radioLonW);

        // action 1: current location
        if (mAction == 1) {
            editTextLocationName.setText("Current Location");
            // Stored as floats, so the restored position carries float precision. Removing the key
            // listener stops the name from being typed over, which keeps this action on the
            // preference-saving path of the save click.
            mLat = sharedPreferences.getFloat("current_location_lat", 0);
            mLon = sharedPreferences.getFloat("current_location_lon", 0);
            editTextLocationName.setKeyListener(null);
            buttonAddLocation.setText("Save Current Location");
            // Full width with weight 1.0 lets the save button fill the row that it would otherwise
            // share with the delete button, which is gone for this action.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
            buttonAddLocation.setLayoutParams(param);
            mAdd = false;
        }

        // action 2: GPS location
        if (mAction == 2) {
            GPSTracker gps = new GPSTracker(this);
            // A GPS reading is used only when the tracker can locate and the fix is not exactly
            // 0,0; otherwise the stored current location is the fallback.
            if (gps.canGetLocation() && (gps.getLatitude() != 0 || gps.getLongitude() != 0)) {
                mLat = gps.getLatitude();
                mLon = gps.getLongitude();
            } else {
                mLat = sharedPreferences.getFloat("current_location_lat", 0);
                mLon = sharedPreferences.getFloat("current_location_lon", 0);
            }
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
            buttonAddLocation.setLayoutParams(param);
            mAdd = true;
        }

        // action 4: location taken from the airport database
        if (mAction == 4) {
            // Here mId is an airport key, not a saved location key. The city name prefills an
            // editable field and mAdd stays true, so saving inserts a new row.
            editTextLocationName.setText(dba.getAirportCityName(mId));
            mLat = dba.getAirportLatitude(mId);
            mLon = dba.getAirportLongitude(mId);
            buttonAddLocation.setText("Save location");
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
            buttonAddLocation.setLayoutParams(param);
            mAdd = true;
        }

        if (mAction == 5) {
            // Loads the saved row so it can be edited; mAdd false makes the confirmed save
            // overwrite row mId instead of inserting.
            editTextLocationName.setText(db.getLocationName(mId));
            mLat = db.getLocationLat(mId);
            mLon = db.getLocationLon(mId);
            buttonAddLocation.setText("Save location");
            mAdd = false;
        }

        // The pickers hold magnitudes only and the sign comes from the radio groups, so latitude
        // degrees run 0–89 and longitude degrees 0–179.
        final NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
        latDegPicker.setMaxValue(89);
        latDegPicker.setMinValue(0);

        final NumberPicker latMinPicker = (NumberPicker) findViewById(R.id.numberPickerLatMin);
        latMinPicker.setMaxValue(59);
        latDegPicker.setMinValue(0);

        final NumberPicker latSecPicker = (NumberPicker) findViewById(R.id.numberPickerLatSec);
        latSecPicker.setMaxValue(59);
        latSecPicker.setMinValue(0);

        final NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
        lonDegPicker.setMaxValue(179);
        lonDegPicker.setMinValue(0);

        final NumberPicker lonMinPicker = (NumberPicker) findViewById(R.id.numberPickerLonMin);
        lonMinPicker.setMaxValue(59);
        lonDegPicker.setMinValue(0);

        final NumberPicker lonSecPicker = (NumberPicker) findViewById(R.id.numberPickerLonSec);
        lonSecPicker.setMaxValue(59);
        lonSecPicker.setMinValue(0);

        // the pickers show the position rounded to whole seconds
        mLat = Math.round(mLat * 3600) / 3600d;
        mLon = Math.round(mLon * 3600) / 3600d;
        latDegPicker.setValue(GeoMath.getCoordDecDeg(mLat));
        latMinPicker.setValue(GeoMath.getCoordDecMin(mLat));
        latSecPicker.setValue(GeoMath.getCoordDecSec(mLat));

        lonDegPicker.setValue(GeoMath.getCoordDecDeg(mLon));
        lonMinPicker.setValue(GeoMath.getCoordDecMin(mLon));
        lonSecPicker.setValue(GeoMath.getCoordDecSec(mLon));

        // Zero counts as south and west, so a form opened at 0,0 starts with S and W checked;
        // either way one button in each group is checked.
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

        // The save click converts the picker values back to decimal degrees, builds the record,
        // then takes one of four paths: duplicate warning, confirm-and-store, current-location
        // update, or a validation message.
        buttonAddLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The hemisphere is passed to GeoMath as the checked button's label text. This
                // relies on one button in the group being checked, which the setup above
                // guarantees.
                int latNsSelectedId = radioGroupLatNS.getCheckedRadioButtonId();
                View latNsRadioButton = radioGroupLatNS.findViewById(latNsSelectedId);
                int idxLatNS = radioGroupLatNS.indexOfChild(latNsRadioButton);
                RadioButton btnLatNS = (RadioButton) radioGroupLatNS.getChildAt(idxLatNS);
                String latNS = btnLatNS.getText().toString();

                int lonEwSelectedId = radioGroupLonEW.getCheckedRadioButtonId();
                View lonEwRadioButton = radioGroupLonEW.findViewById(lonEwSelectedId);
                int idxLonEW = radioGroupLonEW.indexOfChild(lonEwRadioButton);
                RadioButton btnLonEW = (RadioButton) radioGroupLonEW.getChildAt(idxLonEW);
                String lonEW = btnLonEW.getText().toString();

                // These lookups find the same views as the pickers configured in onCreate; they
                // simply read the user's current values.
                final NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
                final NumberPicker latMinPicker = (NumberPicker) findViewById(R.id.numberPickerLatMin);
                final NumberPicker latSecPicker = (NumberPicker) findViewById(R.id.numberPickerLatSec);

                final NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
                final NumberPicker lonMinPicker = (NumberPicker) findViewById(R.id.numberPickerLonMin);
                final NumberPicker lonSecPicker = (NumberPicker) findViewById(R.id.numberPickerLonSec);

                mLat = GeoMath.convertLatitudeDegMinSecToDecimal(latDegPicker.getValue(),latMinPicker.getValue(),latSecPicker.getValue(),latNS);
                mLon = GeoMath.convertLongitudeDegMinSecToDecimal(lonDegPicker.getValue(),lonMinPicker.getValue(),lonSecPicker.getValue(),lonEW);

                // Rounds to six decimal places; for example, 51.5000004 × 1000000 rounds to
                // 51500000, which gives 51.5.
                mLat = (double)Math.round(mLat*1000000)/1000000;
                mLon = (double)Math.round(mLon*1000000)/1000000;

                String mName = editTextLocationName.getText().toString();

            // The record holds the typed name, the coordinates, two fields set to 1, and the
            // current time as Unix seconds cast to int.
            mLocationRec = new LocationsRec(mName,mLat,mLon,1,1,(int)((new Date()).getTime()/1000));

            // Names are checked for duplicates only on insert, so an edit can keep its own name.
            // The OK button only closes the warning.
            if (db.getLocationCountName(mName) > 0 && mAdd) {
                new AlertDialog.Builder(SetLocationActivity_dms.this)
                        .setTitle("Duplicate location")
                        .setMessage("Location cannot be saved as it already exists")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .show();
            } else if (mName.length() > 0  && (mLat != 0 || mLon != 0) && !mName.equalsIgnoreCase("Current Location")) {
                    // Reached only with a non-empty name, a position other than exactly 0,0, and a
                    // name that is not 'Current Location' in any letter case. Nothing is written
                    // until the user confirms.
                    String text = "Are you sure you want save " + mName + "\n" +
                            GeoMath.convertLatitudeDectoDegMinSec(mLat) + " \n" +
                            GeoMath.convertLongitudeDectoDegMinSec(mLon);
                    new AlertDialog.Builder(SetLocationActivity_dms.this)
                            .setTitle("Confirm location")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The insert or edit runs between begin and commit on the same
                                    // WeatherDatabase instance.
                                    db.mBeginTransaction();

                                    if (mAdd) {
                                        db.insertLocationsTransac(mLocationRec);
                                    } else {
                                        // The edit reuses the id from the intent so the existing
                                        // row is overwritten in place.
                                        mLocationRec.setId(mId);
                                        db.editLocation(mLocationRec);
                                    }

                                    db.mCommitTransaction();
                                    Toast.makeText(getApplicationContext(), "Location " + mName + " saved", Toast.LENGTH_SHORT).show();

                                    // Action 1 returns the coordinates to the caller and finishes.
                                    // Every other action goes back to the location list.
                                    if (mAction == 1) {
                                        Bundle data = new Bundle();
                                        data.putDouble("mLat", mLat);
                                        data.putDouble("mLon", mLon);

                                        Intent newIntent = new Intent();
                                        newIntent.putExtras(data);
                                        setResult(RESULT_OK, newIntent);

                                        finish();
                                    } else {
                                        Intent intent = new Intent(SetLocationActivity_dms.this, LocationsActivity.class);
                                        // CLEAR_TOP brings back an existing LocationsActivity in
                                        // the task and drops the activities above it, including
                                        // this one.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .show();
                } else if (mName.equalsIgnoreCase("Current Location") && mAction == 1 && (mLat != 0 || mLon != 0)) {
                    // Only action 1 with a non-zero position lands here. No database row is
                    // written; the position is stored as floats under the current-location keys
                    // and committed synchronously.
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putFloat("current_location_lat", (float) mLat);
                    editor.putFloat("current_location_lon", (float) mLon);

                    editor.commit();

                        Bundle data = new Bundle();
                        data.putDouble("mLat", mLat);
                        data.putDouble("mLon", mLon);

                        // The caller receives the new position as doubles under the same keys this
                        // screen reads from its starting intent.
                        Intent newIntent = new Intent();
                        newIntent.putExtras(data);
                        setResult(RESULT_OK, newIntent);

                    finish();
                } else {
                    String text;
                    // The checks run in this order, so an empty name at 0,0 reports the missing
                    // name first.
                    if (mName.length() == 0) {
                        text = "Please enter a name for the location";
                    } else if (mLat == 0 && mLon == 0) {
                        text = "Please enter valid coordinates for the location";
                    } else if (mName.equalsIgnoreCase("Current Location")) {
                        text = "The name of the location cannot be \'Current Location\'\nPlease enter a valid name for the location";
                    } else {
                        text = "Please enter a name and coordinates for the location";
                    }
                    new AlertDialog.Builder(SetLocationActivity_dms.this)
                            .setTitle("No name or coordinates for the location")
                            .setMessage(text)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .show();
                }
            }

        });

        // The delete button is visible only for action 5, so mId here is the key of a saved
        // location.
        buttonDeleteLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String mName = editTextLocationName.getText().toString();
                String text = "Are you sure you want remove " + mName;
            new AlertDialog.Builder(SetLocationActivity_dms.this)
                    .setTitle("Remove location")
                    .setMessage(text)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The row is deleted by mId alone. The toast shows the current text of
                            // the name field, which the user may have edited.
                            db.deleteLocation(mId);
                            Toast.makeText(getApplicationContext(), "Location " + mName + " removed", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(SetLocationActivity_dms.this, LocationsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .show();
            }
        });
    }

}
