/*
 * Shows the mail home screen, wiring four tappable panels to the inbox, big-mail, outbox and
 * send-and-receive screens, and on every resume shows file counts from mail folders. Tapping the
 * inbox copies the stored user settings into the mail library's static account fields before
 * opening its account list, so those fields are already set when that screen starts.
 */
package com.zalvania.xgate.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.activity.Accounts;
import com.melletix.k9.xgate.UserAccount;
import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;

public class TopLevelMailActivity extends XGateActivity
{

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.mail_toplevel);
		
		RelativeLayout container = (RelativeLayout) findViewById(R.id.inbox_container);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				//move user specific settings to user account
				com.zalvania.xgate.data.UserAccount user = new com.zalvania.xgate.data.UserAccount();
				// The data-package account supplies the stored settings, and the mail library's
				// account of the same simple name receives them, which is why both are written
				// with full names.
				com.melletix.k9.xgate.UserAccount account = new com.melletix.k9.xgate.UserAccount();
				
				account.setDomain( user.getDomain() );
				account.setName( user.getName() );
				account.setPassword( user.getPassword() );
				account.setServerIp( user.getServerIp() );
				account.setServerName( user.getServerName() );
				account.setUsername( user.getUsername() );
				account.setReplyTo( user.getReplyTo() );
				
				// These are static fields, so the settings are shared with every screen of the
				// mail library until the next tap overwrites them.
				UserAccount.DEFAULT_USER_ACCOUNT = account;
				// Starts from the application-wide domain and is replaced only when the stored
				// account has a non-null domain.
				UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;
				
				if ( account.getDomain() != null )
					UserAccount.APP_DOMAIN = account.getDomain();
				
				Intent i = new Intent();
				i.setClass(TopLevelMailActivity.this, Accounts.class);
				startActivity(i);
			}
		});
		
		container = (RelativeLayout) findViewById(R.id.bigmail_container);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent();
				i.setClass(TopLevelMailActivity.this, BigMailActivity.class);
				startActivity(i);
			}
		});
		
		// outbox
		container = (RelativeLayout) findViewById(R.id.outbox_container);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent();
				i.setClass(TopLevelMailActivity.this, OutboxActivity.class);
				startActivity(i);
			}
		});
		
		
		// send and receive
		container = (RelativeLayout) findViewById(R.id.send_receive_container);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent();
				// The MODE extra tells the shared connection screen to run its mail exchange.
				i.putExtra("MODE", ConnectionActivity.MAIL_MODE);
				i.setClass(TopLevelMailActivity.this, ConnectionActivity.class);
				startActivity(i);
			}
		});
		
	}
	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Recounted on every resume, so the counts refresh after returning from the outbox or a
		// send; each count is the number of entries in the folder.
		File dir = new File(Config.BIGMAIL_IN_DIR);
		int len = dir.list().length;
		((TextView) findViewById(R.id.bigmail_num)).setText("("+len+")");	
		
		dir = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
		len = dir.list().length;
		
		// The outbox figure sums both outgoing folders, so 3 queued mails and 2 big mails show
		// "(5)".
		dir = new File(Config.BIGMAIL_OUT_DIR);
		len += dir.list().length;
		
		((TextView) findViewById(R.id.outbox_num)).setText("("+len+")");
	}

}
