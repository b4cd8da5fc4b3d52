/*
 * Shows one mail item passed in through Intent extras and offers two actions on it. In the default
 * case it serves inbound items: delete asks the server to delete the item by id, download asks the
 * server to retrieve it, and both remove the local file and close the screen. With the "outbox"
 * extra set it serves queued outgoing mail: the download button is hidden, and delete calls
 * SocketCommander.DeleteOutboundRestartFile instead of messaging the server.
 */
package com.zalvania.xgate.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.network.SocketCommander;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.util.Util;

import java.io.File;

/**
 * Note: BigMail can be set to either spooling mode or regular bigmail mode
 *       SPOOL_MODE = MODE 1
 *       BIGMAIL_MODE = MODE 0
 */
public class BigMailDetail extends XGateActivity
{
	public static final int BIGMAIL_MODE = 0;
	public static final int SPOOL_MODE = 1;

	/**
	 * Read from the "MODE" extra, defaulting to BIGMAIL_MODE. Only SPOOL_MODE changes the screen,
	 * by relabelling the address line as "To:".
	 */
	private int mode;
	private String xid = null;
	File path = null;

    /**
     * Set from the "outbox" extra, false when absent. True marks a queued outgoing message rather
     * than an inbound one.
     */
    boolean outbox = false;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.bigmail_detail);
        Intent intent = this.getIntent();
        xid = intent.getStringExtra("id");
        // Both list screens in this package put a "path" extra; without one, new File(null)
        // throws.
        path = new File(intent.getStringExtra("path"));		
        
        outbox = intent.getBooleanExtra("outbox", false);
                
        mode = intent.getIntExtra("MODE", BIGMAIL_MODE);
        
		TextView from_to = (TextView) this.findViewById(R.id.bmd_from_to);
		TextView date = (TextView) this.findViewById(R.id.bmd_date);
		TextView from = (TextView) this.findViewById(R.id.bmd_from);
		TextView size = (TextView) this.findViewById(R.id.bmd_size);
		TextView subject = (TextView) this.findViewById(R.id.bmd_subject);
		
		if (mode == SPOOL_MODE)
			from_to.setText("To:");
		
		date.setText(intent.getStringExtra("date"));
		from.setText(intent.getStringExtra("from"));
		size.setText(intent.getStringExtra("size"));
		subject.setText(intent.getStringExtra("subject"));
		
        Button button = (Button) this.findViewById(R.id.bmd_delete);
        if (outbox)
        	button.setText("Delete");
        
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// delete from server if its an inbox message
            	if (!outbox)
            		Util.sendControlMessage(xid, "delete");
            	else
            		SocketCommander.DeleteOutboundRestartFile();
            	
            	// delete from local device
        		path.delete();
        		
        		// Finishing returns to the list screen, whose onResume reloads and so drops the
        		// file deleted above.
        		BigMailDetail.this.finish();
            }
        });
        
        
        button = (Button) this.findViewById(R.id.bmd_download);
        if (outbox)
        	button.setVisibility(View.GONE);
        
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
        		Util.sendControlMessage(xid, "retrieve");            		
        		// The local file is removed right after the retrieve request, so the item is no
        		// longer listed once the list screen reloads on resume.
        		path.delete();
        		
        		BigMailDetail.this.finish();
            }
        });
        
	}	
}
