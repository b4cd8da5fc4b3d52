/*
 * Probes a fixed, ordered list of routers over TCP on a background task, logs each outcome, and
 * returns the names that answered to the calling screen. The task reads Config's router list and
 * fills the activity's name list. The back button, the finish handler and the cancel handler each
 * pack that list into the result intent under "routers". A result count of -1 marks a cancel and
 * gives RESULT_CANCELED, and any other count gives RESULT_OK. With diagnostics on, the screen
 * stays open after the scan so the log can be read; with them off, it closes itself.
 */
package com.zalvania.xgate.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

public class AutoDetectRouterActivity extends XGateActivity {
	private TextView log_text = null;
	private ProgressBar progressbar = null;
	private ProgressBar autodetectprogress = null;
	private Button autodetect_cancel_button = null;
	/**
	 * Read once from the stored account in onCreate, and decides whether the screen stays open
	 * after the scan.
	 */
	private boolean showDiagnostics;
	private boolean didCancel = false;
	private XGateRouter selectedRouter = null;
	private XGateRouter routerToDisplay = null;

	private ArrayAdapter<String> routeradapter = null;
	private int mCounter = 0;
	private Context mContext;

	private UserAccount userAccount = null; 
	

/**
 * Created anew on the background thread at the start of each scan, then filled in list order with
 * the names of reachable routers.
 */
private ArrayList<String> detectedRouterNames; // names of the routers found
	
	@Override
	public void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		setContentView(R.layout.auto_detect_router);
		setTitle("Autodetect Router");
		
		mContext = this;
		
		log_text = (TextView) findViewById(R.id.log_text);
		log_text.setMovementMethod(new ScrollingMovementMethod());
		
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		progressbar.setVisibility(View.VISIBLE);
		
		autodetectprogress = (ProgressBar)findViewById(R.id.progress);
		autodetectprogress.setMax(100);
		
		userAccount = new UserAccount();
		showDiagnostics = userAccount.isShowDiagnosticMessages();
		
		// start autodetecting
		new AutoDetectRouter().execute("");
	}
	
	@Override 
	public void onBackPressed()
	{
		Intent i = new Intent();
		
		// collect the routers found
		i.putStringArrayListExtra("routers", detectedRouterNames);
		
		// set the result to 'OK' unless detection was cancelled
		if (mDetectedRouters >= 0) {
			// Since mDetectedRouters starts at 0, leaving before the scan ends still gives
			// RESULT_OK with the names found so far.
			setResult(RESULT_OK, i);
		}
		else {
			setResult(RESULT_CANCELED, i);
		}
		
		finish();
		
	}
	
	/**
	 * Opens a plain TCP connection and returns true only if the connect succeeds within timeout
	 * milliseconds; any IOException counts as unreachable. A null host is swapped for a fixed
	 * fallback address and port.
	 */
	private static boolean isReachableByTcp( String host, int port, int timeout ) {
		
		if(host==null){
			host = "8.8.8.8";
			port=53;
		}
			

		// try-with-resources closes the socket on a failed connect as well.
		try (Socket socket = new Socket()) {
			
			SocketAddress socketAddress = new InetSocketAddress( host, port );
			socket.connect( socketAddress, timeout );
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Set from the task's result: the count of reachable routers, or -1 after a cancel.
	 */
	private int mDetectedRouters = 0;

	/**
	 * Runs the scan in the background. Progress values come as pairs of router index and code:
	 * code 0 marks a router about to be tried, 1 a reachable one, -1 an unreachable one, and 2 the
	 * start of the scan.
	 */
	private class AutoDetectRouter extends AsyncTask<String, Integer, Integer>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			Log.d("@@@", "<-- AUTO DETTECTING ROUTER -->");
			
			log_text.append( Util.log("auto detecting routers") );
			autodetect_cancel_button=(Button)findViewById(R.id.connect_cancel_button);
			autodetect_cancel_button.setEnabled(true);
			autodetect_cancel_button.setOnClickListener
			(
				new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// cancel(true) interrupts the worker; the loop stops after the current probe,
					// and onCancelled then runs instead of onPostExecute.
					cancel(true);
				}
				}
			);

			
		}

		@Override
		protected Integer doInBackground(String... urls) 
		{			
			
			// Code 2 is published once, only to trigger the accessibility hint.
			publishProgress(0,2);
			detectedRouterNames = new ArrayList<String>();
			
			for ( int i = 0; i < Config.ROUTERS_IN_ORDER.size(); i++ )
			{
		
				selectedRouter = Config.ROUTERS_IN_ORDER.get( i );
				
				// Each router tried becomes Config's current router in turn, so after the loop the
				// current one is the last router tried, reachable or not.
				Config.setCurrentRouter( selectedRouter );		
				
					String hostname = selectedRouter.getIpdialno();
					int port = selectedRouter.getIpdialport();														
					
					// Sent before the probe, so the bar shows routers started: with 4 routers,
					// index 2 gives 2 * 100.0 / 4 = 50.
					publishProgress( i,0 );
							
					Log.d( "@@@", "TRYING ROUTER -->" + selectedRouter.getName() );
					
					if ( isReachableByTcp( hostname, port, Config.IP_CONNECTION_TIMEOUT ) ) 
					{
						publishProgress( i, 1 );
						
						Log.d( "@@@",  "ROUTER " + selectedRouter.getName() +  " at ip " + hostname + " IS REACHABLE ON PORT " + port);
						detectedRouterNames.add( selectedRouter.getName() );
						
					}
					else
					{
						publishProgress( i,-1 );
						Log.d( "@@@", "CANNOT REACH ROUTER " + selectedRouter.getName() +  " at ip " + hostname + " ON PORT " + port);
					}
					
					// Checked after each probe, so a cancel does not end the probe in progress but
					// skips the rest of the list.
					if ( isCancelled() )
						break;

			}

			Log.d("@@@", "<-- POTENTIALLY DETECTED " + detectedRouterNames.size() + " ROUTER(S)" );
			
			if ( isCancelled() )
				return -1;
			else
				return detectedRouterNames.size();
 		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			if(values[1]==0){
		
			// The last value reached here is (n-1)/n of the bar; it reaches 100 only in
			// onPostExecute with diagnostics on.
			autodetectprogress.setProgress((int)(values[0] * 100.0/ Config.ROUTERS_IN_ORDER.size()));
			}
			else if(values[1]==-1){
				
					routerToDisplay = Config.ROUTERS_IN_ORDER.get(values[0]);
				
					log_text.append( Util.log( "Did not find " + routerToDisplay.getName() ));	
				
			}
			else if(values[1]==1){
				
				    routerToDisplay = Config.ROUTERS_IN_ORDER.get(values[0]);	
					routerToDisplay.getIpdialno();
					routerToDisplay.getIpdialport();					
					
					log_text.append( Util.log( "We may have found " + routerToDisplay.getName() ));
				
			}
			else if(values[1]==2){
				
				// The hint is shown as a toast only when an accessibility service is on.
				AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
			    boolean isAccessibilityEnabled = am.isEnabled();
			    
			    if(isAccessibilityEnabled){
				CharSequence text = "in-Progress. Double tap Cancel button below to stop."; 
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(mContext, text, duration);
				toast.show();
			    }	
			}
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			// Here result is the count of reachable names and never -1, because a cancelled task
			// goes to onCancelled instead.
			mDetectedRouters = result;

			log_text.append( Util.log( "Done with Autodetect Router,  "+ mDetectedRouters + " potential routers found") );

			
			// With diagnostics on, the screen stays open with the full log, and the result is set
			// only when the user presses back.
			if(showDiagnostics){ 
		
				autodetectprogress.setProgress(100);
				progressbar.setVisibility(View.GONE);
			}
			else{

				// set the intent and the result
				Intent i = new Intent();
				
				// collect the routers found
				i.putStringArrayListExtra("routers", detectedRouterNames);
				
				// set the result to 'OK' unless detection was cancelled
				if ( mDetectedRouters >= 0 )
					setResult(RESULT_OK, i);
				else
					setResult(RESULT_CANCELED, i);
				
				finish();
				
			
			}
		}
		
		@Override
		protected void onCancelled(Integer result) {
			
			// Runs instead of onPostExecute after cancel(true). The result here is -1, or null when
			// doInBackground never ran, so the result is RESULT_CANCELED, carrying the names found
			// before the cancel.
			mDetectedRouters = result == null ? -1 : result;
			
			// set the intent and the result
			Intent i = new Intent();
			
			// collect the routers found
			i.putStringArrayListExtra("routers", detectedRouterNames);
			
			// set the result to 'OK' unless detection was cancelled
			if (mDetectedRouters >= 0) {
				setResult(RESULT_OK, i);
			}
			else {
				setResult(RESULT_CANCELED, i);
			}
			
			finish();
			
		}
	}
	
	

}
