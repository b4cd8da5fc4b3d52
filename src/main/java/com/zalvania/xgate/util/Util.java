package com.zalvania.xgate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Util {

	/**
	 * One line for an on-screen log: the time, the message and a line break.
	 */
	public static String log(String message) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + message + "\n";
	}

	/**
	 * Drops control characters (CR, LF, tabs and the like) from a device or server reply.
	 */
	public static String removeFormattingCharacters(String value) {
		return value.replaceAll("\\p{Cntrl}", "");
	}

	/**
	 * Queues a command for the mail server: a plain mail from the user to mailbot@APP_DOMAIN,
	 * written like the Facebook post to OUTGOING_MAIL_QUEUE_DIR as <uuid>.eml, so the next
	 * Send/Receive uploads it.
	 */
	public static void sendControlMessage(String subject, String body) {
		try {
			UserAccount userAccount = new UserAccount();
			Properties props = System.getProperties();
			Session session = Session.getInstance(props, null);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(userAccount.getUsername() + "@" + userAccount.getDomain()));
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress("mailbot" + "@" + XGateApplication.APP_DOMAIN));
			msg.setSubject(subject);
			msg.setText(body);

			String out_file = Config.OUTGOING_MAIL_QUEUE_DIR + java.util.UUID.randomUUID().toString() + ".eml";
			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(out_file));
			msg.writeTo(fos);
			fos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("XGate", "control message not queued: " + e.getMessage());
		}
	}

	/**
	 * True while a network is connected.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}
}
