/*
 * Shows the names of active saved locations from WeatherDatabase and lets the user open one for
 * editing, switch use of the current location on or off, or start adding a new location. onCreate
 * reads the "unit_coordinates" preference once and fills a ListView with location names. A tapped
 * row's name is looked up again to get its id, and the SetLocationActivity variant that matches
 * the unit setting is started with action 5. The checkbox writes "get_current_location" to the
 * default shared preferences, and onResume reads that flag to decide whether to relabel the add
 * button.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.List;

public class LocationsActivity extends XGateActivity{

	Context ctx;
	WeatherDatabase db = null;

	String mUnitCoordinates;
	Button buttonAddLocation;
	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Locations");
		setContentView(R.layout.locations);


		// The application context gives the app-wide default preferences that the other location
		// screens also use. sharedPreferences must be assigned before the checkbox setup, which
		// reads "get_current_location" from it.
		ctx = XGateApplication.getAppContext();

		// READ FROM/WRITE PREFERENCES
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

		// init
		initCurrentLocationCheckBox();
		initAddButton();

		db = new WeatherDatabase(LocationsActivity.this);
		// Falls back to "degrees decimal minutes" when unset. The value is read only here, so a
		// later change to the setting is not seen by an activity that is already running.
		mUnitCoordinates = sharedPreferences.getString("unit_coordinates", "degrees decimal minutes");

		// The adapter gets this list once, and onResume does not rebuild it.
		List<String> values = db.getActiveLocationsName();

		// use an ArrayAdapter to show the
		// elements in a ListView
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);

		ListView listView = (ListView) findViewById(R.id.listViewLocations);
		listView.setAdapter(adapter);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String st = "";
				try {
					// The row text is the location name. If the row view is not a TextView, the
					// cast fails, the stack trace is printed, and the lookup below runs with an
					// empty string.
					st = ((TextView)v).getText().toString();
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				// The location is identified by the name shown in the row, not by its position in
				// the list.
				int id1 = db.getActiveLocationId(st);



				// This intent, which has no target, is the one that gets started if the unit
				// string matches none of the three branches below.
				Intent intent = new Intent();

				if(mUnitCoordinates.equals("degrees decimal minutes"))
					intent = new Intent(LocationsActivity.this, SetLocationActivity_ddm.class);
				else if(mUnitCoordinates.equals("degrees minutes seconds"))
					intent = new Intent(LocationsActivity.this, SetLocationActivity_dms.class);
				else if(mUnitCoordinates.equals("decimal degrees"))
					intent = new Intent(LocationsActivity.this, SetLocationActivity_dd.class);

				intent.putExtra("id", id1);
				// Action 5 makes the form load the location by id, show its delete button, and
				// save as an update rather than an insert.
				intent.putExtra("mAction", 5);
				startActivity(intent);
			}
		});

	}
	@Override
	protected void onResume(){
		super.onResume();

		int size = 0;
		// Example: with "get_current_location" true (the default), size is forced to 1 even when
		// no locations are saved, so the label is kept. With the flag false and a count of 0, the
		// button reads "Add a location".
		size = db.getActiveLocationsCount();

		boolean currentLocationBool = sharedPreferences.getBoolean("get_current_location", true);
		if(currentLocationBool)
			size = 1;

		if(size == 0){//relabel the add button if no location is available
			buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);
			buttonAddLocation.setText("Add a location");
		}

	}

	private void initCurrentLocationCheckBox() {
		CheckBox checkboxCurrentLocation;
		checkboxCurrentLocation = (CheckBox) findViewById(R.id.switchCurrentLocation);
		// The default of true matches the one in onResume, so an unset preference shows as
		// checked.
		checkboxCurrentLocation.setChecked(sharedPreferences.getBoolean("get_current_location", true));	    

	    
		// Listening to check button click
		checkboxCurrentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	 
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Store the choice in the preferences
	            if (isChecked) {
	            	SharedPreferences.Editor editor = sharedPreferences.edit();
	            	editor.putBoolean("get_current_location", true);
	            	// commit writes synchronously, so the stored flag is already in place when
	            	// onResume reads it.
	            	editor.commit();
	            	Log.d("@@@", "get_current_location set to true");
	            } else {
	            	SharedPreferences.Editor editor = sharedPreferences.edit();
	            	editor.putBoolean("get_current_location", false);
	            	editor.commit();
	            	Log.d("@@@", "get_current_location set to false");
	            }		
	        }	 
	    });
	}

	/**
	 * Tapping the add button opens AddLocationActivity. The button is also registered for a
	 * context menu on this activity.
	 */
	private void initAddButton() {

		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {


			public void onClick(View v) {

				buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);

				Intent intent = new Intent(LocationsActivity.this, AddLocationActivity.class);
				startActivity(intent);

			}
		};

		// Add button
		buttonAddLocation = (Button) findViewById(R.id.buttonAddLocation);
		buttonAddLocation.setOnClickListener(buttonOnClickListener);
		registerForContextMenu(buttonAddLocation);


	}

}
