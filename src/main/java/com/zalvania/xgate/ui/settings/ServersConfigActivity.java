/*
 * Selects the configuration host and port from the lists in Config. Each spinner pick is saved to
 * a UserAccount at once and sets XGateApplication.firewallIsSet to false. onCreate builds both
 * adapters, and onResume then restores the stored host index and port. onResume needs the
 * userAccount and the adapters that onCreate sets.
 */
package com.zalvania.xgate.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.ConfigServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

public class ServersConfigActivity extends XGateActivity {

	UserAccount userAccount = null;
	
	private ArrayAdapter<String> serversSpinnerAdapter = null;
	private ArrayAdapter<String> portsSpinnerAdapter = null;

	/**
	 * Holds server names in the same order as Config.CONFIG_HOSTS, so a spinner position is also
	 * an index into that list.
	 */
	private ArrayList<String> hosts = new ArrayList<String>();
	
    @Override
    protected void onResume() {
        super.onResume();
        
		final Spinner spinner = (Spinner) this.findViewById(R.id.servers_spinner);
		ArrayList<String> ips = new ArrayList<String>();
		
		for (ConfigServer cs: Config.CONFIG_HOSTS) {

			Log.d("@@@", "IPS ADD -->" + cs.getServer_ip());
			ips.add(cs.getServer_ip());
		
		}
		 
		Log.d("@@@", "FIND SERVER -->" + userAccount.getServerName());
		
		// The host spinner is restored by the stored index rather than by name, so it depends on
		// CONFIG_HOSTS keeping the order it had when the index was saved.
		spinner.setSelection(userAccount.getServerIndex());
		serversSpinnerAdapter.notifyDataSetChanged();
		
		final Spinner spinner_port = (Spinner) this.findViewById(R.id.ports_spinner);
		
		// Ports are held as strings, so the stored int is turned into text before the lookup; port
		// 443 is looked up as "443". indexOf gives -1 when the stored port is not in the list.
		int pos = Config.CONFIG_PORTS.indexOf(userAccount.getPort() + "");
		
		spinner_port.setSelection(pos);
		portsSpinnerAdapter.notifyDataSetChanged();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.servers_config);
		
		userAccount = new UserAccount();
		
		final Spinner spinner = (Spinner) this.findViewById(R.id.servers_spinner);

		hosts = new ArrayList<String>();
		
		for (ConfigServer cs: Config.CONFIG_HOSTS) {
			hosts.add(cs.getServer_name());
		}
		
		serversSpinnerAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, hosts);
		
		serversSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(serversSpinnerAdapter); 
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				
					// The server's IP is stored as the server name, and the position as the index.
					// Both come from the same CONFIG_HOSTS entry, so they stay in step.
					userAccount.setServerName(Config.CONFIG_HOSTS.get(pos).getServer_ip());
					Log.d("@@@", "SET SERVER -->" + Config.CONFIG_HOSTS.get(pos).getServer_ip());
					userAccount.setServerIndex(pos);
					// Each pick is saved at once; the screen has no save button.
					userAccount.save();
					
					 //Firewall needs to be set again
					XGateApplication.firewallIsSet = false;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		
		final Spinner spinner_port = (Spinner) this.findViewById(R.id.ports_spinner);
		
		portsSpinnerAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, Config.CONFIG_PORTS);
		
		portsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner_port.setAdapter(portsSpinnerAdapter);
		
		spinner_port.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				
					// Config.CONFIG_PORTS holds strings, so the picked entry is parsed back to an
					// int before it is stored.
					userAccount.setPort(Integer.parseInt(Config.CONFIG_PORTS.get(pos)));
					userAccount.save();
					
					 //Firewall needs to be set again
					XGateApplication.firewallIsSet = false;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
	}

}
