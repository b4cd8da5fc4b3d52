/*
 * Lists outgoing mail waiting in two folders, Config.OUTGOING_MAIL_QUEUE_DIR followed by
 * Config.BIGMAIL_OUT_DIR, and lets the user purge it. It reuses the big-mail list layout and
 * relabels its two buttons as "Purge All" and "Purge All Bigger than Cutoff". reload keeps a list
 * of absolute paths alongside the rows. Both purge actions delete files from that list, call
 * SocketCommander.DeleteOutboundRestartFile and then reload. Tapping a row opens BigMailDetail in
 * spool mode with the outbox flag set, where the item can be deleted but not downloaded.
 */
package com.zalvania.xgate.ui.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.zalvania.xgate.data.BigMail;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.network.SocketCommander;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class OutboxActivity extends XGateActivity
{
	/**
	 * Absolute paths of every parsed file from both folders, in row order. It is rebuilt on each
	 * reload, and the purge and row click listeners read it when they are clicked.
	 */
	private ArrayList<String> paths = null;
	private BigMailAdapter adapter = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.big_mail_list);

        Button button = (Button) this.findViewById(R.id.bigmail_sync);
        // The layout's sync button is reused for purging everything.
        button.setText("Purge All");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which){
            	        // On Yes, every file from the last reload is deleted, from both folders.
            	        // DeleteOutboundRestartFile is then called before reloading, so the list
            	        // shows what remains.
            	        case DialogInterface.BUTTON_POSITIVE:            	            	           
            	        	// The user has accepted to purge the whole outbox

            	        	for (String p : paths)
            	        	{
            		    		Log.d("@@@", "DELETE FILE -->" + p);
            	        		File f = new File(p);
            	        		f.delete();
            	        	}
            	        	
            	        	SocketCommander.DeleteOutboundRestartFile();
            	        		
            	            // reload the list to reflect the deleted files
            	        	reload();
            	        	
            	            break;

            	        case DialogInterface.BUTTON_NEGATIVE:
            	            //No button clicked
            	            break;
            	        }
            	    }
            	};

            	AlertDialog.Builder builder = new AlertDialog.Builder(OutboxActivity.this);
            	builder.setMessage("Do you want to purge contents of the entire outbox folder?")
            	    .setPositiveButton("Yes", dialogClickListener)
            	    .setNegativeButton("No", dialogClickListener).show();                            	
            }
        });

        button = (Button) this.findViewById(R.id.bigmail_delete);
        button.setText("Purge All Bigger than Cutoff");
        // Created once here; the limit is looked up through it on each confirmed purge.
        UserAccount userAccount = new UserAccount();
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which){
            	        case DialogInterface.BUTTON_POSITIVE:            	            	           
            	        	// The user has accepted to purge... for filesize cutoff

            	        	for (String p : paths)
            	        	{
            	        		// The cutoff is the Config.SIZE_LIMITS entry picked by the
            	        		// outbound limit index, read as kilobytes and multiplied by 1024.
            	        		// An entry of "100" gives 102400, so a 150000-byte file is deleted
            	        		// and a 90000-byte one is kept. A file exactly at the cutoff is
            	        		// kept.
            	        		File f = new File(p);

            	        		// Only delete files bigger than 'cutoff'
            	        		if (f.length() > Integer.parseInt(Config.SIZE_LIMITS[userAccount.getLimitOutbound()]) * 1024)
            	        		{
            	        			Log.d("@@@", "DELETE FILE SIZE -->" + f.length());
            	        			f.delete();
            	        		}
            	        	}

            	        	// Called after the loop whether or not any file was over the cutoff.
            	        	SocketCommander.DeleteOutboundRestartFile();

            	        	// reload the list to reflect the deleted files
            	        	reload();
            	        	
            	            break;

            	        case DialogInterface.BUTTON_NEGATIVE:
            	            //No button clicked
            	            break;
            	        }
            	    }
            	};

            	AlertDialog.Builder builder = new AlertDialog.Builder(OutboxActivity.this);
            	builder.setMessage("Do you want to purge contents greater than cutoff of the entire outbox folder?")
            	    .setPositiveButton("Yes", dialogClickListener)
            	    .setNegativeButton("No", dialogClickListener).show();                            	
            }
        });        
	}
	
	protected void onResume()
	{
		super.onResume();
		reload();
	}

	/**
	 * Rows come from the queue folder first, then from BIGMAIL_OUT_DIR, with each file parsed as a
	 * MIME message. A file that fails is logged and skipped with no path added, so rows and paths
	 * stay aligned. The map counts copies per Message-ID across both folders: the first copy gets
	 * 0 and each later one gets one more. getMessageID returns null when the header is missing,
	 * and HashMap accepts null as a key, so all such messages share one counter.
	 */
	public void reload()
	{
        ListView list = (ListView) findViewById(R.id.bigmail_list);
        
		ArrayList<BigMail> data = new ArrayList<BigMail>();
        paths = new ArrayList<String>();
		
			File dir = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
			File[] files = dir.listFiles();
			
			HashMap <String, Integer>map = new HashMap<String, Integer>();
			for (File f : files)
			{
		        Log.d("@@@", "FILE -->" + f.getAbsolutePath());
		        
		        Properties props = new Properties();
		        Session session = Session.getInstance(props);
		        MimeMessage message;
		        
				try (FileInputStream in = new FileInputStream(f))
				{
					message = new MimeMessage(session, in);
					
					String uid = message.getMessageID();
					// Counts from this folder carry into the next loop, so copies in
					// BIGMAIL_OUT_DIR continue the numbering started here.
					Integer count = map.get(uid);
					if (count == null)
						map.put(uid, new Integer(0));
					else
						map.put(uid, new Integer(count.intValue() + 1));
					
					BigMail bigMail = new BigMail();
					// MimeMessage.getSize gives the content size in bytes, or -1 when unknown; the
					// adapter appends " bytes".
					bigMail.setSize(message.getSize() + "");
					bigMail.setSubject(message.getSubject());
					// Rows from the queue folder show the first recipient (To, then Cc, then Bcc), put
					// in the From field. A message with none of them shows no address.
					Address[] recipients = message.getAllRecipients();
					bigMail.setFrom(recipients == null ? "" : ((InternetAddress) recipients[0]).getAddress());
					// The date is the time of this reload, not a value taken from the message.
					bigMail.setDate(new Date().toString());
					
					data.add(bigMail);
					
					paths.add(f.getAbsolutePath());
				}catch (MessagingException e)
				{
					e.printStackTrace();
				}catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			// The same variables are reused for the second folder, whose rows and paths are
			// appended after the queue folder's.
			dir = new File(Config.BIGMAIL_OUT_DIR);
			files = dir.listFiles();
	
			for (File f : files)
			{
		        Log.d("@@@", "FILE -->" + f.getAbsolutePath());
		        Properties props = new Properties();
		        Session session = Session.getInstance(props);
		        MimeMessage message;
				try (FileInputStream in = new FileInputStream(f))
				{
					message = new MimeMessage(session, in);
	
					String uid = message.getMessageID();
					Integer count = map.get(uid);
					
					Integer newCount = null;
					if (count == null)
						newCount = new Integer(0);
					else
						newCount = new Integer(count.intValue() + 1);
					
					// Stored whether new or not, so with one queued copy and two copies here, the
					// copies here get counts 1 and 2.
					map.put(uid, newCount);
	
					BigMail bigMail = new BigMail();
					bigMail.setSize(message.getSize() + "");
					bigMail.setSubject(message.getSubject());
					// The copy count picks which recipient (To, then Cc, then Bcc) to show. With one
					// copy in the queue folder (count 0), the next copy here gets count 1 and shows
					// the second address. A message with one copy, or more copies than listed
					// recipients, shows its first.
					Address[] recipients = message.getAllRecipients();
					int index = recipients != null && newCount.intValue() < recipients.length ? newCount.intValue() : 0;
					bigMail.setFrom(recipients == null ? "" : ((InternetAddress) recipients[index]).getAddress());
					bigMail.setDate(new Date().toString());
					
					data.add(bigMail);
					
					paths.add(f.getAbsolutePath());
				}catch (MessagingException e)
				{
					e.printStackTrace();
				}catch (IOException e)
				{
					e.printStackTrace();
				}
				
			}
	
		Log.d("@@@", "TOTAL MESSAGES -->" + data.size() + "<--");
		
		// A new adapter on each reload keeps the rows matched to the fresh path list.
		adapter = new BigMailAdapter(OutboxActivity.this, data);
		list.setAdapter(adapter);	
	}
	
    /**
     * Draws rows the same way as the inbound big-mail list, but a tap opens the detail screen as
     * an outbox item.
     */
    public class BigMailAdapter extends BaseAdapter
    {
    	protected List<BigMail> list = null;
    	protected LayoutInflater inflater = null;
    	protected Activity activity;
   	
        public BigMailAdapter(Activity activity, List<BigMail> list)
        {
    		this.activity = activity;
			this.list = list;
    		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount()
        {
            return this.list != null ? this.list.size() : 0;
        }

        public Object getItem(int position)
        {
        	return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
			// The row's sender field holds the recipient chosen in reload; the detail screen shows
			// it under the "To:" label in spool mode.
			final BigMail bigMail = list.get(position);	
			Log.d("@@@", "GOT bigMail -->" + bigMail);

			TextView size_01 = null;
			TextView from_01 = null;
			TextView subject_01 = null;

			LinearLayout cell = (LinearLayout) convertView;

			if (cell == null) {
				cell = (LinearLayout) inflater.inflate(R.layout.big_mail_cell, null);
			}

			subject_01 = (TextView) cell.findViewById(R.id.bm_name);
			size_01 = (TextView) cell.findViewById(R.id.bm_size);
			from_01 = (TextView) cell.findViewById(R.id.bm_from);

			size_01.setText(bigMail.getSize() + " bytes");
			from_01.setText(bigMail.getFrom());				
			subject_01.setText(bigMail.getSubject());

			cell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					Intent intent = new Intent();
					// SPOOL_MODE relabels the address line as "To:". The outbox flag below hides
					// download and makes delete call DeleteOutboundRestartFile without messaging
					// the server.
					intent.putExtra("MODE", BigMailDetail.SPOOL_MODE);
					intent.putExtra("date", bigMail.getDate());
					intent.putExtra("subject", bigMail.getSubject());
					intent.putExtra("from", bigMail.getFrom());
					intent.putExtra("size", bigMail.getSize());
					// The path is read from the activity's list by position at click time. It
					// matches this row because reload replaces rows and paths together.
					intent.putExtra("path", paths.get(position));

					intent.putExtra("id", bigMail.getId());
		            
		            // this is an outbox message, not a bigmail inbound
					intent.putExtra("outbox", true);

					intent.setClass(OutboxActivity.this, BigMailDetail.class);
					OutboxActivity.this.startActivity(intent);
				}
			});
			Log.d("@@@", "cell1 -->" + cell);

			return cell;
		} // end of getView

	}
}
