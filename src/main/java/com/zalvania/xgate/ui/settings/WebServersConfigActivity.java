/*
 * Chooses the web proxy server and port from the lists in Config.WEB_HOSTS and Config.WEB_PORTS.
 * Each spinner shows names or descriptions built in the same order as those lists, so a spinner
 * position indexes straight back into them. A selection stores the IP or port and its index, saves
 * the account, clears XGateApplication.firewallIsSet and calls updateXWebConfig. Server changes
 * are applied 500 ms later through a Handler, while port changes apply at once. onResume restores
 * both spinners from the stored indices.
 */
package com.zalvania.xgate.ui.settings;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.ConfigServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.WebPort;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.ArrayList;

public class WebServersConfigActivity extends XGateActivity {

	UserAccount userAccount = null;
	private ArrayAdapter<String> serversSpinnerAdapter = null;
	private ArrayAdapter<String> portsSpinnerAdapter = null;

	/**
	 * These lists are rebuilt in onCreate in Config order and back the adapters, so their
	 * positions must stay in line with WEB_HOSTS and WEB_PORTS.
	 */
	private ArrayList<String> hosts = new ArrayList<String>();
	private ArrayList<String> ports = new ArrayList<String>();
	
	
	@Override
	protected void onResume()
	{
		super.onResume();

	    Log.d("@@@", "6 HERE");
	    
		Spinner servers_spinner = (Spinner) findViewById(R.id.servers_spinner);
		ArrayList<String> web_host_ips = new ArrayList<String>();
		for (ConfigServer host: Config.WEB_HOSTS)
		{
		    Log.d("@@@", "WEB HOST ADD -->" + host.getServer_ip());
		    
			web_host_ips.add(host.getServer_ip());
		}
		
	    Log.d("@@@", "FIND SERVER -->" + userAccount.getWebProxyServer());
		
		// The stored index must still be in range of WEB_HOSTS; it is not checked against the
		// current list.
		servers_spinner.setSelection(userAccount.getWebProxyIndex());
		serversSpinnerAdapter.notifyDataSetChanged();
		
		Spinner ports_spinner = (Spinner) findViewById(R.id.ports_spinner);
		ports_spinner.setSelection(userAccount.getWebPortIndex());
		portsSpinnerAdapter.notifyDataSetChanged();
		
		 Log.d("@@@", "7 HERE");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_servers_config);
		
		userAccount = new UserAccount();

		
		Log.d("@@@", "1 HERE");
		
		Spinner servers_spinner = (Spinner) findViewById(R.id.servers_spinner);
		hosts = new ArrayList<String>();
		for (ConfigServer host: Config.WEB_HOSTS)
		{
			hosts.add(host.getServer_name());
		}
		serversSpinnerAdapter = new ArrayAdapter<String>(
		        this, android.R.layout.simple_spinner_item, hosts);
		serversSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		servers_spinner.setAdapter(serversSpinnerAdapter);
		
		Log.d("@@@", "2 HERE");
		
		// Created in onCreate on the UI thread, so the delayed runnable also runs on that thread
		// and may touch the account and call updateXWebConfig.
		final Handler handler = new Handler();
		
		servers_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedView,
					final int position, final long id) {
			    
			    // apply the chosen server after a short delay
			    handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
        			    Log.d("@@@", "1 ZZZZZZZZ");
        				// position is final and captured per selection, so each posted runnable
        				// applies the server that was chosen when it was posted. Quick changes
        				// apply one after another in order.
        				userAccount.setWebProxyServer(Config.WEB_HOSTS.get(position).getServer_ip());
        			    Log.d("@@@", "2 ZZZZZZZZ");
        			    Log.d("@@@", "SET SERVER -->" + Config.WEB_HOSTS.get(position).getServer_ip());
        			    
        				userAccount.setWebProxyIndex(position);
        				
        				Log.d("@@@", "3 ZZZZZZZZ");
        				userAccount.save();
                        Log.d("@@@", "4 ZZZZZZZZ");
        				
                        // Cleared before updateXWebConfig runs, which happens for both server and
                        // port changes.
                        XGateApplication.firewallIsSet = false;
                        ((XGateApplication) XGateApplication.CONTEXT).updateXWebConfig(WebServersConfigActivity.this);
                        Log.d("@@@", "5 ZZZZZZZZ");
                    }
                }, 500); 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
		Log.d("@@@", "3 HERE");
		
		
		Spinner ports_spinner = (Spinner) findViewById(R.id.ports_spinner);
		ports = new ArrayList<String>();
		for (WebPort port: Config.WEB_PORTS)
		{
			ports.add(port.getDescription());
		}
		portsSpinnerAdapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, ports);
				portsSpinnerAdapter
		        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ports_spinner.setAdapter(portsSpinnerAdapter);
		
		Log.d("@@@", "4 HERE");
		
		
		ports_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedView,
					int position, long id) {
				// Unlike the server spinner, the port is applied right away with no delay.
				userAccount.setWebProxyPort(Config.WEB_PORTS.get(position).getPort());
				userAccount.setWebPortIndex(position);
				userAccount.save();
				
				XGateApplication.firewallIsSet = false;
				((XGateApplication) XGateApplication.CONTEXT).updateXWebConfig(WebServersConfigActivity.this);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		
		Log.d("@@@", "5 HERE");
	}
	
}
