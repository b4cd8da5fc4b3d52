/*
 * Lists the servers in Config.REMOTE_SERVERS and opens RemoteServerConfigActivity to add or edit
 * one. Both the add button and a row tap pass a RemoteServer under the "remote_server" extra. The
 * add button passes a newly built object, and a row tap passes that row's entry. onResume builds a
 * new adapter each time, so changes made on the config screen show up on return.
 */
package com.zalvania.xgate.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.util.List;

public class RemoteServersListActivity extends XGateActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remote_servers_list);
		
		
		Button add_server_button = (Button)findViewById(R.id.add_server_button);

		add_server_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent accSetting = new Intent();
				// The config screen edits whatever object arrives under "remote_server", so a new
				// RemoteServer gives it an entry with no saved values to fill in.
				accSetting.putExtra("remote_server", new RemoteServer(true));
				accSetting.setClass(RemoteServersListActivity.this, RemoteServerConfigActivity.class);  
				
				RemoteServersListActivity.this.startActivity(accSetting);
				
			}
			
		});
		
	

	}
	
    @Override
    protected void onResume() {
        super.onResume();
   
        final ListView	servers_list = (ListView)findViewById(R.id.servers_list);
        
        // onResume runs after onCreate and again on every return from the config screen, so the
        // list is rebuilt from the current Config.REMOTE_SERVERS each time.
        RemoteServerAdapter adapter = new RemoteServerAdapter(RemoteServersListActivity.this, Config.REMOTE_SERVERS);
        
        servers_list.setAdapter(adapter);
        
    }

    
    /**
     * Shows one row per RemoteServer in the list, with the host as the title and the username
     * below it.
     */
    public class RemoteServerAdapter extends BaseAdapter {

    	protected List<RemoteServer> list = null;
    	protected LayoutInflater inflater = null;
    	
    	public RemoteServerAdapter (Activity activity, List<RemoteServer> list) {
    		
    		// The adapter keeps the caller's list reference, so rows are read from
    		// Config.REMOTE_SERVERS itself.
    		this.list = list;
    		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
    		
    		Log.d("@@@", "REMOTE SERVERS list -->" + this.list.getClass().getName());
    		
    		for (RemoteServer rs : this.list) {
    			Log.d("@@@", "REMOTE server -->" + rs);
    		}
    		
    	}
    	
		@Override
		public int getCount() {
			
			// With a null list the view shows no rows.
			if (list != null) {
				return list.size();
			}
			
			return 0;
		}

		@Override
		public Object getItem(int position) {
			
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final RemoteServer remoteServer = list.get(position);
			
			LinearLayout row;
			
			// A recycled row is reused as it is. The click listener and both texts are reset
			// below, so it always shows the server for the current position.
			if (convertView == null) {
				row = (LinearLayout)inflater.inflate(R.layout.remote_server_cell, null);
			}
			else {
				row = (LinearLayout) convertView;
			}
		
			// The listener captures this position's server and replaces any listener left on a
			// recycled row, so a tap always opens the server that is shown.
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent accSetting = new Intent();
					accSetting.putExtra("remote_server", remoteServer);
					accSetting.setClass(RemoteServersListActivity.this, RemoteServerConfigActivity.class);  
					
					RemoteServersListActivity.this.startActivity(accSetting);
					
				}
				
			});
			
			TextView rsc_name    = (TextView)row.findViewById(R.id.rsc_name);
			TextView rsc_subname = (TextView)row.findViewById(R.id.rsc_subname);

			rsc_name.setText(remoteServer.getHost());
			rsc_subname.setText(remoteServer.getUsername());
			
			return row;
			
		}
    	
    }
}
