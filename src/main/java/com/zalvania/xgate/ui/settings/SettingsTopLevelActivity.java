/*
 * Shows the settings hub layout and makes each of its six containers start one settings activity.
 * onCreate sets the layout before openOnClick looks up the containers, since findViewById finds
 * none of them until the layout is set.
 */
package com.zalvania.xgate.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.XGateActivity;

/**
 * Settings hub opened from both home layouts. Each entry opens one settings screen.
 */
public class SettingsTopLevelActivity extends XGateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_top_level);

		openOnClick(R.id.user_settings_container, UserSettingsActivity.class);
		openOnClick(R.id.connection_settings_container, ConnectionSettingsActivity.class);
		openOnClick(R.id.servers_settings_container, ServersConfigActivity.class);
		openOnClick(R.id.web_servers_settings_container, WebServersConfigActivity.class);
		openOnClick(R.id.image_settings_container, ImageSettingsActivity.class);
		openOnClick(R.id.social_media_settings_container, SocialMediaSettingsActivity.class);
	}

	/**
	 * Each id must name a RelativeLayout in settings_top_level; another view type throws
	 * ClassCastException, and a missing id leaves container null.
	 */
	private void openOnClick(int containerId, final Class<?> screen) {
		RelativeLayout container = (RelativeLayout) findViewById(containerId);
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// An explicit intent to the given class; screen is final so the listener can read
				// it.
				intent.setClass(SettingsTopLevelActivity.this, screen);
				startActivity(intent);
			}
		});
	}
}
