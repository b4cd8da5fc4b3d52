/*
 * Lets the user switch SMS notification of mail on or off, pick a phone type and enter a number.
 * The phone type is saved as soon as the spinner changes, but the number and toggle are saved only
 * when Save passes validation. Save then builds an "sms" control line from the username, a
 * two-letter type code and the number, or "sms off", and sends it through Util.sendControlMessage
 * before closing. The phone-type list is chosen from XGateApplication.APP_TYPE in two places, and
 * both must pick the same array so that a stored position names the same entry.
 */
package com.zalvania.xgate.ui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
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
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

public class TextConfigActivity extends XGateActivity {

	/**
	 * Created in onCreate and read again in onResume and in both listeners, so every handler works
	 * on this one instance.
	 */
	UserAccount userAccount = null;
	private ArrayAdapter<String> smsSpinnerAdapter = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		Spinner sms_spinner = (Spinner) this
				.findViewById(R.id.text_sms_spinner);
		// The stored type is a position in the spinner's array, so it must fall within the length
		// of the list chosen for the current app type.
		sms_spinner.setSelection(userAccount.getTextForMailPhoneType());
		smsSpinnerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_config);

		userAccount = new UserAccount();

		final EditText text_phone = (EditText) findViewById(R.id.text_phone);
		final ToggleButton text_enabled = (ToggleButton) findViewById(R.id.text_enabled);
		text_phone.setText(userAccount.getTextForMailNumber());
		text_enabled.setChecked(userAccount.isTextForMailEnabled());
		
		AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		// The spoken hint is set only when accessibility is on and no number is stored yet; a
		// stored number keeps the field's default description.
		if (manager.isEnabled()) {
			if (userAccount.getTextForMailNumber() == null) {
				text_phone.setContentDescription("Phone number.  Double tap to enter text");
			}
		}

		final Spinner sms_spinner = (Spinner) findViewById(R.id.text_sms_spinner);

		String[] array_spinner = Config.SMS_PHONE_TYPES;
        if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
            array_spinner = Config.SMS_IRIDIUM_PHONE_TYPES;
        } else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) {
            array_spinner = Config.SMS_SATFI_TYPES;
        }

		smsSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
		        array_spinner);
		smsSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sms_spinner.setAdapter(smsSpinnerAdapter);
		sms_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedView,
					int position, long id) {
				// Saved at once, even if the user later leaves without pressing Save.
				userAccount.setTextForMailPhoneType(position);
				userAccount.save();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		Button btn = (Button) findViewById(R.id.text_save);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
				// An empty number is rejected only while SMS is switched on. An empty number with
				// SMS off passes through and is saved.
				if (text_phone.getText().toString().length() == 0 && text_enabled.isChecked()) {
					AlertDialog errorDialog = new AlertDialog.Builder(
							TextConfigActivity.this).create();
					errorDialog.setTitle("Error");
					errorDialog
							.setMessage("Please enter a phone number to receive SMS messages.");
					errorDialog.show();
					return;
				}

                String[] array_spinner = Config.SMS_PHONE_TYPES;
                if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
                    array_spinner = Config.SMS_IRIDIUM_PHONE_TYPES;
                } else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) {
                    array_spinner = Config.SMS_SATFI_TYPES;
                }

				// Each known type has its own length and prefix check. For example, Iridium
				// "881234567890" is 12 characters and starts with "881", so it passes. Isatphone
				// Pro, Thuraya and Pivotel use contains, so their digits may appear anywhere.
				// Types not named below are accepted without a check.
				boolean isValidPhone = true;
				String phoneType = null;

				String phone = text_phone.getText().toString();

				if (array_spinner[sms_spinner.getSelectedItemPosition()]
						.equals("Iridium")) {
					if ((phone.length() != 12) || (!phone.startsWith("881"))) {
						isValidPhone = false;
						phoneType = "Iridium";
					}
				} else if (array_spinner[sms_spinner.getSelectedItemPosition()]
						.equals("Globalstar")) {
					if (phone.length() != 10) {
						isValidPhone = false;
						phoneType = "Globalstar";
					}
				} else if (array_spinner[sms_spinner.getSelectedItemPosition()]
						.equals("Isatphone Pro")) {
					if ((phone.length() != 12) || !phone.contains("870")) {
						isValidPhone = false;
						phoneType = "Isatphone Pro";
					}
				} else if (array_spinner[sms_spinner.getSelectedItemPosition()]
						.equals("Thuraya")) {
					if ((phone.length() != 13) || !phone.contains("882")) {
						isValidPhone = false;
						phoneType = "Thuraya";
					}
				} else if (array_spinner[sms_spinner.getSelectedItemPosition()]
						.equals("Pivotel")) {
					if ((phone.length() != 11) || !phone.contains("614")) {
						isValidPhone = false;
						phoneType = "Pivotel";
					}
				} 

				// A number that fails the check still gets saved when SMS is off, because the
				// check only matters for an active subscription.
				if (!isValidPhone && text_enabled.isChecked()) {
					Toast.makeText(
							TextConfigActivity.this,
							"You have entered an invalid " + phoneType
									+ " phone number", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// Reached only after validation, so an invalid entry with SMS on leaves the stored
				// number and toggle unchanged.
				userAccount.setTextForMailEnabled(text_enabled.isChecked());
				userAccount.setTextForMailNumber(text_phone.getText()
						.toString());
				userAccount.save();

				String data;
				// Reads back the flag saved just above, so the message always matches what was
				// stored.
				if (userAccount.isTextForMailEnabled()) {
					// Example: username "joe", Iridium, number 881234567890 gives "sms
					// joe:IR%881234567890\r\n". A type that matches none of the branches leaves
					// the message as "sms joe" with no number and no line ending.
					data = "sms " + userAccount.getUsername();
					if (array_spinner[sms_spinner.getSelectedItemPosition()]
							.equals("Iridium"))
					{
						data += ":IR%";
						data += userAccount.getTextForMailNumber();
						data += "\r\n";
					}
					else if (array_spinner[sms_spinner.getSelectedItemPosition()]
							.equals("Globalstar"))
					{
						data += ":GB%";
						data += userAccount.getTextForMailNumber();
						data += "\r\n";
					}
					else if (array_spinner[sms_spinner.getSelectedItemPosition()]
							.equals("Isatphone Pro"))
					{
						data += ":IS%";
						data += userAccount.getTextForMailNumber();
						data += "\r\n";
					}
					else if (array_spinner[sms_spinner.getSelectedItemPosition()]
							.equals("Thuraya"))
					{
						data += ":TH%";
						data += userAccount.getTextForMailNumber();
						data += "\r\n";
					}
					else if (array_spinner[sms_spinner.getSelectedItemPosition()]
							.equals("Pivotel"))
					{
						data += ":PV%";
						data += userAccount.getTextForMailNumber();
						data += "\r\n";
					} 
				} else {
					// The off message carries no username or number.
					data = "sms " + "off";
					data += "\r\n";
				}
				
				// Sent before finish, so the router hears about the change even though the screen
				// closes right away.
				Util.sendControlMessage("SMS", data);

				finish();
			}
		});
	}
}
