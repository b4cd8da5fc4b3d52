/*
 * Runs a subethamail SMTP server inside an Android service and writes each delivered message to a
 * file. onStartCommand starts the server once, and onDestroy stops it. For each recipient the
 * adapter hands the message to OutboxListener, which writes it into the outgoing queue. The file
 * is then moved to the big-mail directory when it is larger than the user's outbound limit.
 */
package com.zalvania.xgate.smtp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.UUID;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Local SMTP server for the mail client on XGateApplication.SMTP_PORT. Each delivery to one
 * recipient is queued as <uuid>.eml in Config.OUTGOING_MAIL_QUEUE_DIR, or in
 * Config.BIGMAIL_OUT_DIR when it is bigger than the outbound limit.
 */
public class SMTPService extends Service {
	private SMTPServer smtpServer = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startServer();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Synchronized with the block in onDestroy; the null check lets repeated start commands reuse
	 * the running server.
	 */
	private synchronized void startServer() {
		if (smtpServer == null) {
			Log.d("@@@", "STARTING SMTP SERVICE on port " + XGateApplication.SMTP_PORT);
			smtpServer = new SMTPServer(new SimpleMessageListenerAdapter(new OutboxListener()));
			// Bound to the loopback address, so only programs on the same device can connect.
			smtpServer.setBindAddress(InetAddress.getLoopbackAddress());
			smtpServer.setPort(XGateApplication.SMTP_PORT);
			smtpServer.start();
		}
	}

	@Override
	public void onDestroy() {
		synchronized (this) {
			if (smtpServer != null) {
				smtpServer.stop();
				// Cleared so a later start command builds a new server.
				smtpServer = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means no binding; the service is only started.
		return null;
	}

	/**
	 * Queues each recipient's copy the way SocialMediaEntryActivity queues a post.
	 */
	private class OutboxListener implements SimpleMessageListener {

		public boolean accept(String from, String recipient) {
			// Every sender and recipient is accepted.
			return true;
		}

		public void deliver(String from, String recipient, InputStream data) throws IOException {
			UserAccount userAccount = new UserAccount();
			String out_file = Config.OUTGOING_MAIL_QUEUE_DIR + UUID.randomUUID().toString() + ".eml";
			// getLimitOutbound gives an index into Config.SIZE_LIMITS, whose entry is parsed as a
			// whole number of kilobytes; an entry of 500 becomes 512,000 bytes below.
			int limitOutbound = Integer.parseInt(Config.SIZE_LIMITS[userAccount.getLimitOutbound()]);
			limitOutbound *= 1024; // convert kb to bytes

			// The whole message is written out before its size is checked, so the test below sees
			// the final length.
			OutputStream fos = new BufferedOutputStream(new FileOutputStream(out_file));
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = data.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
			} finally {
				fos.close();
			}
			File out_file_obj = new File(out_file);
			Log.d("@@@", "SMTP QUEUED for " + recipient + " -->" + out_file + " length=" + out_file_obj.length());
			// Only a file strictly over the limit is moved, and it gets a new name in the big-mail
			// directory; with a limit of 512,000 bytes, a file of exactly 512,000 bytes stays in
			// the outgoing queue.
			if (out_file_obj.length() > limitOutbound) {
				out_file_obj.renameTo(new File(Config.BIGMAIL_OUT_DIR + UUID.randomUUID().toString() + ".eml"));
			}
		}
	}
}
