/*
 * Runs network work for a screen with four modes (control, mail, weather and web) on an AsyncTask
 * and shows its progress and result. onResume rebuilds the view references and listeners, keeps or
 * replaces the NetworkManager, and starts a thread that polls modem status over SOAP when the
 * router protocol is "maxwell". A button press creates a ConnectionTask, which registers itself
 * with the NetworkManager and runs one operation chosen by mode and by the shared state field. The
 * task's callback methods update state, errorConnect and login, and publish log lines. When a run
 * ends or is cancelled, handleCompleted either resets the controls and redraws the status button,
 * or schedules another run after a delay when persistent retry applies.
 */
package com.zalvania.xgate.ui.common;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.network.NetworkManager;
import com.zalvania.xgate.network.NetworkManagerCallbacks;
import com.zalvania.xgate.network.SocketCommander.ConnectionStatus;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellException;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import com.zalvania.xgate.network.maxwell.sdk.MaxwellStatus;
import com.zalvania.xgate.ui.mail.BigMailOutgoing;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.File;

public class ConnectionActivity extends XGateActivity {

	private static final String TAG = "ConnectionActivity";

	/**
	 * Mode values come from the "MODE" intent extra, and CONTROL_MODE is the default; mode keeps
	 * the value 0 until onCreate reads the extra.
	 */
	public static final int CONTROL_MODE = 1;
	public static final int MAIL_MODE = 2;
	public static final int WEB_MODE = 3;
	public static final int WEATHER_MODE = 4;

	/**
	 * Last known connection status, written by the task callbacks; in control and web mode it
	 * picks which network action the next task runs.
	 */
	private static final int CONNECT_STATE = 1;
	private static final int DISCONNECT_STATE = 2;
	private static final int NONE_STATE = 0;
	/**
	 * Pause in milliseconds between successful modem status polls, so 1.5 seconds.
	 */
	private static final int STATUS_BAR_REFRESH_RATE = 1500;
	
	private TextView log_text = null;
	private int mode = NONE_STATE;
	/**
	 * Set by errorConnectToNetwork and cleared by the other connection callbacks. resetButton
	 * shows the failure view when it is set, and in control mode it decides whether a retry is
	 * due.
	 */
	private boolean errorConnect = false;
	private int state = NONE_STATE; // connect/disconnect
	/**
	 * Set just before the external browser is launched and kept in the saved instance state. While
	 * it is set, the next web task ends the XWeb session instead of starting one and shows a
	 * progress dialog in place of the cancel button.
	 */
	private boolean goneToXWeb = false;
	/**
	 * Set by the cancel button; it stops the web mode auto-start and the browser launch until a
	 * manual start clears it.
	 */
	private boolean didCancel = false;

	/**
	 * The current run; each start or retry replaces it, and the polling thread and the status bar
	 * read its isActive flag.
	 */
	private ConnectionTask task = null;
	private NetworkManager networkManager = null;

	private ProgressBar progressbar = null;
	private Button connect_cancel_button = null;
	private TextView status_button = null;
	private ProgressBar mailprogress = null;
	private RelativeLayout status_container = null;
	private Button send_receive_button = null;


	private int correctOrientation = 0;

	/**
	 * Retry settings read in onCreate; the two counts are stored as strings, so a non-numeric
	 * value makes Integer.parseInt throw.
	 */
	private boolean persist_connection;
	private int max_connection_attemp;
	private int wait_seconds_connection_attemp;

	/**
	 * Embedded progress dialog that will only be shown when returning from
	 * XWeb.
	 */
	protected ProgressDialog progressDialog = null;

	/**
	 * Reset to true on each resume and changed through the task's setLogin callback; web mode
	 * reads it to decide whether to open the browser.
	 */
	private boolean login = true;
	private RelativeLayout mail_container;
	private RelativeLayout maxwell_status_container;

	/**
	 * Volatile because the UI thread writes these and the polling thread reads them in its loop
	 * test.
	 */
	private volatile boolean bGetMaxwellStatus = false;
	private volatile Thread maxwellStatusThread = null;
	/**
	 * Written by the polling thread and read later by runnables on the UI thread, so each runnable
	 * copies whatever value is current when it runs.
	 */
	private MaxwellStatus maxwellStatus;
	private ImageView maxwell_signal_strength;
	private ImageView maxwell_registration_status;
	private TextView maxwell_registration_status_text;

	/**
	 * Cached modem values that updateMaxwellStatusBar draws from; only UI thread runnables write
	 * them.
	 */
	private int signalStrength = 0;
	private String registration = "";
	private int internetConnectionStatus = 0;
	private String callStatus = "idle";
	private String callType = "None";
	boolean wifiStatus = false;

	private TextView progress_name;

	/**
	 * Set to 1 on each manual start, raised before each retry, and set to the limit by cancel so
	 * that no retry follows.
	 */
	private int connection_attempt_count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.connection);
		super.onCreate(savedInstanceState);
		Log.d("@@@","START CONNECTION LOCK ORIENTATION -->"+correctOrientation);

		Intent intent = getIntent();
		// Missing extra falls back to control mode.
		mode = intent.getIntExtra("MODE", CONTROL_MODE);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		persist_connection = sharedPref.getBoolean("persist_connection", false);
		// Defaults give up to 20 attempts, 60 seconds apart.
		max_connection_attemp = Integer.parseInt(sharedPref.getString("max_connection_attemp", "20"));
		wait_seconds_connection_attemp = Integer.parseInt(sharedPref.getString("wait_seconds_connection_attemp", "60"));
	}



	/**
	 * Compares the default display's width and height: equal gives square, narrower gives
	 * portrait, otherwise landscape; for example 720 by 1280 gives portrait.
	 */
	public int getScreenOrientation()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		int displaywidth = display.getWidth();
		int displayheight = display.getHeight();

		int orientation;
		if ( (displaywidth == displayheight) ) 
			orientation = Configuration.ORIENTATION_SQUARE; //if height and width of screen are equal
		else if(displaywidth < displayheight)
			orientation = Configuration.ORIENTATION_PORTRAIT;
		else 
			orientation = Configuration.ORIENTATION_LANDSCAPE;

		return orientation;
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	/**
	 * Every resume rebuilds the view references and listeners and resets state and login, so a run
	 * after returning starts from a status check or an XWeb start.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("@@@","RESUMING ZZINSTANCE  goneToXWeb-->"+goneToXWeb);
		Log.d("@@@","RESUME CONNECTION LOCK ORIENTATION -->"+getScreenOrientation());

		progress_name = (TextView) findViewById(R.id.progress_name);
		
		// With NONE_STATE the next control task runs checkStatus, and the next web task starts or
		// ends XWeb depending on goneToXWeb.
		state = NONE_STATE;
		setLogin(true);
		log_text = (TextView) findViewById(R.id.log_text);
		log_text.setMovementMethod(new ScrollingMovementMethod());

		mailprogress = (ProgressBar) findViewById(R.id.progress);
		mailprogress.setMax(100);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		Log.d("@@@","progressbar="+progressbar);
		progressbar.setVisibility(View.GONE);
		status_button = (TextView) findViewById(R.id.status_button);
		send_receive_button = (Button) findViewById(R.id.send_receive_button);
		connect_cancel_button = (Button) findViewById(R.id.connect_cancel_button);
		// Stays hidden and disabled until doInBackground shows it for a running task.
		connect_cancel_button.setEnabled(false);
		connect_cancel_button.setOnClickListener(new View.OnClickListener() {
			
			// Cancelling with interrupt makes AsyncTask call onCancelled rather than
			// onPostExecute, so handleCompleted runs with canceled true. Raising the attempt count
			// to the limit also blocks a retry.
			private void do_disconnect() {
				didCancel = true;
				task.cancel(true);
				task.isActive = false;
				connection_attempt_count = max_connection_attemp;
			}

			@Override
			public void onClick(View v) {
				// Outside mail mode a tap cancels at once. In mail mode, during a fetch or a post,
				// a popup offers recovery actions first.
				if (mode != MAIL_MODE) {
					do_disconnect();
				}
				else {
					if (networkManager == null) {
						do_disconnect();
					}
					else if (networkManager.getConnectionStatus() == ConnectionStatus.fetchingFromServer) {
						PopupMenu popup = new PopupMenu(ConnectionActivity.this, v);
				        MenuInflater inflater = popup.getMenuInflater();
				        inflater.inflate(R.menu.xfer_recv_cancel_popup, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Each item except continueNow runs its action, if it has one, and
								// then cancels; continueNow closes the menu and leaves the
								// transfer running.
								switch (item.getItemId()) {
								case R.id.resetOutboundQueue:
									networkManager.resetOutboundQueue();
									break;
								case R.id.resetServer:
									networkManager.resetServer();
									break;
								case R.id.undoBigMail:
									networkManager.undoBigMailTransfer();
									break;
								case R.id.continueNow:
									return true;
								default:
								}
								do_disconnect();
								return true;
							}
						});
						popup.show();
					}
					else if (networkManager.getConnectionStatus() == ConnectionStatus.postingToServer) {
						PopupMenu popup = new PopupMenu(ConnectionActivity.this, v);
				        MenuInflater inflater = popup.getMenuInflater();
				        inflater.inflate(R.menu.xfer_send_cancel_popup, popup.getMenu());
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
								case R.id.resetOutboundQueue:
									networkManager.resetOutboundQueue();
									break;
								case R.id.resetServer:
									networkManager.resetServer();
									break;
								case R.id.undoBigMail:
									networkManager.undoBigMailTransfer();
									break;
								case R.id.continueNow:
									return true;
								default:
								}
								do_disconnect();
								return true;
							}
						});
						popup.show();
					}
					else
						do_disconnect();
				}
			}
		});
		connect_cancel_button.setVisibility(View.GONE);

		status_container = (RelativeLayout) findViewById(R.id.status_container);
		mail_container = (RelativeLayout) findViewById(R.id.mail_container);
		RelativeLayout progress_container = (RelativeLayout) findViewById(R.id.progress_container);

		// In web mode the manager is kept across resumes, so an XWeb session survives a trip out
		// to the browser and back. Every other mode builds a fresh manager on each resume, unless
		// a task is still running with the one it has.
		if(mode == WEB_MODE)
		{
			if(networkManager == null)
				networkManager = new NetworkManager(true);
		}
		else if(task == null || task.getStatus() != AsyncTask.Status.RUNNING)
			networkManager = new NetworkManager(false);

		maxwell_status_container = (RelativeLayout) findViewById(R.id.maxwell_status_container);
		maxwell_status_container.setVisibility(View.GONE);
		maxwell_signal_strength = (ImageView) findViewById(R.id.maxwell_signal_strength);
		maxwell_registration_status = (ImageView) findViewById(R.id.maxwell_registration_status);
		maxwell_registration_status_text = (TextView) findViewById(R.id.maxwell_registration_status_text);

		// The modem SOAP endpoint is built from the router's dial number used as a host.
		if(networkManager.getRouter().getIpproto().equals("maxwell")) {
			maxwell_status_container.setVisibility(View.VISIBLE);
			bGetMaxwellStatus = true;
			final XGateRouter router = networkManager.getRouter();
			String ip_address = router.getIpdialno();
			String server_url = "http://" + ip_address + "/sdk/sdk.php";
			final MaxwellSoapClient maxwellSoapClient = new MaxwellSoapClient(server_url);
			// Already on the UI thread here, so this runs at once and shows "Querying status"
			// until the first reply arrives.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					callStatus = "querying status";
					updateMaxwellStatusBar();
					
				}
			});
			// Poll the modem status until the activity is paused
			maxwellStatusThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop runs until onPause clears the flag. Each onResume starts a new
					// polling thread, which ends the one before it.
					while(bGetMaxwellStatus && Thread.currentThread() == maxwellStatusThread)
					{
						try {
							Log.d(TAG ,"------- new status call made -------");
							// Uses the device password when one is set, otherwise the router
							// password.
							maxwellStatus = maxwellSoapClient.getAllStatus(router.getUsername(), router.getDevicePassword() == null ? router.getPassword() : router.getDevicePassword());
							Log.d(TAG, "Registration: " + maxwellStatus.getRegistration());
							Log.d(TAG, "WifiStatus: " + maxwellStatus.isWifiStatus());
							Log.d(TAG, "Signal strength: " + maxwellStatus.getSignalStrength());
							Log.d(TAG, "Call status: " + maxwellStatus.getCallStatus());
							Log.d(TAG, "Call type: " + maxwellStatus.getCallType());
							Log.d(TAG, "Internet connection status: " + maxwellStatus.getInternetConnectionStatus());
							Log.d(TAG, "Active connection task: " + (task == null ? false : task.isActive));
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									signalStrength = maxwellStatus.getSignalStrength();
									wifiStatus = maxwellStatus.isWifiStatus();
									callType = maxwellStatus.getCallType();
									callStatus = maxwellStatus.getCallStatus();
									registration = maxwellStatus.getRegistration();
									internetConnectionStatus = maxwellStatus.getInternetConnectionStatus();
									updateMaxwellStatusBar();
								}
							});
							Thread.sleep(STATUS_BAR_REFRESH_RATE);
						} catch (MaxwellException e) {
							// A failed poll shows a blank status with Wi-Fi off, so with no active
							// task the registration icon turns to not registered.
							maxwellStatus = new MaxwellStatus();
							maxwellStatus.setWifiStatus(false);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									signalStrength = maxwellStatus.getSignalStrength();
									wifiStatus = maxwellStatus.isWifiStatus();
									callType = maxwellStatus.getCallType();
									callStatus = maxwellStatus.getCallStatus();
									registration = maxwellStatus.getRegistration();
									internetConnectionStatus = maxwellStatus.getInternetConnectionStatus();
									updateMaxwellStatusBar();
								}
							});
							Log.e(TAG, e.getMessage() + "");
							e.printStackTrace();
						} catch (InterruptedException e) {
							Log.e(TAG, e.getMessage() + "");
							e.printStackTrace();
						}
					}
				}
			});
			maxwellStatusThread.start();
		}

		// In mail mode the state value does not matter, because a task built with mailMode true
		// takes the mail branch.
		if (mode == MAIL_MODE) {
			setTitle("Mail Server Connection");
			status_container.setVisibility(View.GONE);
			mail_container.setVisibility(View.VISIBLE);
			progress_name.setContentDescription("Progress displayed below after Send/Receive Email button pressed");
			state = CONNECT_STATE;
			send_receive_button.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					String path = Config.BIGMAIL_OUT_DIR;

					File f = new File(path);
					// Outgoing big-mail files in the directory first send the user to
					// BigMailOutgoing, and the run starts from onActivityResult instead.
					String[] children = f.list();

					if(children.length==0)
					{
						task = new ConnectionTask(true);
						task.execute();
						task.isActive = true;
						connection_attempt_count = 1;
					}
					else
					{
						Intent intent = new Intent(ConnectionActivity.this,BigMailOutgoing.class);
						startActivityForResult(intent, 1);
					}
				}
			});
		} 
		else if(mode == WEATHER_MODE)
		{
			setTitle("Weather Server Connection");
			send_receive_button.setText("Fetch Weather");
			progress_name.setContentDescription("Progress displayed below after Fetch Weather button pressed");
			status_container.setVisibility(View.GONE);
			mail_container.setVisibility(View.VISIBLE);
			state = CONNECT_STATE;
			send_receive_button.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
					boolean weatherFlag = sharedPref.getBoolean("weather_success", false);

					// A stored weather_success flag means the weather is already fetched, so no
					// task runs.
					if(weatherFlag)
					{
						log_text.append(Util.log("Weather already downloaded. Please hit the Back button to view it"));
						log_text.append(Util.log("Done"));						
					}
					else
					{
						task = new ConnectionTask(true);
						task.execute();
						task.isActive = true;
						connection_attempt_count = 1;
					}
				}
			});
		}
		else
		{
			if (mode == WEB_MODE) {
				status_container.setVisibility(View.GONE);
				setTitle("XWeb Connection");
				progress_name.setContentDescription("Progress displayed below after button pressed");
			}
			else {
				setTitle("Connection");
				status_container.setVisibility(View.VISIBLE);
				progress_name.setContentDescription("Progress displayed below after button pressed");
			}
			mail_container.setVisibility(View.GONE);
			progress_container.setVisibility(View.GONE);
			// Installs the status button listener; in web mode, with state NONE and no earlier
			// cancel, it also clicks the button to start at once.
			resetButton(true, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("CheckStartActivity", "onActivityResult and resultCode = " + resultCode);

		super.onActivityResult(requestCode, resultCode, intent);

		if(resultCode == 1){
			task = new ConnectionTask(true);
			task.execute();	
			connection_attempt_count = 1;
		}
		else
			Toast.makeText(ConnectionActivity.this, "Send/Receive Canceled", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancelling a running task leads to onCancelled and so to handleCompleted(true).
		if(task!=null && task.getStatus()==AsyncTask.Status.RUNNING)
			task.cancel(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("@@@","PAUSING ZZINSTANCE  goneToXWeb-->"+goneToXWeb);
		// The polling loop sees the cleared flag and ends after its current pass.
		bGetMaxwellStatus = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("goneToXWeb",goneToXWeb);
		savedInstanceState.putBoolean("didCancel",didCancel);
		savedInstanceState.putInt("mode",mode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState ) {
		super.onRestoreInstanceState(savedInstanceState);
		goneToXWeb = savedInstanceState.getBoolean("goneToXWeb");
		didCancel = savedInstanceState.getBoolean("didCancel");
		mode = savedInstanceState.getInt("mode");
		Log.d("@@@","RESTORE INSTANCE  goneToXWeb-->"+goneToXWeb);
	}

	/**
	 * Reinstalls the status button listener, which starts a non-mail task when online, then draws
	 * the button from errorConnect and state. In CONNECT_STATE in web mode it either clears
	 * goneToXWeb after a return from the browser, warns about a failed login, or opens the browser
	 * with the proxy host and port.
	 */
	private void resetButton(boolean isInitialState, final boolean didConnect)
	{
		final ImageView status_icon = (ImageView) findViewById(R.id.status_icon);
		Log.d("@@@","resetButton -->"+state);
		Log.d("@@@","status_button="+status_button);

		status_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.d("@@@","#################### CLICK");
				// When offline, the tap only logs and shows a toast.
				if(Util.isOnline())
				{
					didCancel = false;
					task = new ConnectionTask(false);
					task.execute();
					connection_attempt_count = 1;
				}
				else
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							log_text.append(Util.log("Not connected to the network"));
							Toast.makeText(ConnectionActivity.this, "Not connected to the network", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});

		if(!errorConnect)
		{
			if(state==NONE_STATE)
			{				
				status_button.setText("Press here for connection state");				
				status_icon.setImageResource(R.drawable.questionmark);

				if(mode==WEB_MODE && !didCancel)
				{
					Log.d("@@@","AUTOCLICK BUTTON 1");
					// Auto-start for web mode, so a first visit runs startXweb without a tap.
					status_button.performClick();
				}

			}
			else if(state==DISCONNECT_STATE)
			{
				Log.d("@@@","SHOULD SET DISCONNECT");				
				status_button.setText("Connection is DOWN. Tap to connect.");				
				status_icon.setImageResource(R.drawable.reddot);

				if(mode==WEB_MODE)
				{

				}
				else if (mode==MAIL_MODE)
				{

				}
				else //Control
				{

				}
			}
			else if(state==CONNECT_STATE)
			{
				Log.d("@@@","SHOULD SET CONNECT");

				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						status_button.setText("Connection is UP. Tap to disconnect.");

						status_icon.setImageResource(R.drawable.greendot);

						if(mode==WEB_MODE)
						{
							status_container.setVisibility(View.VISIBLE);

							if(goneToXWeb)
							{
								goneToXWeb=false;
							}
							else {
								Log.d("@@@","IS LOGIN -->"+isLogin());

								if (!isLogin()) {
									Toast.makeText(ConnectionActivity.this, "Sorry, could not login to the server", Toast.LENGTH_SHORT).show();
									Log.d("@@@","AUTOCLICK BUTTON 2");
								}
								else
								{
									if(!didCancel)
									{
										Log.d("@@@","START XWEB");
										UserAccount user = new UserAccount();
										Log.d("@@@","XWEB getWebProxyServer -->"+user.getWebProxyServer());
										Log.d("@@@","XWEB getWebProxyPort -->"+user.getWebProxyPort());

										Intent intent = new Intent();
										intent.setComponent(new ComponentName("org.mozilla.fennec_xweb", "org.mozilla.gecko.ExternalStartActivity"));
										intent.putExtra("homepage", XGateApplication.XWEB_HOMEPAGE);
										intent.putExtra("hostname", user.getWebProxyServer());
										intent.putExtra("port", user.getWebProxyPort());

										// Start page type depends on the app build type, and the
										// intent action joins the homepage and that type.
										String homepageType = XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM ? "ap_init"
														: "xg_init";
										intent.putExtra("homepage_type", homepageType);
										Log.d("@@@","XWEB homepage_type -->"+homepageType);
										intent.setAction(XGateApplication.XWEB_HOMEPAGE+"|"+homepageType);

										// Set before starting the browser so the next web task
										// ends the session and shows the progress dialog.
										ConnectionActivity.this.goneToXWeb = true;
										startActivity(intent);
									}
								}
							}
						}
					}
				});
			}
		}
		else
		{
			if(mode == WEB_MODE)
				status_container.setVisibility(View.VISIBLE);
			log_text.append(Util.log("Sorry, could not connect to network"));
			log_text.append(Util.log("Done"));
			status_icon.setImageResource(R.drawable.nocontrol);
			Toast.makeText(ConnectionActivity.this, "Sorry, could not connect to network", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Signal levels 0 to 5 map to bar images, and any other level shows no signal. The
	 * registration icon reads registered when Wi-Fi is on, registration is "registered" and the
	 * call status is "idle"; otherwise it reads registered only while a task is active. The text
	 * takes the first matching case, for example Wi-Fi on, registered, call type "None", internet
	 * status 0 and status "idle" gives "Idle", while an internet status of 2 gives "Data call".
	 */
	private void updateMaxwellStatusBar() {
		switch(signalStrength)
		{
		case 0:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_no_signal);
			break;
		case 1:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_1_bar);
			break;
		case 2:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_2_bar);
			break;
		case 3:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_3_bar);
			break;
		case 4:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_4_bar);
			break;
		case 5:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_5_bar);
			break;
		default:
			maxwell_signal_strength.setImageResource(R.drawable.maxwell_ssi_no_signal);
		}
		if(!wifiStatus || !registration.equals("registered") || !callStatus.equals("idle")) {
			if(task == null || !task.isActive) { 
				maxwell_registration_status.setImageResource(R.drawable.maxwell_iridium_not_registered);
			}
			else {
				maxwell_registration_status.setImageResource(R.drawable.maxwell_iridium_registered);
			}
		} else {
			maxwell_registration_status.setImageResource(R.drawable.maxwell_iridium_registered);
		}
		if(callStatus.equals("querying status")) {
			maxwell_registration_status_text.setText("Querying status");
		}
		else if(!wifiStatus) {
			maxwell_registration_status_text.setText("No Wifi");
		}
		else if(callType.equals("voice")) {
			maxwell_registration_status_text.setText("Voice call");
		} else if(callType.equals("data")) {
			maxwell_registration_status_text.setText("Data call");
		} else if(internetConnectionStatus > 0) {
			maxwell_registration_status_text.setText("Data call");
		} else if(registration.equals("not-registered-searching")) {
			maxwell_registration_status_text.setText("Registering");
		} else if(!registration.equals("registered")) {
			maxwell_registration_status_text.setText("Registration issue");
		} else if(callStatus.equals("idle")) {
			maxwell_registration_status_text.setText("Idle");
		} else {
			maxwell_registration_status_text.setText("---");
		}
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}	

	@Override
    public void onBackPressed() {
		// Back is ignored while a task runs and is not cancelled.
		if(task == null || task.isCancelled() || !(task.getStatus() == AsyncTask.Status.RUNNING)) {
			super.onBackPressed();
		}
    }
	
	/**
	 * One network run per instance, because an AsyncTask executes only once. mailMode selects the
	 * mail or weather branch, and isActive is set by the callers after execute and cleared in
	 * handleCompleted.
	 */
	class ConnectionTask extends AsyncTask<Void, String, Void> implements NetworkManagerCallbacks{
		private boolean didConnect = false;
		private String error = null;
		private boolean mailMode = false;
		private boolean isActive = false;

		ConnectionTask(boolean mailMode)
		{
			this.mailMode = mailMode;
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			// Registered first so this task receives the NetworkManager callbacks for this run.
			networkManager.setTask(this);
			Log.d("@@@","#################### MODE="+mode+" STATE="+state);

			// Shows the spinner and disables the start buttons. After a return from XWeb a
			// non-cancelable dialog appears instead of the cancel button.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progressbar.setIndeterminate(true);
					progressbar.setVisibility(View.VISIBLE);

					if(!goneToXWeb) {
						connect_cancel_button.setEnabled(true);
						connect_cancel_button.setVisibility(View.VISIBLE);
					}
					else
					{
						if(progressDialog == null) {
							progressDialog = ProgressDialog.show(ConnectionActivity.this, "Checking modem status", "Please Wait...", true, false);
						}
					}
					status_button.setEnabled(false);
					send_receive_button.setEnabled(false);
				}
			});
			// mailMode is true for mail and weather runs and for their retries. Weather mode uses
			// the same flag but fetches weather instead of mail.
			if(mailMode && mode != WEATHER_MODE) {
				networkManager.setConnectionSuccess(false);
				networkManager.sendReceiveMail();
			} else if(mailMode == true && mode == WEATHER_MODE){
				networkManager.setConnectionSuccess(false);
				networkManager.sendReceiveWeather();
			}
			else if(mode==WEB_MODE )
			{
				// Web mode disconnects when connected; otherwise it ends or starts XWeb depending
				// on goneToXWeb.
				if(state == CONNECT_STATE)
					networkManager.disonnectFromNetwork();
				else if(state == DISCONNECT_STATE || state==NONE_STATE){

				if(goneToXWeb)
					networkManager.endXweb();
				else
					networkManager.startXweb();					
				}
			}
			else
			{
				// Control mode checks status when the state is unknown, connects when down and
				// disconnects when up.
				if(state==NONE_STATE)
				{
					networkManager.checkStatus();
				}
				else if(state==DISCONNECT_STATE)
				{
					networkManager.connectToNetwork();	
				}
				else if(state==CONNECT_STATE)
				{
					networkManager.disonnectFromNetwork();
				}
			}
			Log.d("@@@","DONE doInBackground !!!");
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// "MAILPROGRESS:<fraction>" messages come from setMailProgress; the fraction times 100
			// is truncated, so 0.456 becomes 45. Other text goes to the log.
			if(values[0].startsWith("MAILPROGRESS"))
			{
				String[] percentS= values[0].split(":");
				float percent = Float.parseFloat(percentS[1]);
				int progress = (int) (percent * 100);
				Log.d("@@@","PROGRESSBAR -->"+progress);
				mailprogress.setProgress(progress);
			}
			else
			{
				Log.d("@@@","PROGRESS UPDATE--> "+values[0]);
				log_text.append(values[0]);
				final Layout layout = log_text.getLayout();
				if(layout != null){
					// Distance from the bottom of the visible area to the bottom of the last line;
					// a positive value means new text is hidden, so the view scrolls by that
					// amount.
					int scrollDelta = layout.getLineBottom(log_text.getLineCount() - 1)
							- log_text.getScrollY() - log_text.getHeight();
					if(scrollDelta > 0)
						log_text.scrollBy(0, scrollDelta);
				}
			}
		}

		/**
		 * Dismisses the progress dialog shown when returning from XWeb.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Normal completion path, with canceled false.
			handleCompleted(false);
		}
		
		private void handleCompleted(boolean canceled) {
			Log.d("@@@","DONE ASYNC canceled="+canceled);

			// Clears the flag on the task in the field, which is this task unless a newer one
			// replaced it.
			task.isActive = false;
			// Retries happen only when persistence is on, the attempt limit is not yet reached,
			// the last run did not succeed and the task was not cancelled; otherwise the controls
			// are reset and the run ends. Because the cancel button sets the count to the limit, a
			// user cancel also stops any further retry. A control mode run has no transfer, so it
			// succeeded unless it reported a connection error.
			if (!persist_connection ||
				connection_attempt_count >= max_connection_attemp ||
				(mode == CONTROL_MODE ? !errorConnect : networkManager.getConnectionSuccess()) ||
				canceled)
			{
			// Final end of a run: hide the cancel control and re-enable the start buttons.
			progressbar.setVisibility(View.GONE);
			connect_cancel_button.setEnabled(false);
			connect_cancel_button.setVisibility(View.GONE);
			// In web mode the send/receive button becomes "Go to XWeb" and starts a new non-mail
			// task.
			if(mode==WEB_MODE){
					mail_container.setVisibility(View.VISIBLE);
					send_receive_button.setVisibility(View.VISIBLE);
					send_receive_button.setText("Go to XWeb");
					send_receive_button.setEnabled(true);
					send_receive_button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (Util.isOnline()) {
								didCancel = false;
								task = new ConnectionTask(false);
								task.execute();
								task.isActive = true;
								connection_attempt_count = 1;
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										log_text.append(Util.log("Not connected to the network"));
										Toast.makeText(ConnectionActivity.this, "Not connected to the network", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
			}
			status_button.setEnabled(true);
			send_receive_button.setEnabled(true);

			if(canceled)			
			{
				log_text.append(Util.log("Canceled operation"));
				log_text.append(Util.log("Done"));
				Toast.makeText(ConnectionActivity.this, "Canceled operation", Toast.LENGTH_SHORT).show();
			}

			// Every mode except mail redraws the status button from the state the callbacks left.
			if(mode != MAIL_MODE)
			{
				if (mode == WEB_MODE)
				{
					resetButton(false,didConnect);
				}
				else //Control
				{
					resetButton(false,didConnect);
				}
			}				
			}
			else {
				// The count rises before the next run is scheduled. With a limit of 20, runs
				// numbered 1 through 20 happen, and after run 20 the limit test stops the retries.
				connection_attempt_count++;
				log_text.append(Util.log("waiting for "+wait_seconds_connection_attemp+" seconds before making a new connection attempt"));

				// handleCompleted runs on the UI thread, so this Handler posts there, as execute
				// needs; with 60 seconds the delay is 60000 ms.
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
					public void run() { 
						Log.d("@@@","NEW CONNECTION ATTEMPT #"+connection_attempt_count+"/"+max_connection_attemp);
						log_text.append(Util.log("new connection attempt #"+connection_attempt_count+"/"+max_connection_attemp));
						// The retry keeps the same mailMode, so a mail or weather retry repeats
						// the transfer.
						task = new ConnectionTask(mailMode);
						task.execute();
						task.isActive = true;
						connect_cancel_button.setEnabled(true);
						connect_cancel_button.setVisibility(View.VISIBLE);
					} 
				}, 1000L*wait_seconds_connection_attemp);
			}
		}

		@Override
		public void setLogin(boolean value) {
			ConnectionActivity.this.setLogin(value);			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancelled runs end through handleCompleted with canceled true, which logs the cancel
			// and skips any retry.
			handleCompleted(true);
		}

		@Override
		public void appendLog(String value) {
			Log.d("@@@","publishProgress");
			// AsyncTask delivers the text to onProgressUpdate on the UI thread, where it is added
			// to the log view.
			publishProgress(value);
		}

		@Override
		public void setMailProgress(float percent) {
			// Encoded as a string so it can share the log channel; onProgressUpdate splits it back
			// out.
			publishProgress("MAILPROGRESS:"+percent);
		}

		@Override
		public void didConnectToNetwork() {
			this.didConnect=true;
			errorConnect = false;
			// A successful connect marks the state up, so the next control or web task
			// disconnects.
			state=CONNECT_STATE;
		}

		@Override
		public void didFinishSendReceiveMail() {
			Log.d("@@@","didFinishSendReceiveMail");
		}

		@Override
		public void didFinishSendReceiveWeather() {
			Log.d("@@@","didFinishSendReceiveWeather");
		}

		@Override
		public void errorConnectToNetwork(String error) {
			this.didConnect=false;
			// The error text also goes into the log, and errorConnect makes resetButton show the
			// failure view.
			errorConnect = true;
			this.error=error;
			publishProgress(error);			
		}

		@Override
		public void didDisconnectFromNetwork() {
			Log.d("@@@","DID DISCONNECT");
			// Marks the connection down, so the next control task connects.
			state=DISCONNECT_STATE;
			errorConnect = false;
		}

		@Override
		public void didGetStatusFromNetwork(final int status) {
			Log.d("@@@","DID GET STATUS -->"+status);

			// Any status reply counts as success for the retry test. Connected and disconnected
			// map to their states, and any other code returns to NONE_STATE.
			this.didConnect=true;
			errorConnect = false;

			if(status == NetworkManager.CONNECTED_STATUS)
				state=CONNECT_STATE;
			else if(status == NetworkManager.DISCONNECTED_STATUS)
				state=DISCONNECT_STATE;
			else
				state=NONE_STATE;
		}
	}
}
