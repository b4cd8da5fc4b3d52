/*
 * Shows the choices for adding a location and opens a different activity for each button. Each
 * time the screen resumes, it attaches click listeners to the manual-entry and airport-code
 * buttons and reads the preferred coordinate format from the default shared preferences. A
 * manual-entry click picks one of three coordinate-entry activities from that format and passes
 * mAction set to 2. An airport-code click opens the location search screen.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

public class AddLocationActivity extends XGateActivity {

	Button buttonEnterLocationManually;
	Button buttonByAirportCode;
	Button buttonUseExistingReportLocation;
	Button buttonAddCurrentLocation;

	String mUnitCoordinates;
	LocationsRec mLocationRec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Add Locations");
		setContentView(R.layout.locations_add);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are attached here rather than in onCreate, so they are re-attached every time
		// the screen comes back to the foreground.
		initEnterLocationManuallyButton();
		initByAirportCodeButton();
		// The preference is re-read on every resume, so a format changed elsewhere applies on
		// return. When nothing is stored, "degrees decimal minutes" is used, which leads to the
		// ddm entry screen.
		mUnitCoordinates = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext())
				.getString("unit_coordinates", "degrees decimal minutes");

	}

	private void initEnterLocationManuallyButton() {
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View mView) {
				buttonEnterLocationManually = (Button) AddLocationActivity.this
						.findViewById(R.id.buttonEnterLocationManually);
				Intent mIntent = new Intent();

				// The stored value is compared exactly, including case, against the three known
				// format strings.
				if (mUnitCoordinates.equals("degrees decimal minutes")) {
					mIntent = new Intent(AddLocationActivity.this, SetLocationActivity_ddm.class);
				} else if (mUnitCoordinates.equals("degrees minutes seconds")) {
					mIntent = new Intent(AddLocationActivity.this, SetLocationActivity_dms.class);
				} else if (mUnitCoordinates.equals("decimal degrees")) {
					mIntent = new Intent(AddLocationActivity.this, SetLocationActivity_dd.class);
				}
				mIntent.putExtra("mAction", 2);

				startActivity(mIntent);
			}
		};
		buttonEnterLocationManually = (Button) this.findViewById(R.id.buttonEnterLocationManually);
		buttonEnterLocationManually.setOnClickListener(listener);
		registerForContextMenu(buttonEnterLocationManually);
	}

	private void initByAirportCodeButton() {
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View mView) {
				buttonByAirportCode = (Button) AddLocationActivity.this
						.findViewById(R.id.buttonByAirportCode);
				Intent mIntent = new Intent(AddLocationActivity.this, SearchLocationActivity.class);

				startActivity(mIntent);
			}
		};
		buttonByAirportCode = (Button) this.findViewById(R.id.buttonByAirportCode);
		buttonByAirportCode.setOnClickListener(listener);
		registerForContextMenu(buttonByAirportCode);
	}

}
