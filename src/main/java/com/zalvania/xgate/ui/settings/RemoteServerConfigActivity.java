/*
 * Edits one RemoteServer, received as the serializable extra "remote_server", and saves or deletes
 * it through Config. onCreate fills the text fields and the SSL and enabled toggles from that
 * object. It also wires an account-type spinner whose selection fills in default ports, hosts and
 * SSL and may lock those fields. selectedAccount is shared by onResume, the spinner listener and
 * the save handler, which writes it back as the account type. onResume relies on onCreate having
 * set remoteServer and the adapter first.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

public class RemoteServerConfigActivity extends XGateActivity {

	private RemoteServer remoteServer = null;
	private ArrayAdapter<String> accountSpinnerAdapter = null;
	/**
	 * Index into Config.REMOTE_SERVER_ACCOUNT_TYPES. onResume loads it from the stored server, the
	 * spinner listener updates it on each pick, and save writes it back to the server.
	 */
	private int selectedAccount = 0;
	
	@Override
	protected void onResume() {
		super.onResume();
		Spinner spinner = (Spinner) this.findViewById(R.id.rs_account_spinner);
		
		// Setting selectedAccount before selecting the spinner lets the listener see pos equal to
		// it, which keeps the stored port and SSL instead of the type's defaults.
		selectedAccount = remoteServer.getAccount_type();
		
		Log.d("@@@", "SET ACCOUNT POS -->" + selectedAccount);
		
		spinner.setSelection(selectedAccount);
		accountSpinnerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remote_server_config);
		
		// Every later read goes through this object, so callers must supply the extra; without it
		// this is null and the getters below throw NullPointerException.
		remoteServer = (RemoteServer)this.getIntent().getSerializableExtra("remote_server");
		
		final EditText rs_username = (EditText)findViewById(R.id.rs_username);
		final EditText rs_password = (EditText)findViewById(R.id.rs_password);
		final EditText rs_host = (EditText)findViewById(R.id.rs_host);
		final EditText rs_port = (EditText)findViewById(R.id.rs_port);
		final ToggleButton rs_usessl = (ToggleButton)findViewById(R.id.rs_ssl);
		final ToggleButton rs_enabled = (ToggleButton)findViewById(R.id.rs_enabled);
		
		rs_username.setText(remoteServer.getUsername());
		rs_password.setText(remoteServer.getPassword());
		rs_host.setText(remoteServer.getHost());
		rs_port.setText(remoteServer.getPort() + "");
		rs_usessl.setChecked(remoteServer.isSsl());
		rs_enabled.setChecked(remoteServer.isEnabled());
		
		final Spinner spinner = (Spinner) this.findViewById(R.id.rs_account_spinner);
		
		// Spinner positions are the indices the selection listener switches on, so the order of
		// REMOTE_SERVER_ACCOUNT_TYPES must match those cases.
		accountSpinnerAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, Config.REMOTE_SERVER_ACCOUNT_TYPES);
		
		accountSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(accountSpinnerAdapter); 
		
		Button save_button = (Button)this.findViewById(R.id.rs_save);
		
		save_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// All four text fields are required. The port is only checked for being non-empty
				// here; text that does not parse as an int is caught below.
				if (rs_username.getText().toString().length() == 0 ||
					rs_password.getText().toString().length() == 0 ||
					rs_host.getText().toString().length() == 0 ||
					rs_port.getText().toString().length() == 0 ) {
					
					AlertDialog alertDialog = new AlertDialog.Builder(RemoteServerConfigActivity.this).create();
					
					alertDialog.setTitle("Error");
					alertDialog.setMessage("Please fill in all fields.");
					alertDialog.show(); 
				}
				else {

					// Any exception in this block, such as NumberFormatException from the port or
					// a failure in saveRemoteServer, shows a toast and leaves the screen open.
					// Setters that ran before the failure have already changed remoteServer.
					try { 
						remoteServer.setUsername(rs_username.getText().toString());
						remoteServer.setPassword(rs_password.getText().toString());
						remoteServer.setHost(rs_host.getText().toString());
						remoteServer.setPort(Integer.parseInt(rs_port.getText().toString()));
						remoteServer.setSsl(rs_usessl.isChecked());
						
						Log.d("@@@", "rs_enabled.isChecked() -->" + rs_enabled.isChecked());
						
						remoteServer.setEnabled(rs_enabled.isChecked());
						remoteServer.setAccount_type(selectedAccount);
						
						Log.d("@@@", "remoteServer saved -->" + String.valueOf(remoteServer));
						
						Config.saveRemoteServer(remoteServer);
						// finish is reached only after saveRemoteServer returns without throwing.
						RemoteServerConfigActivity.this.finish();
						
					}
					catch (Exception e) {
						Toast toast = Toast.makeText(RemoteServerConfigActivity.this, "error: " + e.getMessage(), Toast.LENGTH_SHORT);
						
						toast.show();
					}					
				}
			}
		});
		
		Button delete_button = (Button)this.findViewById(R.id.rs_delete);
		
		delete_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Deletion runs immediately on the click, with no confirmation, and then closes
				// the screen.
				Config.deleteRemoteServer(remoteServer);
				
				RemoteServerConfigActivity.this.finish();
			}
			
		});
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				
				// Everything is re-enabled first, so locks set by a previously chosen type do not
				// carry over to a type that leaves these fields editable.
				rs_port.setEnabled(true);
				rs_host.setEnabled(true);
				rs_usessl.setEnabled(true);
				
				// The type already shown (onResume selects the stored one) keeps its port and SSL;
				// picking another type fills that type's defaults.
				boolean sameType = pos == selectedAccount;
				String shownPort = rs_port.getText().toString();
				boolean shownSsl = rs_usessl.isChecked();
				// The previous selection must be read before this assignment, because the
				// comparison above needs the old value.
				selectedAccount = pos;
				
				// Types 2 and 3 force SSL on and lock the checkbox. Types 4 to 9 also set a fixed
				// host and lock the host and port fields, and type 9 leaves the SSL toggle
				// editable. Any other type gets the same values as type 0.
				switch (selectedAccount) {
				case 0:
					rs_port.setText("110");
					rs_usessl.setChecked(false);
					break;
				case 1:
					rs_port.setText("143");
					rs_usessl.setChecked(false);
					break;
				case 2:
					rs_port.setText("995");
					rs_usessl.setChecked(true);					
					rs_usessl.setEnabled(false);
					break;
				case 3:
					rs_port.setText("993");
					rs_usessl.setChecked(true);
					rs_usessl.setEnabled(false);
					break;
				case 4:
					rs_port.setText("143");
					rs_host.setText("imap.aol.com");
					rs_usessl.setChecked(false);
					rs_port.setEnabled(false);
					rs_host.setEnabled(false);
					rs_usessl.setEnabled(false);
					break;
				case 5:
				case 6:
					rs_port.setText("995");
					rs_host.setText("pop3.live.com");
					rs_usessl.setChecked(true);
					rs_usessl.setEnabled(false);
					rs_port.setEnabled(false);
					rs_host.setEnabled(false);					
					break;
				case 7:
					rs_port.setText("110");
					rs_host.setText("pop.mail.yahoo.com");
					rs_usessl.setChecked(false);
					rs_usessl.setEnabled(false);
					rs_port.setEnabled(false);
					rs_host.setEnabled(false);
					break;
				case 8:
					rs_port.setText("995");
					rs_host.setText("ipostoffice.worldnet.att.net");
					rs_usessl.setChecked(true);
					rs_usessl.setEnabled(false);
					rs_port.setEnabled(false);
					rs_host.setEnabled(false);
					break;
				case 9:
					rs_port.setText("993");
					rs_host.setText("imap.gmail.com");
					rs_usessl.setChecked(true);
					rs_usessl.setEnabled(true);
					rs_port.setEnabled(false);
					rs_host.setEnabled(false);					
					break;
				default:
					rs_port.setText("110");
					rs_usessl.setChecked(false);
					break;
					
				}
				// Worked example: a server stored as type 3 with port 1993. onResume selects 3,
				// the switch writes 993, and this block restores 1993. Choosing type 1 instead
				// shows 143 with SSL off. The host is not restored, so types 4 to 9 always show
				// their fixed host.
				if (sameType) {
					rs_port.setText(shownPort);
					rs_usessl.setChecked(shownSsl);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);

		// Descriptions are added only when an accessibility service is on, and only for fields
		// whose stored value is null, which is the case for a server with no saved data.
		if (accessibilityManager.isEnabled()) {
			
			if (remoteServer.getUsername() == null) rs_username.setContentDescription("User name.  Double tap to enter text");
			if (remoteServer.getPassword() == null) rs_password.setContentDescription("password.  Double tap to enter text");
			if (remoteServer.getHost() == null) rs_host.setContentDescription("server address.  Double tap to enter text");
		}
		
	}
		

}
