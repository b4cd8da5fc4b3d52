/*
 * Lets the user search the airport database by typing and pick an airport to save as a location.
 * The list starts with the results of getAirportLike(""), and each text change runs the query
 * again and installs a new adapter. searchString keeps the text behind the displayed list so that
 * a click can turn the row position back into an airport id. The chosen airport opens the
 * SetLocationActivity variant that matches the "unit_coordinates" preference with action 4, which
 * prefills the name and coordinates from that airport.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

import java.util.ArrayList;

public class SearchLocationActivity extends XGateActivity{
	WeatherDatabase db;
	AirportDatabase dba;
    private ListView lv;
    private EditText et;
    private ArrayList<String> array_sort= new ArrayList<String>();
    int textlength=0;
    String mUnitCoordinates;
    /**
     * Starts empty to match the first getAirportLike("") list, so a click made before any typing
     * maps its position through the same filter.
     */
    String searchString = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   		setTitle("Add Location");
        setContentView(R.layout.location_search);
		db = new WeatherDatabase(this);
		dba = new AirportDatabase(this);
		Context mContext = XGateApplication.getAppContext();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mUnitCoordinates = sharedPrefs.getString("unit_coordinates", "degrees decimal minutes");

        lv = (ListView) findViewById(R.id.ListView01);
        et = (EditText) findViewById(R.id.EditText01);
        array_sort = dba.getAirportLike("");
        lv.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,array_sort));

		et.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                textlength = et.getText().length();
                // The old result list is emptied before the field and the adapter are both
                // replaced by the new query result.
                array_sort.clear();
                searchString = et.getText().toString();
                
				array_sort = dba.getAirportLike(searchString);
				// A new adapter is built on every keystroke instead of changing the data of the
				// old one.
				lv.setAdapter(new ArrayAdapter<String>(SearchLocationActivity.this,android.R.layout.simple_list_item_1,array_sort));

            }
        });

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The id comes from running the same search again and taking the row at this
				// position. The mapping is only correct if getAirportIdLike orders its rows the
				// same way as getAirportLike.
				int id1 = dba.getAirportIdLike(searchString, position);

				Intent intent = new Intent();

				if(mUnitCoordinates.equals("degrees decimal minutes"))
					intent = new Intent(SearchLocationActivity.this, SetLocationActivity_ddm.class);
				else if(mUnitCoordinates.equals("degrees minutes seconds"))
					intent = new Intent(SearchLocationActivity.this, SetLocationActivity_dms.class);
				else if(mUnitCoordinates.equals("decimal degrees"))
					intent = new Intent(SearchLocationActivity.this, SetLocationActivity_dd.class);

				intent.putExtra("id", id1);
				// With action 4, the form reads the airport's city name and coordinates by this id
				// and saves them as a new location.
				intent.putExtra("mAction", 4);
			 	startActivity(intent);
		  	}
		});

    }

}
