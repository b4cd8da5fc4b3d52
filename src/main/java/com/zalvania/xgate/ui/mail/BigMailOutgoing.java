/*
 * Lets the user pick which large outgoing messages in Config.BIGMAIL_OUT_DIR get sent. Each resume
 * parses every file there as a MIME message and shows its subject and size with a toggle.
 * Switching a toggle on renames the file into Config.OUTGOING_MAIL_QUEUE_DIR under a fresh random
 * name, and switching it off moves it back the same way. Each row's OutgoingMailInfo tracks where
 * its file currently is, so repeated toggling moves the right file. The continue button ends the
 * screen with result code 1.
 */
package com.zalvania.xgate.ui.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class BigMailOutgoing extends XGateActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.bigmail_outgoing);
	}
	
	/**
	 * The list is rebuilt here rather than in onCreate so it reflects the folder each time the
	 * user returns to the screen. Only BIGMAIL_OUT_DIR is read, so a file toggled into the queue
	 * is no longer listed after the next resume.
	 */
	protected void onResume()
	{
		super.onResume();
		
		ListView list = (ListView) findViewById(R.id.bigmail_out_list);
		
		ArrayList<OutgoingMailInfo> array = new ArrayList<OutgoingMailInfo>();
		File outgoing = new File(Config.BIGMAIL_OUT_DIR);
		
		for (File f : outgoing.listFiles())
		{
	        // A session with empty Properties is enough, because the message is only parsed from
	        // the file, not sent.
	        Properties props = new Properties();
	        Session session = Session.getInstance(props);
			MimeMessage message;
			
			// try-with-resources closes the stream whether or not parsing succeeds. A file that
			// fails to parse is logged and left out of the list.
			try (FileInputStream in = new FileInputStream(f))
			{
				message = new MimeMessage(session, in);
				
				OutgoingMailInfo omi = new OutgoingMailInfo();
				omi.setFile(f);
				omi.setSubject(message.getSubject());
				// MimeMessage.getSize gives the content size in bytes, or -1 when it can't be
				// determined, which shows as "-1 bytes".
				omi.setSize(message.getSize() + " bytes");
				array.add(omi);
			}catch (MessagingException e)
			{
				e.printStackTrace();
			}catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
	    BigMailOutAdapter adapter = new BigMailOutAdapter(BigMailOutgoing.this, array);
	    list.setAdapter(adapter);	
	    
	    Button button = (Button) this.findViewById(R.id.bigmail_out_continue);
	    button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	Intent intent = new Intent(); 
            	// Result code 1 is returned with an empty intent, so the caller gets no other
            	// data.
            	setResult(1, intent);  
            	finish(); 
            }
        });		
	}	
	
    /**
     * Adapter over the parsed messages; getItem and getItemId both return the position.
     */
    public class BigMailOutAdapter extends BaseAdapter
    {
    	protected List<OutgoingMailInfo> list = null;
    	protected LayoutInflater inflater = null;
        protected Activity activity; 
        
        public BigMailOutAdapter(Activity activity, List<OutgoingMailInfo> list)
        {
            this.activity = activity; 
    		this.list = list;
    		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            final OutgoingMailInfo omi = this.list.get(position);

            LinearLayout cell = (LinearLayout) convertView;
            
            if (cell == null)
            {
            	cell = (LinearLayout) this.inflater.inflate(R.layout.big_mail_out_cell, null);
            }
            
            TextView subject_01 = (TextView) cell.findViewById(R.id.bmo_subject);
            TextView size_01 = (TextView) cell.findViewById(R.id.bmo_size);
            
            subject_01.setText(omi.getSubject());
            size_01.setText(omi.getSize());
            
           
            
            // Checked moves the file into the outgoing queue. Unchecked moves it back into
            // BIGMAIL_OUT_DIR. A recycled cell shows this row's file location, not the last row's.
            final ToggleButton bmo_skip = (ToggleButton) cell.findViewById(R.id.bmo_skip);
            bmo_skip.setChecked(omi.getFile().getPath().startsWith(Config.OUTGOING_MAIL_QUEUE_DIR));
            bmo_skip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					if (bmo_skip.isChecked())
					{	
						File oldFile = omi.getFile();
						
						// The directory constant is joined directly to the file name, so it must
						// end in a path separator. A new random name keeps the moved file from
						// clashing with files already in the target folder.
						File f = new File(Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID().toString() + ".eml");
						oldFile.renameTo(f);
						
						// Records the new location so the next toggle moves the file from where it
						// now is.
						omi.setFile(f);
					}
					else
					{
						File oldFile = omi.getFile();
						
						File f = new File(Config.BIGMAIL_OUT_DIR + UUID.randomUUID().toString() + ".eml");
						oldFile.renameTo(f);
						
						omi.setFile(f);
					}
				}
            });
            
            return cell;
        }
    		
	}

	/**
	 * Display data for one row plus the file it came from; size is kept as the ready-made display
	 * string.
	 */
	private class OutgoingMailInfo
	{
		private String subject = null;
		private String size = null;
		private File file = null;
		
		public File getFile()
		{
			return file;
		}

		public void setFile(File file)
		{
			this.file = file;
		}

		public String getSubject()
		{
			return subject;
		}
		
		public void setSubject(String subject)
		{
			this.subject = subject;
		}
		
		public String getSize()
		{
			return size;
		}
		
		public void setSize(String size)
		{
			this.size = size;
		}
		
	}
}
