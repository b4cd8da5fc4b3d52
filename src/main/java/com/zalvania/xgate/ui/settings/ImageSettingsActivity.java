/*
 * Shows and edits image preferences kept in the default SharedPreferences: a pixel width as text,
 * a resample toggle and a quality seek bar. Missing keys get defaults first, and each change is
 * committed immediately. All wiring happens in onResume, so the views are refreshed from stored
 * values whenever the screen comes back.
 */
package com.zalvania.xgate.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

public class ImageSettingsActivity extends XGateActivity {

	private ToggleButton twitter_enabled = null;
	
	public void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_image);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		final SharedPreferences.Editor editor = prefs.edit();
		
		// Defaults are written before any read so the views below always find a stored value:
		// "150" pixels, resampling on, quality 60.
		if(!prefs.contains("image_pixels")) {
			editor.putString("image_pixels", "150");
			editor.commit();
		}
		
		if(!prefs.contains("resample_images")) {
			editor.putBoolean("resample_images",true);
			editor.commit();
		}
		
		final EditText image_width_text = (EditText) findViewById(R.id.image_width_text);
		// Set before the watcher is attached so loading does not write the value back.
		image_width_text.setText(prefs.getString("image_pixels", ""));
		image_width_text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				editor.putString("image_pixels", image_width_text.getText().toString());
				editor.commit();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		final ToggleButton resample_enabled = (ToggleButton) findViewById(R.id.resample_enabled);
		resample_enabled.setChecked(prefs.getBoolean("resample_images", false));
		resample_enabled.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the stored value rather than reading the button state; stored true becomes
				// false and the reverse.
				if (!prefs.getBoolean("resample_images", false)) {
					editor.putBoolean("resample_images", true);
				} else {
					editor.putBoolean("resample_images", false);
				}
				editor.commit();
			}
		});
		
		SeekBar seek = (SeekBar)findViewById(R.id.image_quality);
		if(!prefs.contains("image_quality")) {
			editor.putInt("image_quality",60);
			editor.commit();
		}
		// The key was filled with 60 above when missing, so the stored value is what gets shown.
		seek.setProgress(prefs.getInt("image_quality", 15));
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Saved on every change, including each step while the thumb is dragged.
				editor.putInt("image_quality", progress);
				editor.commit();
			}
		});
	}
	
}
