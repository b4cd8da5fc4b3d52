/*
 * Lists the mail items held in Config.BIGMAIL_IN_DIR and lets the user ask the server to resend or
 * purge them. On each resume, reload builds two lists: BigMail rows parsed from the first line of
 * each file, and the absolute path of that same file, so index i in one matches index i in the
 * other. The inner adapter draws the rows and, on a tap, opens BigMailDetail with that row's
 * fields and path. The purge button deletes the local files named in the path list, so it needs
 * reload to have run first, which onResume ensures.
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
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class BigMailActivity extends XGateActivity
{
	/**
	 * Absolute paths of the files that parsed, in the same order as the adapter's rows. A new list
	 * replaces it on every reload, and the row and purge listeners read it when they are clicked.
	 */
	private ArrayList<String> paths = null;
	private BigMailAdapter adapter = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.big_mail_list);

        Button button = (Button) this.findViewById(R.id.bigmail_sync);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// Only queues a request for the server. The list is not reloaded here, so nothing
            	// changes on screen until files reappear in the folder.
            	Util.sendControlMessage("sync", "sync");
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    // The OK button only dismisses the dialog.
            	    public void onClick(DialogInterface dialog, int which) {}
            	};

            	AlertDialog.Builder builder = new AlertDialog.Builder(BigMailActivity.this);
            	builder.setMessage("A message has been queued for the server to request the contents of the entire 'big mail' folder. This folder will repopulate in the mail retrieve cycle after that.")
            	    .setPositiveButton("OK", dialogClickListener)
            	   .show();
            }
        });

        
        button = (Button) this.findViewById(R.id.bigmail_delete);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which){
            	        // On Yes, the server purge request is sent first, then every file from the
            	        // last reload is deleted locally and the list is rebuilt from whatever
            	        // files remain.
            	        case DialogInterface.BUTTON_POSITIVE:            	            	           
            	        	Util.sendControlMessage("purge bigmail", "purge bigmail");                            		              		    

            	        	for (String p : paths)
            	        	{
            		    		Log.d("@@@", "DELETE FILE -->" + p);
            	        		File f = new File(p);
            	        		f.delete();
            	        	}
            	        	
            	        	reload();
            	        	
            	            break;

            	        case DialogInterface.BUTTON_NEGATIVE:
            	            //No button clicked
            	            break;
            	        }
            	    }
            	};

            	AlertDialog.Builder builder = new AlertDialog.Builder(BigMailActivity.this);
            	builder.setMessage("Do you want to purge contents of the entire 'big mail' folder on the server?")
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
	 * Rebuilds the list from the folder's current contents. Each file contributes only its first
	 * line, which the BigMail constructor turns into a row. A file that throws while being read or
	 * parsed is logged and skipped without adding a path, so paths and the row list keep the same
	 * length and order. An empty folder gives an empty list.
	 */
	public void reload()
	{
        ListView list = (ListView) findViewById(R.id.bigmail_list);
        
		ArrayList<BigMail> data = new ArrayList<BigMail>();
        paths = new ArrayList<String>();
		
		File dir = new File(Config.BIGMAIL_IN_DIR);
		File[] files = dir.listFiles();
		
		for (File f : files)
		{
			try
			{
				BufferedReader reader = new BufferedReader(new FileReader(f));
				String body = reader.readLine();
				Log.d("@@@", "BIGMAIL IN -->" + body + "<--");
				reader.close();
					
				BigMail bigMail = new BigMail(body);
				Log.d("@@@", "bigMail -->" + bigMail);
				data.add(bigMail);
				
				// Added only after the row, so a failure above leaves both lists unchanged.
				paths.add(f.getAbsolutePath());
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		
		Log.d("@@@", "TOTAL MESSAGES -->" + data.size() + "<--");
		
		// A new adapter replaces the old one each time, so the list always shows rows that match
		// the freshly built path list.
		adapter = new BigMailAdapter(BigMailActivity.this, data);
		list.setAdapter(adapter);	
	}
	
    /**
     * Adapter over the rows from reload; getItem and getItemId both return the position.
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

        /**
         * Reuses convertView when given, otherwise inflates big_mail_cell, then fills in subject,
         * size and sender. The size is shown as-is with " bytes" appended, so a size of 2048 reads
         * "2048 bytes". The click listener is set again each time because a recycled cell would
         * otherwise open the row it showed before.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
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
					intent.putExtra("date", bigMail.getDate());
					intent.putExtra("subject", bigMail.getSubject());
					intent.putExtra("from", bigMail.getFrom());
					intent.putExtra("size", bigMail.getSize());
					// The path is read from the activity's list by position at click time. It
					// matches this row because reload replaces rows and paths together.
					intent.putExtra("path", paths.get(position));

					intent.putExtra("id", bigMail.getId());

					intent.setClass(BigMailActivity.this, BigMailDetail.class);
					BigMailActivity.this.startActivity(intent);
				}
			});
			Log.d("@@@", "cell1 -->" + cell);

			return cell;
		} // end of getView

	}
}
