/*
 * Edits the remote-fetch settings kept in a UserAccount: the per-cycle count, async, enabled and
 * debug flags. onCreate copies the stored values into the form. The save button checks the input,
 * writes each value back through the setters, persists once with save() and closes the screen.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;

public class RemoteFetchConfigActivity extends XGateActivity {

	UserAccount userAccount = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remote_fetch_config);
		
		// A fresh UserAccount is built here and its getters supply the values shown below, so the
		// form starts from what save() last stored.
		userAccount = new UserAccount();
		
		final EditText	rsf_fetchnum = (EditText)findViewById(R.id.rsf_fetchnum);
		final ToggleButton rsf_async = (ToggleButton)findViewById(R.id.rsf_async);
		final ToggleButton rsf_enabled = (ToggleButton)findViewById(R.id.rsf_enabled);
		final ToggleButton rsf_debuginfo = (ToggleButton)findViewById(R.id.rsf_debuginfo);

		rsf_fetchnum.setText(userAccount.getRemoteFetchNum() + "");
		rsf_async.setChecked(userAccount.isRemoteFetchAsync());
		rsf_enabled.setChecked(userAccount.isRemoteFetchEnabled());
		rsf_debuginfo.setChecked(userAccount.isRemoteFetchDebug());
		
		Button	save_button = (Button)findViewById(R.id.rsf_save);
		
		save_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty count is rejected only while fetching is switched on; with fetching
				// off, the form may be saved without one.
				if (rsf_fetchnum.getText().toString().length() == 0 && rsf_enabled.isChecked()) {
					AlertDialog alertDialog = new AlertDialog.Builder(RemoteFetchConfigActivity.this).create();
					
					alertDialog.setTitle("Error");
					alertDialog.setMessage("Please enter a number per cycle.");
					alertDialog.show(); 
				}
				else {
	
					userAccount.setRemoteFetchEnabled(rsf_enabled.isChecked());
					// an empty count (allowed while fetching is off) keeps the stored one
					if (rsf_fetchnum.getText().toString().length() > 0) {
						// Integer.parseInt throws NumberFormatException for text that is not a
						// decimal int, for example any value above 2147483647.
						userAccount.setRemoteFetchNum(Integer.parseInt(rsf_fetchnum.getText().toString()));
					}
					userAccount.setRemoteFetchAsync(rsf_async.isChecked());
					userAccount.setRemoteFetchDebug(rsf_debuginfo.isChecked());
					
					// All setters run first, so a single save() persists the four values together.
					userAccount.save();
					
					// The screen closes only on this branch, so after the error dialog the user
					// stays on the form with their input intact.
					finish();
				}
				
			}
			
			
		});
	}

}
