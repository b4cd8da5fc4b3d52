/*
 * Shows the social-media menu and opens SocialMediaEntryActivity in Facebook or Twitter mode only
 * after the matching saved settings are present; otherwise it shows a toast pointing to Social
 * Media Settings. Facebook needs both fb_email and fb_password, Twitter needs the twitter_connect
 * flag.
 */
package com.zalvania.xgate.ui.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;

public class TopLevelSocialMediaActivity extends XGateActivity 
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_media_toplevel);

		// Preferences are read inside each click, so settings changed after this screen opened
		// still count.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT); 
		
		RelativeLayout fb_container = (RelativeLayout)findViewById(R.id.fb_container);
		fb_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
				// Only a missing value blocks; a stored empty string passes this check.
				if (prefs.getString("fb_email", null)==null)
				{
					Toast.makeText(TopLevelSocialMediaActivity.this, "Please configure Facebook in Social Media Settings.", Toast.LENGTH_SHORT).show();
				}
				else if (prefs.getString("fb_password", null)==null)
				{
					Toast.makeText(TopLevelSocialMediaActivity.this, "Please enter your Facebook password in Social Media Settings.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent si = new Intent();
					// The MODE extra chooses the layout, length limit and send path in the entry
					// screen.
					si.putExtra("MODE",SocialMediaEntryActivity.FACEBOOK_MODE);
					si.setClass(TopLevelSocialMediaActivity.this, SocialMediaEntryActivity.class);
					startActivity(si);
				}
			}
		});
		
		RelativeLayout tw_container = (RelativeLayout)findViewById(R.id.tw_container);
		tw_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
				// The flag reads false when never set, so Twitter stays blocked until it is set.
				if (!prefs.getBoolean("twitter_connect", false))
				{
					Toast.makeText(TopLevelSocialMediaActivity.this, "Please configure Twitter in Social Media Settings.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent si = new Intent();
					si.putExtra("MODE",SocialMediaEntryActivity.TWITTER_MODE);
					si.setClass(TopLevelSocialMediaActivity.this, SocialMediaEntryActivity.class);
					startActivity(si);
				}
			}
		});
		
	}
}
