/*
 * Edits the connection settings of the router being configured: a spinner lists the names of
 * Config.ROUTERS_IN_ORDER, and choosing one makes it the current router and fills the IP, port,
 * dial number, password and firewall fields through loadRouter. Edits are not written onto the
 * router itself but into a clone attached with setModifiedSettings, so loadRouter and doSave both
 * read that copy when it exists. An auto-detect activity can return router names, after which the
 * spinner shows only those names and didAutoDetect changes how a spinner position maps to a
 * router. Retry preferences are written to the default SharedPreferences on every change, and
 * router selections are only logged until onResume sets didLoad.
 */
package com.zalvania.xgate.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

public class ConnectionSettingsActivity extends XGateActivity {

	/**
	 * Request code passed to startActivityForResult by the auto-detect button and matched in
	 * onActivityResult.
	 */
	static final int AUTO_DETECT_REQUEST = 1;

	Context mContext;
	/**
	 * Router being edited, first taken from Config.getCurrentRouter and later replaced by
	 * RouterItemSelectedListener; its modified settings, when present, hold the saved edits.
	 */
	XGateRouter selectedRouter = null;
	/**
	 * Set in onResume; until then RouterItemSelectedListener ignores selection callbacks, so
	 * spinner setup in onCreate cannot change the current router.
	 */
	boolean didLoad = false;
	/**
	 * Index into the firewall item list in loadRouter, kept current by
	 * FirewallItemSelectedListener and compared with getFirewallSetting in doSave.
	 */
	private int selectedFirewall = 0;
	
	private Spinner router_spinner;
	private ArrayAdapter<String> routeradapter = null;
	
	/**
	 * Names in the same order as Config.ROUTERS_IN_ORDER, so without auto-detect a spinner
	 * position is also an index into that list.
	 */
	ArrayList<String> routerNames;
	/**
	 * Names returned by the auto-detect activity; stays null until a result arrives.
	 */
	ArrayList<String> detectedRouterNames;
	
	/**
	 * When true, spinner positions index detectedRouterNames instead of Config.ROUTERS_IN_ORDER.
	 */
	boolean didAutoDetect = false;
	
	/**
	 * Builds the router spinner and wires the auto-detect, save, reset and default buttons, then
	 * loads and wires the persist-connection preferences; the router fields themselves are filled
	 * later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_connection);
				
		selectedRouter = Config.getCurrentRouter();
		Log.d("@@@","GET CURRENT ROUTER -->"+selectedRouter);
		// gather context
		mContext = this;
		
		routerNames = new ArrayList<String>();
		
		// select current router and show list of routers
		for (XGateRouter router : Config.ROUTERS_IN_ORDER) {
			routerNames.add(router.getName());
			if (router.equals(selectedRouter)) { 
			}
		}

		router_spinner = (Spinner)findViewById(R.id.router_spinner);

		// This first adapter is built from an array copy of routerNames; the adapters made in
		// onActivityResult take a list directly.
		routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routerNames.toArray(new String[routerNames.size()]));
		routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		router_spinner.setAdapter(routeradapter);
		router_spinner.setOnItemSelectedListener(new RouterItemSelectedListener());


		Button autodetect_button = (Button)findViewById(R.id.autodetect_router_button);
		autodetect_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ConnectionSettingsActivity.this, AutoDetectRouterActivity.class);
				// The detected names come back through onActivityResult under AUTO_DETECT_REQUEST.
				startActivityForResult(intent,AUTO_DETECT_REQUEST);
			}
		});
		
		final Button save_button = (Button)findViewById(R.id.save_button);
		save_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSave();
			}

		});


		final Button reset_button = (Button)findViewById(R.id.reset_button);
		reset_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reloads the fields from selectedRouter (its modified settings if present),
				// discarding edits that were typed but not saved.
				loadRouter(selectedRouter);
			}
		});

		final Button default_button = (Button)findViewById(R.id.default_button);
		default_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the modified copy makes loadRouter show the router's own values, and
				// the cleared router is stored as current right away.
				selectedRouter.setModifiedSettings(null);
				Config.setCurrentRouter(selectedRouter);
				loadRouter(selectedRouter);
			}
		});

		final EditText dialno_text = (EditText) findViewById(R.id.dial_no_text);
		final TextView dialno_label = (TextView) findViewById(R.id.dial_no_label);
		// For the IRIDIUM app type the dial number row is hidden, though doSave still reads the
		// hidden field.
		if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
			dialno_text.setVisibility(View.GONE);
			dialno_label.setVisibility(View.GONE);			
		}
		
		// One editor is shared by all listeners below; each listener commits at once rather than
		// waiting for the save button.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		final SharedPreferences.Editor editor = prefs.edit();

		final TextView max_connection_attemp_tv = (TextView) findViewById(R.id.max_connection_attemp_tv);
		final TextView wait_seconds_connection_attemp_tv = (TextView) findViewById(R.id.wait_seconds_connection_attemp_tv);
		final EditText max_connection_attemp_text = (EditText) findViewById(R.id.max_connection_attemp_text);
		final EditText wait_seconds_connection_attemp_text = (EditText) findViewById(R.id.wait_seconds_connection_attemp_text);
		
		final CheckBox persist_connection_cb = (CheckBox)findViewById(R.id.persist_connection_cb);
		persist_connection_cb.setChecked(prefs.getBoolean("persist_connection", false));
		persist_connection_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked greys out the two retry fields and stops them taking focus or clicks;
				// the same states are applied once at the end of onCreate for the initial value.
				if(isChecked == false){
					max_connection_attemp_text.setFocusable(false);
					max_connection_attemp_text.setFocusableInTouchMode(false);
					max_connection_attemp_text.setClickable(false);
					max_connection_attemp_text.setTextColor(Color.GRAY);
					max_connection_attemp_tv.setTextColor(Color.GRAY);
					
					wait_seconds_connection_attemp_text.setFocusable(false);
					wait_seconds_connection_attemp_text.setFocusableInTouchMode(false);
					wait_seconds_connection_attemp_text.setClickable(false);
					wait_seconds_connection_attemp_text.setTextColor(Color.GRAY);
					wait_seconds_connection_attemp_tv.setTextColor(Color.GRAY);
				}else{
					max_connection_attemp_text.setFocusable(true);
					max_connection_attemp_text.setFocusableInTouchMode(true);
					max_connection_attemp_text.setClickable(true);
					max_connection_attemp_text.setTextColor(Color.WHITE);
					max_connection_attemp_tv.setTextColor(Color.WHITE);
					
					wait_seconds_connection_attemp_text.setFocusable(true);
					wait_seconds_connection_attemp_text.setFocusableInTouchMode(true);
					wait_seconds_connection_attemp_text.setClickable(true);
					wait_seconds_connection_attemp_text.setTextColor(Color.WHITE);
					wait_seconds_connection_attemp_tv.setTextColor(Color.WHITE);
				}
				editor.putBoolean("persist_connection", isChecked);
				editor.commit();
			}
		});
		
		// Text is set before the watcher is added, so loading the stored value does not write it
		// back; the watcher stores the raw text, including empty text, with no numeric check.
		max_connection_attemp_text.setText(prefs.getString("max_connection_attemp", "20"));
		max_connection_attemp_text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				editor.putString("max_connection_attemp", max_connection_attemp_text.getText().toString());
				editor.commit();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		wait_seconds_connection_attemp_text.setText(prefs.getString("wait_seconds_connection_attemp", "60"));
		wait_seconds_connection_attemp_text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				editor.putString("wait_seconds_connection_attemp", wait_seconds_connection_attemp_text.getText().toString());
				editor.commit();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		// setChecked ran before the change listener was attached, so the listener never fired for
		// the loaded value and the field states are applied here instead.
		if (persist_connection_cb.isChecked()==false) {
			max_connection_attemp_text.setFocusable(false);
			max_connection_attemp_text.setFocusableInTouchMode(false);
			max_connection_attemp_text.setClickable(false);
			max_connection_attemp_text.setTextColor(Color.GRAY);
			max_connection_attemp_tv.setTextColor(Color.GRAY);
			
			wait_seconds_connection_attemp_text.setFocusable(false);
			wait_seconds_connection_attemp_text.setFocusableInTouchMode(false);
			wait_seconds_connection_attemp_text.setClickable(false);
			wait_seconds_connection_attemp_text.setTextColor(Color.GRAY);
			wait_seconds_connection_attemp_tv.setTextColor(Color.GRAY);
		}else{
			max_connection_attemp_text.setFocusable(true);
			max_connection_attemp_text.setFocusableInTouchMode(true);
			max_connection_attemp_text.setClickable(true);
			max_connection_attemp_text.setTextColor(Color.WHITE);
			max_connection_attemp_tv.setTextColor(Color.WHITE);
			
			wait_seconds_connection_attemp_text.setFocusable(true);
			wait_seconds_connection_attemp_text.setFocusableInTouchMode(true);
			wait_seconds_connection_attemp_text.setClickable(true);
			wait_seconds_connection_attemp_text.setTextColor(Color.WHITE);
			wait_seconds_connection_attemp_tv.setTextColor(Color.WHITE);
		}
		
	}

	/**
	 * Enables selection handling, finds selectedRouter's position by name, copies its modified
	 * settings onto the matching entry of Config.ROUTERS_IN_ORDER, selects that position and fills
	 * the fields.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		didLoad = true;

		// select current router and listen for selections
		
		int pos = 0;
		int index = 0;
		for (XGateRouter router : Config.ROUTERS_IN_ORDER) {
			// Matched by name rather than by identity, so the router from Config.getCurrentRouter
			// finds its entry even when it is a different instance.
			if (router.getName().equals(selectedRouter.getName())) {
				// copy the modified settings of the current router onto the matching list entry
				router.setModifiedSettings(selectedRouter.getModifiedSettings());
				pos = index;
				break;
			}
			index++;
		}
		// While auto-detect is in effect, positions index detectedRouterNames.
		if (didAutoDetect) {
			// indexOf gives -1 when the name is not among the detected names and Math.max turns
			// that into 0; for example detected [A, B] with selected router C selects position 0.
			pos = Math.max(0, detectedRouterNames.indexOf(selectedRouter.getName()));
		}
		
		Spinner router_spinner = (Spinner)findViewById(R.id.router_spinner);

		Log.d("@@@","SET CURRENT ROUTER POS -->"+pos);
		router_spinner.setSelection(pos);
		routeradapter.notifyDataSetChanged();
	
		loadRouter(selectedRouter);		
	}
	
	
	/**
	 * Chooses the spinner contents from the number of detected names: zero restores the full list,
	 * one or more replaces it with the detected names, each case with an informational dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AUTO_DETECT_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				
				// The auto-detect activity returns router names in the "routers" extra.
				detectedRouterNames = data.getStringArrayListExtra("routers");
				
				if (detectedRouterNames.size() == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					alert.setTitle("No router found");
					alert.setMessage("No router found...");

					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alert.show();
					
					
					// Back on the full name list, so didAutoDetect is cleared and positions again
					// index Config.ROUTERS_IN_ORDER.
					routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,routerNames);
					routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					router_spinner.setAdapter(routeradapter);					
					
					didAutoDetect = false;
					
					
				} else if (detectedRouterNames.size() == 1) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					String message = "Your router has been set to "+detectedRouterNames.get(0);
					
					alert.setTitle("Router found");
					alert.setMessage(message);

					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alert.show();
					
					// update the list with the detected name
					
					routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,detectedRouterNames);
					routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					router_spinner.setAdapter(routeradapter);					
					
					// From now on RouterItemSelectedListener and onResume resolve positions
					// through detectedRouterNames.
					didAutoDetect = true;					
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					String message = "Found "+detectedRouterNames.size()+" routers, choose your router in the updated dropdown list";
					
					alert.setTitle("Routers found");
					alert.setMessage(message);

					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alert.show();		
					
					// update the list with the detected names
					
					routeradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,detectedRouterNames);
					routeradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					router_spinner.setAdapter(routeradapter);					
					
					didAutoDetect = true;					
				}
			}
		}
	}
	
	
	/**
	 * Compares a field's text with a stored value, treating empty text and a null value as equal;
	 * for example an empty password field against a null device password gives "" equals "" and so
	 * true.
	 */
	private boolean compareValues(EditText text, String string) {
		String text_value = null; 
		String string_value = string;
		
		if (text.getText().toString().length() > 0) text_value = text.getText().toString();
		
		// set to empty string if null
		if (string_value == null) string_value = "";
		if (text_value == null) text_value = "";
		
		
		if (string_value == null && text_value == null) {
			Log.d("@@@","true compareValues");			
			return true;
		}
		if (string_value == null || text_value == null) {
			Log.d("@@@","false compareValues");			
			return false;
		}
	
		Log.d("@@@",(text_value.equals(string_value) + ": equals compareValues"));
		return text_value.equals(string_value);
	}

	/**
	 * Builds the new values from the fields, compares them with the current settings, and only
	 * when something differs stores a changed clone as the router's modified settings and makes it
	 * current; the screen closes in either case.
	 */
	private void doSave() {
		EditText ipgroup0 = (EditText) findViewById(R.id.ip_group0);
		EditText ipgroup1 = (EditText) findViewById(R.id.ip_group1);
		EditText ipgroup2 = (EditText) findViewById(R.id.ip_group2);
		EditText ipgroup3 = (EditText) findViewById(R.id.ip_group3);
		EditText portno = (EditText) findViewById(R.id.ip_port_text);
		EditText dialno = (EditText) findViewById(R.id.dial_no_text);
		EditText password = (EditText) findViewById(R.id.conf_password_text);

		
		// The four groups are joined with dots, so all-empty groups give the string "...".
		String newip = ipgroup0.getText().toString()+"."+ipgroup1.getText().toString()+"."+
				                       ipgroup2.getText().toString()+"."+ipgroup3.getText().toString();
		// -1 stands for an empty port field; loadRouter shows any port of 0 or below as an empty
		// field.
		int newport = -1;
		if (portno.getText().toString().length() > 0) newport = Integer.parseInt(portno.getText().toString());
		String newdialno = dialno.getText().toString();
		String newpassword = password.getText().toString();
		int newfirewall = selectedFirewall;
		
		// Comparing against the stored edits when they exist means saving unchanged edits writes
		// nothing.
		XGateRouter comparisonRouter = selectedRouter;
		if (comparisonRouter.getModifiedSettings() != null) {
			comparisonRouter = selectedRouter.getModifiedSettings();
		}
		
		Log.d("@@@@","newip -->"+newip+"<-->"+comparisonRouter.getIpdialno());
		Log.d("@@@@","newport -->"+newport+"<-->"+comparisonRouter.getIpdialport());
		Log.d("@@@@","newdialno -->"+newdialno+"<-->"+comparisonRouter.getDialno()+"<--");
		Log.d("@@@@","newpassword changed -->"+!newpassword.equals(comparisonRouter.getDevicePassword()));
		Log.d("@@@@","newfirewall -->"+newfirewall+"<-->"+comparisonRouter.getFirewallSetting());
		
		
		// Dial number and password go through compareValues so an empty field matches a null
		// stored value, while IP, port and firewall are compared directly.
		if (newip.equals(comparisonRouter.getIpdialno())
			&& 	compareValues(dialno,comparisonRouter.getDialno())
			&&	compareValues(password,comparisonRouter.getDevicePassword())
			&&	newport == comparisonRouter.getIpdialport()
			&&	newfirewall == comparisonRouter.getFirewallSetting()) {
			Log.d("@@@@","SHOULD NOT SAVE");
		} else  {
			Log.d("@@@@","SHOULD SAVE");
			// Cloning the comparison router carries forward any earlier edits not shown in the
			// form.
			XGateRouter newrouter = comparisonRouter.clone();
			
			// Marks the dial number as overridden whenever the field differs from the stored
			// value.
			newrouter.setDialNumberOverride(!compareValues(dialno,comparisonRouter.getDialno()));
			newrouter.setIpdialno(newip);
			newrouter.setDialno(newdialno);
			newrouter.setIpdialport(newport);
			// An empty password is stored as null, which compareValues treats as equal to an empty
			// field on the next save.
			newrouter.setDevicePassword(newpassword.length() == 0 ? null : newpassword);
			newrouter.setFirewallSetting(newfirewall);
			newrouter.setEditable(true);
			
			// The edits live on selectedRouter as its modified settings, which loadRouter and
			// onResume read back.
			selectedRouter.setModifiedSettings(newrouter);
			Log.d("@@@@","SETTING CURRENT ROUTER -->"+newrouter);
		    Config.setCurrentRouter(selectedRouter);
			
		    // invalidate md5 checksum
		    UserAccount userAccount = new UserAccount();
		    // After a settings change the stored checksum is cleared and the firewall flag below
		    // is reset.
		    userAccount.setMd5checksum(null);
		    userAccount.save();
		    
		    // reset firewall state
		    XGateApplication.firewallIsSet = false;
		}
		
		finish();
	}
	

	/**
	 * Fills the form from the router's modified settings when present, otherwise from the router
	 * itself, and rebuilds the firewall spinner on every call.
	 */
	private void loadRouter(XGateRouter router) {
		 
		if (router.getModifiedSettings() != null) {
			router = router.getModifiedSettings();
		}

		// Keeps selectedFirewall in line with the loaded router so an immediate save sees no
		// firewall change.
		selectedFirewall = router.getFirewallSetting();
		
		// setup firewall selector
		Spinner firewall_spinner = (Spinner)findViewById(R.id.firewall_spinner);
		TableRow firewall_row = (TableRow)findViewById(R.id.firewall_row);
		
		// The firewall row is shown only for the "wxa" and "ccp" protocols.
		if (router.getIpproto().equals("wxa") || router.getIpproto().equals("ccp")) {
			firewall_row.setVisibility(View.VISIBLE);
		} else {
			firewall_row.setVisibility(View.GONE);
		}

		// A firewall setting is a position in this array, 0 to 3.
		String[] items = new String[] {"Don't modify firewall rules","Use default firewall rules", "Block all but mail and web", "Allow all outbound traffic"};
		ArrayAdapter<String> firewalladapter = new ArrayAdapter<String>(this, R.layout.router_textview, items);
		firewalladapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		firewall_spinner.setAdapter(firewalladapter);

		Log.d("@@@@","IPNUM -->"+router.getIpdialno());
		EditText ipgroup0 = (EditText) findViewById(R.id.ip_group0);
		EditText ipgroup1 = (EditText) findViewById(R.id.ip_group1);
		EditText ipgroup2 = (EditText) findViewById(R.id.ip_group2);
		EditText ipgroup3 = (EditText) findViewById(R.id.ip_group3);
		
		if (router.getIpdialno() != null) {
			String[] complist = router.getIpdialno().split("\\.");
			Log.d("@@@@","components num -->"+complist.length);
			if (complist.length == 4) {
				ipgroup0.setText(complist[0]);
				ipgroup1.setText(complist[1]);
				ipgroup2.setText(complist[2]);
				ipgroup3.setText(complist[3]);
			} else {
				ipgroup0.setText("");
				ipgroup1.setText("");
				ipgroup2.setText("");
				ipgroup3.setText("");
			}
		} else {
			ipgroup0.setText("");
			ipgroup1.setText("");
			ipgroup2.setText("");
			ipgroup3.setText("");
		}

		Log.d("@@@@","FIREWALL SETTING SHOULD BE -->"+router.getFirewallSetting());
		// The stored setting is used directly as the spinner position; the listener then keeps
		// selectedFirewall in step with later choices.
		firewall_spinner.setSelection(router.getFirewallSetting());
		firewall_spinner.setOnItemSelectedListener(new FirewallItemSelectedListener());
		firewalladapter.notifyDataSetChanged();
	
		
		EditText portno = (EditText) findViewById(R.id.ip_port_text);
		// A port of 0 or below, including -1 from saving an empty field, shows as an empty field.
		if (router.getIpdialport() > 0) {
			portno.setText(""+router.getIpdialport());
		} else {
			portno.setText("");
		}

		EditText dialno = (EditText) findViewById(R.id.dial_no_text);
		if (router.getDialno() != null) {
			dialno.setText(router.getDialno());
		} else {
			dialno.setText("");
		}

		EditText password = (EditText) findViewById(R.id.conf_password_text);
		if (router.getDevicePassword() != null) {
			password.setText(router.getDevicePassword());
		} else {
			password.setText("");
		}
	}
	

	/**
	 * Maps the chosen position to a router, fills the form through loadRouter and stores the
	 * router as current; in auto-detect mode the detected name is looked up in
	 * Config.ROUTERS_IN_ORDER and, if no name matches, selectedRouter keeps its previous value.
	 */
	public class RouterItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, 
			int pos, long id) {
			
			if (didLoad) {
				if (didAutoDetect) {
					for (int posi = 0;posi < Config.ROUTERS_IN_ORDER.size(); posi++ ) {
						if (Config.ROUTERS_IN_ORDER.get(posi).getName().equals(detectedRouterNames.get(pos))) {
							selectedRouter = Config.ROUTERS_IN_ORDER.get(posi);
							break;
						}
					}
					
					loadRouter(selectedRouter);
					Log.d("@@@","SET CURRENT ROUTER -->"+selectedRouter);
				    Config.setCurrentRouter(selectedRouter);
				} else {
					// Position equals list index because routerNames was built in the same order.
					selectedRouter = Config.ROUTERS_IN_ORDER.get(pos);
					loadRouter(selectedRouter);
					Log.d("@@@","SET CURRENT ROUTER -->"+selectedRouter);
				    Config.setCurrentRouter(selectedRouter);
				}
			} else {
				Log.d("@@@","SKIP SET CURRENT ROUTER");
			}
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	
	/**
	 * Records the chosen firewall position for doSave to compare and store.
	 */
	public class FirewallItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, 
			int pos, long id) {
			selectedFirewall = pos;
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

}
