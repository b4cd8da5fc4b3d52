/*
 * Edits the account's name, username, password, reply-to address and, for the XGATE app type, a
 * domain. It also sets inbound and outbound size limits and opens the remote servers, remote fetch
 * and text settings screens. An account that is not yet configured marks a first run: the bottom
 * buttons are hidden, and after a valid save a dialog sends the user to
 * ConnectionSettingsActivity. On later runs, saving sets a NO_SPLASH preference and ends the
 * process. onResume reloads a new UserAccount and refills every field, so changes made on the
 * sub-screens, such as the SMS on/off label, appear on return.
 */
package com.zalvania.xgate.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

public class UserSettingsActivity extends XGateActivity {

	/**
	 * The application context, used only to build the Intent to the connection settings screen.
	 */
	private Context mContext;
	/**
	 * This activity, kept for the AlertDialog builder, which needs an activity context rather than
	 * the application context.
	 */
	private Activity parent;

	UserAccount userAccount = null;
	private ArrayAdapter<String> inboundSpinnerAdapter = null;
	private ArrayAdapter<String> outboundSpinnerAdapter = null;

	/**
	 * Set once in onCreate and read by the save handler to choose between restarting the app and
	 * the first-run router dialog.
	 */
	boolean firstRun = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_user);

		mContext = XGateApplication.getAppContext();
		parent = this;
		
		userAccount = new UserAccount();

		LinearLayout bottomButtons = (LinearLayout) findViewById(R.id.bottom_settings_layout);

		if (!userAccount.isConfigured())
		{
			// Hides the bottom buttons on first run, so the only way forward is saving the form.
			bottomButtons.setVisibility(View.GONE);
			firstRun = true;
		}
		
		Button btn = (Button) findViewById(R.id.user_settings_save_button);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Nothing is written unless name, username and password are all non-empty.
				if (validateFields()) {

					EditText yourNameText = (EditText) findViewById(R.id.your_name_text);
					EditText userNameText = (EditText) findViewById(R.id.user_name_text);
					EditText passwordText = (EditText) findViewById(R.id.password_text);
					EditText replyToText = (EditText) findViewById(R.id.user_replyto_text);
					
					userAccount.setName(yourNameText.getText().toString());
					userAccount.setUsername(userNameText.getText().toString());
					userAccount.setPassword(passwordText.getText().toString());
					userAccount.setReplyTo(replyToText.getText().toString());
					
					// The domain is written only for the XGATE app type. For other types the
					// stored domain keeps its previous value.
					if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.XGATE) {
						EditText domainText = (EditText) findViewById(R.id.user_domain_text);
						userAccount.setDomain(domainText.getText().toString());
					}

					userAccount.save();
					
					
					if (!firstRun) //it is not our 1st run so let's relaunch the app
					{
						Log.d("@@@", "SHOULD RESTART APP");
						
						// commit writes the flag synchronously, so it is stored before System.exit
						// ends the process; a deferred write could be lost.
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit();
						editor.putBoolean("NO_SPLASH", true);
						editor.commit();
						
						System.exit(0);
					}
					else //it is our 1st launch ever - let's show config device dialog
					{
						Log.d("@@@", "CHOOSE A DEVICE");
						// Uses the activity, because an AlertDialog cannot be shown with the
						// application context held in mContext.
						AlertDialog.Builder builder = new AlertDialog.Builder(parent);
						builder.setTitle("Router not configured")
						.setMessage("Your router is not configured. Please select one before running the app.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(mContext, ConnectionSettingsActivity.class);
								UserSettingsActivity.this.startActivity(intent);
								// Finishing here removes this screen from the back stack, so Back
								// from connection settings does not return to the first-run form.
								UserSettingsActivity.this.finish();								
							}
						})
						.show();
					}

				}
			}
		});

		// The same local is reused for the three rows that open sub-screens; each row only starts
		// its activity and passes no data.
		RelativeLayout container = (RelativeLayout) findViewById(R.id.remote_servers_container);
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserSettingsActivity.this,
						RemoteServersListActivity.class);
				startActivity(intent);
			}
		});

		container = (RelativeLayout) findViewById(R.id.remote_fetch_container);
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserSettingsActivity.this,
						RemoteFetchConfigActivity.class);
				startActivity(intent);
			}
		});

		container = (RelativeLayout) findViewById(R.id.text_container);
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserSettingsActivity.this,
						TextConfigActivity.class);
				startActivity(intent);
			}
		});

		Spinner inbound_spinner = (Spinner) findViewById(R.id.inbound_spinner);
		// Both size spinners share Config.SIZE_LIMITS, so a stored limit is a position in that
		// array.
		inboundSpinnerAdapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, Config.SIZE_LIMITS);
		inboundSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		inbound_spinner.setAdapter(inboundSpinnerAdapter);
		inbound_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedView,
					int position, long id) {
				
				// Compares against the stored value before overwriting it. For example, stored 2
				// and selected 2 (as when onResume restores the selection) sends nothing.
				// Selecting 3 sends "size " plus SIZE_LIMITS[3].
				boolean changed = false;
				if (userAccount.getLimitInbound() != position) {
					changed = true;
				}
				
				
				userAccount.setLimitInbound(position);
				userAccount.save();
				
				if (changed) {
					String cmd = "size " + Config.SIZE_LIMITS[position];
					// The same string is passed as both arguments of sendControlMessage.
					Util.sendControlMessage(cmd, cmd);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		Spinner outbound_spinner = (Spinner) findViewById(R.id.outbound_spinner);
		outboundSpinnerAdapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, Config.SIZE_LIMITS);
		outboundSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		outbound_spinner.setAdapter(outboundSpinnerAdapter);
		outbound_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedView,
					int position, long id) {
				// The outbound limit is only stored locally; unlike inbound, no control message is
				// sent.
				userAccount.setLimitOutbound(position);
				userAccount.save();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

		// The domain row and its divider are hidden for the IRIDIUM and SATFI types, which matches
		// the save handler writing a domain only for XGATE.
		if ((XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) || (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI)) {
			RelativeLayout domainLabel = (RelativeLayout)this.findViewById(R.id.user_domain_container);
			domainLabel.setVisibility(View.GONE);
			View domainDivider = this.findViewById(R.id.user_domain_divider);
			domainDivider.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Replaces the instance made in onCreate. The listeners read the field, not a captured
		// copy, so from here on they work on this reloaded account.
		userAccount = new UserAccount();

		EditText yourNameText = (EditText) findViewById(R.id.your_name_text);
		// A null value leaves whatever the field already shows instead of clearing it.
		if (userAccount.getName() != null) {
			yourNameText.setText(userAccount.getName());
		}

		EditText userNameText = (EditText) findViewById(R.id.user_name_text);
		if (userAccount.getUsername() != null) {
			userNameText.setText(userAccount.getUsername());
		}
		
		EditText replyToText = (EditText) findViewById(R.id.user_replyto_text);
		if (userAccount.getReplyTo() != null) {
			replyToText.setText(userAccount.getReplyTo());
		}

		EditText passwordText = (EditText) findViewById(R.id.password_text);
		if (userAccount.getPassword() != null) {
			passwordText.setText(userAccount.getPassword());
		}

		if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.XGATE) {
			EditText domainText = (EditText) findViewById(R.id.user_domain_text);
			// Unlike the fields above, the domain is set without a null check.
			domainText.setText(userAccount.getDomain());
		}
		
		Spinner inbound_spinner = (Spinner) findViewById(R.id.inbound_spinner);
		// Relies on the adapters created in onCreate, which always runs before onResume.
		inbound_spinner.setSelection(userAccount.getLimitInbound());
		inboundSpinnerAdapter.notifyDataSetChanged();
		Spinner outbound_spinner = (Spinner) findViewById(R.id.outbound_spinner);
		outbound_spinner.setSelection(userAccount.getLimitOutbound());
		outboundSpinnerAdapter.notifyDataSetChanged();

		TextView text_mail_available = (TextView) findViewById(R.id.text_mail_available_text);

		// The label only shows the stored flag; it is changed on the TextConfigActivity screen.
		if (userAccount.isTextForMailEnabled()) {
			text_mail_available.setText("ON");
		} else {
			text_mail_available.setText("OFF");
		}
	}

	/**
	 * Only name, username and password are required; reply-to and domain may be empty.
	 */
	private boolean validateFields() {
		EditText yourNameText = (EditText) findViewById(R.id.your_name_text);
		EditText userNameText = (EditText) findViewById(R.id.user_name_text);
		EditText passwordText = (EditText) findViewById(R.id.password_text);

		if ((yourNameText.getText().toString().length() == 0)
				|| (userNameText.getText().toString().length() == 0)
				|| (passwordText.getText().toString().length() == 0)) {
			Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
}
