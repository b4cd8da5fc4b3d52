/*
 * Edits social-media settings kept in the default SharedPreferences. onResume loads the fields and
 * attaches the listeners. The email is stored as typed on each change, and the password goes
 * through passwordHash, then UTF-8 and then Base64 before it is stored. Turning the Twitter toggle
 * on checks reachability off the UI thread and then starts TwitterHelper.connect; that helper
 * calls back into twitterSuccess or twitterFailed, which reset the toggle from the stored
 * "twitter_connect" flag. Turning it off only clears that flag.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.SocialMediaCallback;
import com.zalvania.xgate.util.TwitterHelper;

import java.io.UnsupportedEncodingException;

public class SocialMediaSettingsActivity extends XGateActivity implements SocialMediaCallback {

	/**
	 * Kept as a field so the callbacks can update it. It is assigned in onResume, so the callbacks
	 * must arrive after onResume has run.
	 */
	private ToggleButton twitter_enabled = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_socialmedia);
	}
	
	
	@Override
    protected void onResume() {
        super.onResume();
        
        Log.d("@@@", "ON RESUME SOCIAL MEDIA");
        
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		// One editor is shared by all listeners set up here, and each commit writes to disk
		// synchronously.
		final SharedPreferences.Editor editor = sharedPref.edit();
		
        final EditText fb_email_text = (EditText)findViewById(R.id.fb_email_text);
        
		// The text is set before the watcher is attached in this pass. Each onResume adds another
		// watcher to the same field, so on later resumes this setText fires the watchers added
		// earlier, which store the same email again.
		fb_email_text.setText(sharedPref.getString("fb_email", ""));
		
		fb_email_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke commits the whole current text.
				editor.putString("fb_email", fb_email_text.getText().toString());
				editor.commit();
			}
		});
		
		final EditText fb_password_text = (EditText)findViewById(R.id.fb_password_text);

		fb_password_text.setText(sharedPref.getString("fb_password", ""));
		
		fb_password_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// a later onResume puts the stored, already encoded value back: nothing was typed
				if (s.toString().equals(sharedPref.getString("fb_password", ""))) {
					return;
				}
				// Stored form: XOR with the key, then UTF-8 bytes, then Base64. Base64.DEFAULT
				// breaks lines every 76 characters, so output for more than 57 bytes would contain
				// newlines; removing them keeps the stored value on one line.
				String text_to_encode = passwordHash(fb_password_text.getText().toString());
				
				// If UTF-8 were unsupported, the empty array would be encoded and an empty string
				// stored.
				byte[] data = new byte[0];
				try {
					data = text_to_encode.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				String base64 = Base64.encodeToString(data, Base64.DEFAULT).replaceAll("\n","");

				editor.putString("fb_password", base64);
				editor.commit();
			}
		});
		
		twitter_enabled = (ToggleButton)findViewById(R.id.twitter_enabled);
		// The toggle starts from the stored flag, not from a live connection check.
		twitter_enabled.setChecked(sharedPref.getBoolean("twitter_connect", false));
		
		twitter_enabled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored flag decides the action, not the toggle, which the click has already
				// flipped. With the flag false, a connection is attempted, and the toggle stays on
				// until a callback or the no-connection branch resets it.
				if (sharedPref.getBoolean("twitter_connect", false) == false) {
					// A one-element array lets the background thread write the result and
					// onPostExecute read it on the UI thread, since the anonymous class can only
					// capture final locals.
					final boolean [] is_reachable = { false };
					AsyncTask<Void, Void, Void> reachability_task = new AsyncTask<Void, Void, Void>() {
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();							
						}
						
						@Override
						protected void onPostExecute(Void result) {
							
							Log.d("@@@", "REACHABLE -->" + is_reachable[0]);
							
							if (is_reachable[0]) {
								TwitterHelper th = new TwitterHelper(SocialMediaSettingsActivity.this, SocialMediaSettingsActivity.this);
								th.connect();

								}
								else {
									AlertDialog.Builder builder = new AlertDialog.Builder(SocialMediaSettingsActivity.this);
						            builder.setMessage("Sorry, you don't have an internet connection.")
						            .setCancelable(false)
						            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int id) {
						                	//Cancel, do nothing
						                }
						            });
						            builder.create().show();

									// No connection was attempted and the flag is still false, so
									// the toggle is switched back off to match it.
									twitter_enabled.setChecked(false);							
								
								
							}
							
							super.onPostExecute(result);
						}
						
						@Override
						protected Void doInBackground(Void... arg0) {
							
							// The reachability check runs on a pool thread, keeping network work
							// off the UI thread.
							is_reachable[0] = Config.isReachable();

							return null;
						}
					};
					
					// THREAD_POOL_EXECUTOR runs the check in parallel instead of queuing it behind
					// other AsyncTasks on the default serial executor.
					reachability_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					// Turning off only clears the flag; TwitterHelper is not called.
					editor.putBoolean("twitter_connect", false);
					editor.commit();
				}
				
			}
			
		});
	}


	@Override
	public void twitterSuccess() {
		// Both callbacks re-read the flag, so the toggle shows whatever TwitterHelper stored,
		// whether the connection succeeded or failed.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		
		twitter_enabled.setChecked(sharedPref.getBoolean("twitter_connect", false));
		
	}


	@Override
	public void twitterFailed() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		
		twitter_enabled.setChecked(sharedPref.getBoolean("twitter_connect", false));
		
	}
	
	// XORs the value with a repeating key
	private String passwordHash(String value) {
		// Character i is XORed with key character i modulo the key length, so the key repeats
		// across longer input. The output is the same length as the input, an empty input gives an
		// empty string, and applying the same key again gives back the original text.
		final char passwordBytes[] = "XOR_KEY_PLACEHOLDER".toCharArray();
		int    passwordBytesLen = passwordBytes.length;
		String encryptKey       = "";

		for (int i = 0; i < value.length(); i++) {
			encryptKey += Character.toString((char)(passwordBytes[i%passwordBytesLen] ^ value.toCharArray()[i]));
		}

		return encryptKey;
	}

}
