/*
 * Links a Twitter account through the out-of-band PIN flow of OAuth. connect builds an OAuth
 * client in the background and gets the authorization URL, then shows it in a WebView dialog on
 * the UI thread; pressing OK opens a dialog for the PIN. The PIN is traded for an access token in
 * the background, the token and its secret are written to the default shared preferences, and the
 * delegate is told the outcome. oauthClient is the state that links the steps, so the PIN step
 * works only after connect has succeeded.
 */
package com.zalvania.xgate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvania.xgate.XGateApplication;

import java.net.URI;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.TwitterException;

public class TwitterHelper 
{
	protected OAuthSignpostClient oauthClient;
	private TwitterView webView = null;
	/**
	 * Reports itself as a text editor so the soft keyboard can open for the login form shown
	 * inside the dialog.
	 */
	private class TwitterView extends WebView
	{

		public TwitterView(Context context) {
			super(context);
		}

		@Override
	    public boolean onCheckIsTextEditor() {
	        return true;
	    }
	}
	private Context context = null;
	private SocialMediaCallback delegate = null;
	/**
	 * The context must be able to show dialogs, since both steps build an AlertDialog from it.
	 */
	public TwitterHelper(Context context, SocialMediaCallback delegate)
	{
		this.context = context;
		this.delegate = delegate;
	}
	public void connect() 
	{
		new AsyncTask<Void, Void, Void>()
		{
			boolean connected = false;
			private URI url = null;
			@Override
			protected Void doInBackground(Void... params) 
			{
				try {
	                // The "oob" callback makes the service show a PIN to the user instead of
	                // redirecting.
	                oauthClient = new OAuthSignpostClient(Config.getTwitterKey(), Config.getTwitterSecret(), "oob");
	                url = oauthClient.authorizeUrl();
	                this.connected = true;

				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
		    protected void onPostExecute(Void result) 
			{
				// A failure to get the URL ends with a toast and twitterFailed; no dialog is
				// shown.
				if(connected) {
	        		webViewDialog(url.toString(), 0);
				}
				else {
					Toast.makeText(context, "Access to twitter failed.  Please connect to the Internet and  make sure date & time is set to automatic in your Android settings", Toast.LENGTH_SHORT).show();
					delegate.twitterFailed();
				}
			    super.onPostExecute(result);
		    }
			@Override
		    protected void onPreExecute() 
			{
		        super.onPreExecute();
		    }
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Only type 0 leads on to the PIN dialog; the dialog cannot be cancelled, so OK is the only
	 * way to leave it.
	 */
	private void webViewDialog(String url, int type)
	{
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setMinimumWidth(200);
		wrapper.setMinimumHeight(320);
		webView = new TwitterView(context);
		webView.setMinimumWidth(200);
		webView.setMinimumHeight(380);	
		webView.getSettings().setJavaScriptEnabled(true);
		WebViewClient webViewClient = new WebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(url);
		wrapper.addView(webView);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(type == 0) {
					twitterPinCodeDialog();
					dialog.dismiss();
				}
			}
		};
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setCancelable(false);
		alert
				.setView(wrapper)
				.setTitle("Twitter Authentication")
				.setPositiveButton("Ok", listener)
				.show();
	}
	private void twitterPinCodeDialog()
	{
		OnClickListener listener = null;
		AlertDialog.Builder alert = null;
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setGravity(Gravity.CENTER);
		final EditText editPinCode = new EditText(context);
		editPinCode.setGravity(Gravity.CENTER);
		editPinCode.setHint("Pin Code");
		editPinCode.setWidth(300);
		editPinCode.setRawInputType(InputType.TYPE_CLASS_PHONE);
		wrapper.addView(editPinCode);

		listener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// An empty PIN shows a toast and opens a fresh PIN dialog without contacting
				// Twitter.
				if(editPinCode.getText().toString() == null || editPinCode.getText().toString().equals("")) {
					Toast.makeText(context, "Pin code is required", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					twitterPinCodeDialog();
					return;
				}
				final String text = editPinCode.getText().toString();
				new AsyncTask<Void, Void, Void>()
				{
					boolean success = false;
					@Override
					protected Void doInBackground(Void... params) 
					{
						try {
			                oauthClient.setAuthorizationCode(text);
			                // Index 0 is stored as the token and index 1 as its secret, and
			                // twitter_connect is set to true in the same commit.
			                String[] t = oauthClient.getAccessToken();
			        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
			        		SharedPreferences.Editor editor = preferences.edit();
			        		editor.putBoolean("twitter_connect", true);
			        		editor.putString("twitter_oauth_token", t[0]);
			        		editor.putString("twitter_oauth_token_secret", t[1]);
			        		editor.commit();
			                success = true;
						} catch (Exception e) {
							e.printStackTrace();
			                success = false;
						}

						return null;
					}
					@Override
				    protected void onPostExecute(Void result) 
					{
						if(success) {
							delegate.twitterSuccess();
						}
						else {
							Toast.makeText(context, "Could not authenticate with Twitter", Toast.LENGTH_SHORT).show();
							delegate.twitterFailed();
						}
					    super.onPostExecute(result);
				    }
					@Override
				    protected void onPreExecute() 
					{
				        super.onPreExecute();
				    }
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		};
		// Cancelling also calls twitterFailed, so every path ends with exactly one delegate
		// callback.
		OnClickListener cancelListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				delegate.twitterFailed();
			}
		};
		alert =  new AlertDialog.Builder(context);
		alert.setCancelable(false);
		alert.setView(wrapper)
		.setTitle("Twitter Pin Code Entry")
		.setMessage("Please enter displayed twitter code into the field")
		.setPositiveButton("Ok", listener)
		.setNegativeButton("Cancel", cancelListener)
		.show();
	}
}
