/*
 * Holds the state shared by classes that dial a router over IP. That state is the router settings,
 * a non-blocking socket channel and selector that subclasses open, and the status flags they
 * drive. The constructor stores the NetworkManager and router and then calls init, so the settings
 * are read before any subclass constructor body runs. Connect, status and hangup are empty
 * defaults here, with isConnected returning false, for subclasses to override.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Enumeration;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class IpDialBase {
	
	protected SocketChannel socketChannel = null;
	protected Selector selector = null;
	/**
	 * Encodes outgoing text as ISO-8859-1, one byte per character; IpDialHayes writes its chat
	 * commands through it.
	 */
	protected CharsetEncoder enc = Charset.forName("ISO-8859-1").newEncoder();
	
	protected enum CarrierStatus { DIALUP_CARRIER_UP, DIALUP_CARRIER_DOWN };
	protected CarrierStatus carrier;

	protected String ipdialchat = null;
	protected String ipdischat = null;
	protected String ipdialno = null;
	protected String dialno = null;
	protected int ipdialport;
	protected int connect_timeout;
	protected int logon_timeout;
	protected int deviceState = 0;
	protected boolean dialNumberOverridden;
	protected boolean isDisconnecting;
	protected boolean shutdownConnection;
	protected boolean getConnectionStatus;
	protected boolean showDiagnostics;

	protected enum DialChatDirection { IPDIAL_NONE, IPDIAL_DIAL, IPDIAL_HANGUP };

	protected XGateRouter router = null;
	protected NetworkManager commander;

	protected static final int FIREWALL_NA = 0;
	protected static final int FIREWALL_DEFAULT = 1;
	protected static final int FIREWALL_BLOCKALL = 2;
	protected static final int FIREWALL_ALLOWALL = 3;

	public IpDialBase(NetworkManager nm, XGateRouter router) {
		commander = nm;
		this.router = router;
		init();
	}

	protected void init() {

		ipdialchat = router.getIpdialchat();
		ipdischat = router.getIpdischat();
		ipdialno = router.getIpdialno();
		ipdialport = router.getIpdialport();

		// The router timeout is in seconds, and multiplying by 1000 gives the milliseconds that
		// select and Socket.connect expect; 30 becomes 30000.
		connect_timeout = router.getIpconto() * 1000;
		logon_timeout = 5000;
		
		Log.d("@@@", String.format("connect_timeout is %d, logon_timeout is %d", connect_timeout, logon_timeout) );
		
		UserAccount ua = new UserAccount();
		showDiagnostics = ua.isShowDiagnosticMessages();

		if( showDiagnostics )
			commander.appendLog( String.format("ipconto is %d", connect_timeout ) );
	}

	/**
	 * Tells the NetworkManager the connection is up; IpDialHayes calls this when a dial chat
	 * finishes or the device reports a session in progress.
	 */
	protected void spawnProcess()
	{
		commander.didConnect();
	}

	/**
	 * Only wakes a thread blocked in select on the current selector and closes nothing, so the
	 * woken code must check the cancel flag itself.
	 */
	public void cancel() {
		try{
			if( selector != null ) {
				selector.wakeup();
			}
		} catch(Exception e ) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the host address of the first non-loopback address found, in interface enumeration
	 * order, or null when none exists or enumeration fails.
	 */
	protected String getIPAddress() {
		
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if ( !inetAddress.isLoopbackAddress() ) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("@@@", ex.toString());
		}
		return null;
	}


	public void HangUp() throws IOException { }
	public void doDisconnect() { }
	public void logon() throws IOException, SAXException, ParserConfigurationException { }
	public void getStatus() throws IOException, SAXException, ParserConfigurationException { }
	public boolean isConnected() { return false; }

}
