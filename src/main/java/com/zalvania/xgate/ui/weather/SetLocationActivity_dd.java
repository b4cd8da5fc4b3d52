/*
 * Form for adding, editing or deleting a saved location in decimal degrees, using whole-degree and
 * thousandths pickers plus N/S and E/W radio buttons. The caller's "mAction" extra selects the
 * mode. Action 1 edits the current location kept in preferences, action 2 adds a location starting
 * from a GPS fix or the stored current location, action 4 adds an airport by id, and action 5
 * edits or deletes a saved location by id. On save, the picker values are converted back through
 * GeoMath, checked and confirmed, then inserted or updated in WeatherDatabase. Action 1 instead
 * stores the coordinates in preferences and returns them to the caller.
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

public class SetLocationActivity_dd extends XGateActivity{
	EditText editTextLocationName;
	Button buttonAddLocation;
	Button buttonDeleteLocation;

	WeatherDatabase db;
	AirportDatabase dba;
	LocationsRec mLocationRec;

	/**
	 * Decides between insert and update on save, and whether a duplicate name blocks the save.
	 * Each mode block below sets it.
	 */
	boolean mAdd = true;

	int mId;
	int mAction;
	double mLat;
	double mLon;
	Context mContext;

	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Add Location");

		setContentView(R.layout.location_add_dd);

		mContext = XGateApplication.getAppContext();
		// READ FROM/WRITE PREFERENCES
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);


		mLat = 0;
		mLon = 0;
		// -1 means no id was passed.
		mId = -1;

		Intent intent = getIntent();
		if(intent.getExtras() != null){
			mId = intent.getExtras().getInt("id", -1);
			mLat = intent.getExtras().getDouble("mLat", 0);
			mLon = intent.getExtras().getDouble("mLon", 0);
			// With extras present but no mAction key, the form behaves as add mode 2. With no
			// extras at all, mAction stays 0, no mode block runs, and the form starts at 0,0 with
			// mAdd true.
			mAction = intent.getExtras().getInt("mAction", 2);
		}


		db = new WeatherDatabase(this);
		dba = new AirportDatabase(this);

		// Keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		editTextLocationName = (EditText) findViewById(R.id.editTextLocationName);
		buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);
		buttonDeleteLocation = (Button) findViewById(R.id.buttonDeleteLocation);


		// Only edit mode 5 offers deletion.
		if(mAction != 5)
			buttonDeleteLocation.setVisibility(View.GONE);
		else
			buttonDeleteLocation.setVisibility(View.VISIBLE);


		RadioGroup radioGroupLatNS = (RadioGroup) findViewById(R.id.radioLatNS);
		RadioButton mRadioButtonN = (RadioButton) findViewById(R.id.radioLatN);
		RadioButton mRadioButtonS = (RadioButton) findViewById(R.id.radioLatS);
		RadioGroup radioGroupLonEW = (RadioGroup) findViewById(R.id.radioLonEW);
		RadioButton mRadioButtonE = (RadioButton) findViewById(R.id.radioLonE);
		RadioButton mRadioButtonW = (RadioButton) findViewById(R.id.radioLonW);


		if(mAction == 1){
			editTextLocationName.setText("Current Location");
			// The current location is stored as floats, so it carries only float precision.
			mLat = sharedPreferences.getFloat("current_location_lat", (float) 0.0);
			mLon = sharedPreferences.getFloat("current_location_lon", (float) 0.0);
			// Removing the key listener makes the name read-only, so it stays "Current Location",
			// which the save handler requires for action 1.
			editTextLocationName.setKeyListener(null);
			buttonAddLocation.setText("Save Current Location");
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
			buttonAddLocation.setLayoutParams(params);	
			// With mAdd false, no duplicate-name check is done, and a save in this mode takes the
			// preferences branch.
			mAdd = false;	
		}
		if(mAction == 2){//add
			// create class object
			GPSTracker gps = new GPSTracker(SetLocationActivity_dd.this);
			// A GPS fix of exactly 0,0 is treated as no fix, and the stored current location is
			// used instead.
			if((gps.canGetLocation()) && ((gps.getLatitude() != 0) || (gps.getLongitude() != 0))){
				mLat = gps.getLatitude();
				mLon = gps.getLongitude();
			}
			else {
				mLat = sharedPreferences.getFloat("current_location_lat", (float) 0.0);
				mLon = sharedPreferences.getFloat("current_location_lon", (float) 0.0);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
			buttonAddLocation.setLayoutParams(params);
			mAdd = true;
		}

		if(mAction == 4){//add from search
			// In this mode mId is an airport id from AirportDatabase, not a WeatherDatabase
			// location id.
			editTextLocationName.setText(dba.getAirportCityName(mId));
			mLat = dba.getAirportLatitude(mId);
			mLon = dba.getAirportLongitude(mId);
			buttonAddLocation.setText("Save location");
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
			buttonAddLocation.setLayoutParams(params);	
			mAdd = true;
				
		}		

		if(mAction == 5){//edit
			editTextLocationName.setText(db.getLocationName(mId));
			mLat = db.getLocationLat(mId);
			mLon = db.getLocationLon(mId);	
			buttonAddLocation.setText("Save location");		
			// mAdd false makes the save update the row with id mId instead of inserting a new one.
			mAdd = false;
		}

		NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
		// Degree pickers run 0–89 for latitude and 0–179 for longitude. They have no negative
		// values, so the hemisphere is carried only by the radio buttons.
		latDegPicker.setMaxValue(89);
		latDegPicker.setMinValue(0);
		NumberPicker latDecPicker = (NumberPicker) findViewById(R.id.numberPickerLatDec);
		// Thousandths of a degree, 0–999, matching the rounding to three decimals below.
		latDecPicker.setMaxValue(999);
		latDecPicker.setMinValue(0);
		NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
		lonDegPicker.setMaxValue(179);
		lonDegPicker.setMinValue(0);
		NumberPicker lonDecPicker = (NumberPicker) findViewById(R.id.numberPickerLonDec);
		lonDecPicker.setMaxValue(999);
		lonDegPicker.setMinValue(0);


		// the pickers show the position rounded to thousandths of a degree
		mLat = Math.round(mLat * 1000) / 1000d;
		// Example: a longitude of 151.20934 becomes Math.round(151209.34) / 1000 = 151.209 before
		// GeoMath splits it into the degree and thousandths picker values.
		mLon = Math.round(mLon * 1000) / 1000d;
		latDegPicker.setValue(GeoMath.getCoordDecDeg(mLat));
		latDecPicker.setValue(GeoMath.getCoordDecDec(mLat));

		lonDegPicker.setValue(GeoMath.getCoordDecDeg(mLon));
		lonDecPicker.setValue(GeoMath.getCoordDecDec(mLon));

		
		// A coordinate of exactly 0 selects S or W.
		if(mLat > 0){
			mRadioButtonN.setChecked(true);
		}
		else{
			mRadioButtonS.setChecked(true);
		}
		if(mLon > 0){
			mRadioButtonE.setChecked(true);
		}
		else{
			mRadioButtonW.setChecked(true);
		}

		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {


			public void onClick(View v) {


				// The text of the checked radio button's label is passed to GeoMath, which uses it
				// to decide the sign of the coordinate.
				int radioLatNSId = radioGroupLatNS.getCheckedRadioButtonId();
				View radioLatNSButton = radioGroupLatNS.findViewById(radioLatNSId);
				int idxLatNS = radioGroupLatNS.indexOfChild(radioLatNSButton);
				RadioButton rb = (RadioButton) radioGroupLatNS.getChildAt(idxLatNS);
				String strLatNS = rb.getText().toString();

				int radioLonEWId = radioGroupLonEW.getCheckedRadioButtonId();
				View radioLonEWButton = radioGroupLonEW.findViewById(radioLonEWId);
				int idxLonEW = radioGroupLonEW.indexOfChild(radioLonEWButton);
				RadioButton rb2 = (RadioButton) radioGroupLonEW.getChildAt(idxLonEW);
				String strLonEW = rb2.getText().toString();


				// Lat
				NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
				NumberPicker latDecPicker = (NumberPicker) findViewById(R.id.numberPickerLatDec);
				// Lon
				NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
				NumberPicker lonDecPicker = (NumberPicker) findViewById(R.id.numberPickerLonDec);
				// The values are rebuilt from the pickers, so whatever the user changed overrides
				// the mLat and mLon loaded for the mode.
				mLat = GeoMath.convertLatitudeDegDecimalToDecimal(latDegPicker.getValue(), latDecPicker.getValue(), strLatNS);
				mLon = GeoMath.convertLongitudeDegDecimalToDecimal(lonDegPicker.getValue(), lonDecPicker.getValue(), strLonEW);

				// ROUND TO 5 DECIMAL PLACES
				mLat = (double)Math.round(mLat * 100000) / 100000;
				// Example: 12.3456789 gives Math.round(1234567.89) = 1234568, then / 100000 =
				// 12.34568. The cast makes the division floating-point.
				mLon = (double)Math.round(mLon * 100000) / 100000;

				String mName = editTextLocationName.getText().toString();

				Date date = new Date();
				long time = date.getTime();
				// Seconds since the epoch, truncated to an int.
				int mTimestamp = (int) (time/1000);
				mLocationRec = new LocationsRec(mName, mLat, mLon, 1, 1, mTimestamp);


				// Counts stored locations with this name. Because of the mAdd test, the count
				// blocks only adds, so an edit can keep its own name.
				int mLocCount = db.getLocationCountName(mName);

				if((mLocCount > 0) && (mAdd)) {

					AlertDialog alertDialog = new AlertDialog.Builder(SetLocationActivity_dd.this).setTitle("Duplicate location")  
					.setMessage("Location cannot be saved as it already exists")  
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					}).show();

				} else if((mName.length() > 0) && ((mLat != 0) || (mLon != 0)) && (!(mName.equalsIgnoreCase("Current Location")))){

					String msg = "Are you sure you want save " + mName + "\n" +
					GeoMath.convertLatitudeDectoDec(mLat) + " \n"
					+ GeoMath.convertLongitudeDectoDec(mLon);


					AlertDialog alertDialog = new AlertDialog.Builder(SetLocationActivity_dd.this).setTitle("Confirm location")  
					.setMessage(msg)  
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The insert or update runs inside one database transaction that is
							// committed right after it.
							db.mBeginTransaction();
							if(mAdd)
								db.insertLocationsTransac(mLocationRec);
							// insert
							else {
								// update
								mLocationRec.setId(mId);
								// Setting the id tells editLocation which existing row to
								// overwrite.
								db.editLocation(mLocationRec);
							}
							db.mCommitTransaction();
							Toast.makeText(SetLocationActivity_dd.this.getApplicationContext(), "Location " + mName + " saved", Toast.LENGTH_SHORT).show();  

							if(mAction == 1){// Return the coordinates to the caller

								Bundle resultData = new Bundle();
								resultData.putDouble("mLat", mLat);
								resultData.putDouble("mLon", mLon);
								Intent returnIntent = new Intent();
							returnIntent.putExtras(resultData);
								setResult(RESULT_OK, returnIntent);   
								finish();
							} else {

								Intent intent = new Intent(SetLocationActivity_dd.this, LocationsActivity.class);
								// CLEAR_TOP brings an existing LocationsActivity in the task back
								// to the top and removes the screens above it, including this
								// form.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}

						}
					})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			}).show();



		}
		else if((mName.equalsIgnoreCase("Current Location")) && (mAction == 1) && ((mLat != 0) || (mLon != 0))){

			// update SharedPreferences
			SharedPreferences.Editor mEditor = sharedPreferences.edit();
			// Stored as floats for later reads, while the result extras below keep the double
			// values.
			mEditor.putFloat("current_location_lat", (float) mLat);
			mEditor.putFloat("current_location_lon", (float) mLon);
			mEditor.commit();

                    // return the coordinates to the caller
                    Bundle resultData = new Bundle();
                    resultData.putDouble("mLat", mLat);
                    resultData.putDouble("mLon", mLon);
                    Intent returnIntent = new Intent();
                   	returnIntent.putExtras(resultData);
                    // Returns the coordinates to an activity that started this one for a result,
                    // then closes the form.
                    setResult(RESULT_OK, returnIntent);     
                	finish();

		} else  { // invalid input

			String msg = "Please enter a name and coordinates for the location";

			// Messages are chosen in order: empty name first, then coordinates of 0,0, then the
			// reserved name. For example, "current location" typed in mode 5 with valid
			// coordinates gets the reserved-name message.
			if(mName.length() == 0)
				msg = "Please enter a name for the location";
			else if((mLat == 0) && (mLon == 0))
				msg = "Please enter valid coordinates for the location";
			else if((mName.equalsIgnoreCase("Current Location")) && (mAction != 1))
				msg = "The name of the location cannot be 'Current Location'\nPlease enter a valid name for the location";


			AlertDialog alertDialog = new AlertDialog.Builder(SetLocationActivity_dd.this).setTitle("Invalid location")  
			.setMessage(msg)  
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			}).show();
		}

	}

	};

	buttonAddLocation.setOnClickListener(buttonOnClickListener);


	//delete location
	View.OnClickListener buttonOnClickListener2 = new View.OnClickListener() {


		public void onClick(View v) {


				String mName = editTextLocationName.getText().toString();

				String msg = "Are you sure you want remove " + mName;


				AlertDialog alertDialog = new AlertDialog.Builder(SetLocationActivity_dd.this).setTitle("Remove location")  
				.setMessage(msg)  
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// mId is the saved location's id from edit mode 5, the only mode in which
						// this button is visible. The delete is not wrapped in a transaction.
						db.deleteLocation(mId);
						
						Toast.makeText(SetLocationActivity_dd.this.getApplicationContext(), "Location " + mName + " removed", Toast.LENGTH_SHORT).show();  
						
						// Returns to the location list the same way a save does, clearing this
						// form off the back stack.
						Intent intent = new Intent(SetLocationActivity_dd.this, LocationsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {


			}
		}).show();



	}

};

buttonDeleteLocation.setOnClickListener(buttonOnClickListener2);


}



}
