/*
 * Shows a weather data disclaimer on a portrait screen with no title bar. The Accept button is the
 * only way out, because back presses are ignored. If the do-not-show-again box is ticked when
 * Accept is pressed, show_disclaimer is stored as false in the default shared preferences.
 */
package com.zalvania.xgate.ui.weather;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

public class WeatherDisclaimerActivity extends XGateActivity {

	SharedPreferences sharedPreferences;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView adds content, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.weather_disclaimer);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		TextView textView = (TextView)findViewById(R.id.textViewDisclaimer);
		textView.setMovementMethod(new ScrollingMovementMethod());
		// Html.fromHtml treats the newline characters as plain whitespace, so the visible line
		// breaks come from the br tags.
		textView.setText(Html.fromHtml(
				"<b>" +
				"Disclaimer" + "\n\n" +
				"</b><br />" + "<small>"+
				"Weather forecast information provided is based on publicly sourced data from the NOAA National Weather Service (NWS) web server."
				+ "  The user assumes the entire risk related to its use of weather information which is provided \"as is\"."
				+ " Iridium disclaims any and all warranties, express or implied, including without limitation any implied warranties of "
				+ "merchantability or fitness for a particular purpose."
				+ " In no event will Iridium be liable to you or to any third party for any direct, indirect, "
				+ "incidental, consequential, special or exemplary damages or lost profit resulting from any use or misuse of this data."
				+"</small><br />"
				));
		Button buttonAccept  = (Button)findViewById(R.id.buttonAccept);
		buttonAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxDoNotShowAgain);
				// With the box unticked nothing is written, so the stored setting stays as it was.
				if(checkBox.isChecked()) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("show_disclaimer", false);
					editor.commit();	
				}
				finish();				
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		// Returning without calling super keeps Back from finishing the activity.
		return; 
	}
}
