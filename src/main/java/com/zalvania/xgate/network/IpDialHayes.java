/*
 * Drives a modem-style device over TCP with a chat script of space-separated commands, sending
 * each with CRLF and advancing only when a reply contains OK. logon opens a non-blocking channel
 * and waits up to connect_timeout for the connect. It then lets doAfterLogon start the heartbeat,
 * the hangup chat or the dial chat, depending on getConnectionStatus and shutdownConnection.
 * getStatus connects the same way but only reports status, which also closes the channel. The
 * methods share the inherited channel, selector and isDisconnecting flag, plus isConnected and
 * connectionState, and report through the NetworkManager.
 */
package com.zalvania.xgate.network;

import android.util.Log;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class IpDialHayes extends IpDialBase {

	/**
	 * Index of the command awaiting its OK; state_count is the number of commands in the current
	 * script.
	 */
	int state_index;
	int state_count;
	/**
	 * Set to 1 while the heartbeat connects, 2 once connected, 0 when the heartbeat fails and 6
	 * when the device replies ERROR before any connection.
	 */
	int connectionState;

	boolean isConnected;

	String connectionName = null;

	/**
	 * Tokens of the script being run, rebuilt at the start of each doChat.
	 */
	ArrayList<String> currentChatSequence = new ArrayList<String>();

	/**
	 * Used only by the heartbeat thread, and cleared to null after a successful probe.
	 */
	Socket heartbeatSocket = null;
	HeartbeatThread heartbeatThread = null;


	public IpDialHayes(NetworkManager nm, XGateRouter router) {	
		super(nm, router);
	}

	/**
	 * This flag is only ever set to true in this class, once a chat finishes or the heartbeat
	 * reaches the server, and cleared once the hangup chat finishes.
	 */
	@Override
	public boolean isConnected() {
		return isConnected;
	}


	/**
	 * Swallows the IOException from HangUp, so callers cannot tell whether the hangup failed.
	 */
	@Override
	public void doDisconnect() {
		try {
			HangUp();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logon() throws IOException {
		String server = router.getIpdialno();
		int port = router.getIpdialport();

		if( showDiagnostics )
			commander.appendLog( String.format("logging into %s, port %d", server, port ) );

		// Clearing this makes doAfterLogon choose a chat instead of the heartbeat.
		getConnectionStatus = false;
		isDisconnecting = false;
		// A fresh selector is opened for every logon, because disconnect closes the old one and
		// nulls the field.
		selector = Selector.open();

		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.register(selector, socketChannel.validOps() );
		// A non-blocking connect returns at once, so completion is detected through the selector
		// below. A timeout leaves the selected set empty, which skips the loop and keeps connected
		// false.
		socketChannel.connect(new InetSocketAddress( server, port ) );

		boolean connected = false;

		long start = (new Date()).getTime();
		try {
			selector.select( connect_timeout );
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		long finish = (new Date()).getTime();
		Log.d("@@@", "TIME TO CONNECT -->"+ (finish-start));

		Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		while(it.hasNext()){
			SelectionKey key = it.next();
			it.remove();

			try {
				if( key.isValid() && key.isConnectable() ){
					// finishConnect throws if the connection was refused, and the catch then
					// cancels the key without logging.
					if( ! ((SocketChannel)key.channel()).finishConnect() ) {
						commander.appendLog( "can't connect to host " + server ); 
						key.cancel();                           
					} else {
						connected = true;
						// deviceState 1 is passed with connectionState in every later setStatus
						// call.
						deviceState = 1;
						commander.appendLog( String.format("connected to %s", server) );
						// A chat runs on this thread, so logon returns only after it ends, while
						// the heartbeat path returns once its thread starts.
						doAfterLogon();
						connected = true;
					}
				}
			} catch(IOException e){
				key.cancel();
			}
		}

		if( !connected ) {
			commander.errorConnect();
		}
	}

	/**
	 * Picks the action for a fresh connection: the heartbeat when checking status, the hangup chat
	 * when shutdownConnection is set, and the dial chat otherwise. The status check wins over
	 * shutdown.
	 */
	protected void doAfterLogon() throws IOException {
		if( getConnectionStatus ) {
			sendHeartbeat();
		} else if( shutdownConnection ) {
			doChat( DialChatDirection.IPDIAL_HANGUP );
		} else {
			doChat( DialChatDirection.IPDIAL_DIAL );
		}
	}


	/**
	 * Connects like logon but with getConnectionStatus set, then reports status through
	 * doPostConnectGetStatus. Exceptions from that last step are logged, not thrown.
	 */
	@Override
	public void getStatus() throws IOException {

		String server = router.getIpdialno();
		int port = router.getIpdialport();

		Log.d("@@@", "getting status for AT device");

		if( showDiagnostics )
			commander.appendLog( String.format("getting status for AT type device at %s", server ) );

		getConnectionStatus = true;
		isDisconnecting = false;

		selector = Selector.open();

		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.register(selector, socketChannel.validOps() );
		socketChannel.connect(new InetSocketAddress( server, port ) );

		try {
			Log.d("@@@", "BEFORE SELECT");


			long start = (new Date()).getTime();
			selector.select( connect_timeout );

			long finish = (new Date()).getTime();
			Log.d("@@@", "TIME TO CONNECT -->"+ (finish-start));
			Log.d("@@@", "2 AFTER SELECT cancelled -->"+commander.isCancelled());
		} catch (IOException e1) {
			Log.d("@@@", "ERROR SELECT");
			e1.printStackTrace();
		}

		// cancel wakes the select early, so a cancel during the wait goes through HangUp before
		// any key is handled.
		if( commander.isCancelled() && !isDisconnecting ){
			HangUp();
			return;
		}

		Iterator<SelectionKey> it = selector.selectedKeys().iterator();
		while(it.hasNext()){
			SelectionKey key = it.next();
			Log.d("@@@", "GOT SELECT KEY -->"+key);
			it.remove();

			try {
				if( key.isValid() && key.isConnectable() ){
					if( ! ((SocketChannel)key.channel()).finishConnect() ) {
						Log.d("@@@", "NO CONNECT");

						if( showDiagnostics )
							commander.appendLog( String.format("can't connect to device at %s",server)); 

						key.cancel();                           
					} else {
						commander.appendLog( String.format("connected to %s", server) );   
					}
				}
			} catch(IOException e){
				e.printStackTrace();
				key.cancel();
			}
		}

		// Runs even when the connect failed or timed out, so the current connectionState is
		// reported either way.
		try {
			doPostConnectGetStatus();
		} catch(Exception e ) {
			e.printStackTrace();

			if( showDiagnostics )
				commander.appendLog( String.format("can't connect to device at %s", server));   
		}	
	}

	/**
	 * Hook run after getStatus connects; here it reports status and closes the channel and
	 * selector.
	 */
	protected void doPostConnectGetStatus() throws IOException {
		sendStatusToCommander();
	}

	/**
	 * The field is never cleared, so only the first call on an instance starts a thread, and later
	 * calls do nothing.
	 */
	protected void sendHeartbeat() throws IOException {
		if( heartbeatThread == null ){
			heartbeatThread = new HeartbeatThread();
			heartbeatThread.start();
		}
	}

	/**
	 * Probes the mail server from the user account on its own thread, reporting 1 before the
	 * attempt and 2 or 0 after. Each sendStatusToCommander also closes the router channel and
	 * selector, so the first report already ends the router connection.
	 */
	protected class HeartbeatThread extends Thread {

		@Override
		public void run() {
			super.run();

			try {
				if( showDiagnostics )
					commander.appendLog( "creating socket to mail server" );   
				UserAccount ua = new UserAccount();
				String server = ua.getServerName();
				int port = ua.getPort();
				if( showDiagnostics )
					commander.appendLog( String.format("socketCommander logging onto server %s", server ));   
				connectionState = 1;
				sendStatusToCommander();

				if( heartbeatSocket == null ){
					heartbeatSocket = new Socket();
				} else {
					Log.d("@@@", "heartbeat socket exists?");
				}

				// A timeout or refusal throws an IOException and lands in the catch, which reports
				// state 0.
				heartbeatSocket.connect(new InetSocketAddress(server, port), connect_timeout);

				boolean connected = heartbeatSocket.isConnected();

				if( !connected  ) {	
					commander.appendLog( "can't connect to the mail server"); 

					connectionState = 0;
					sendStatusToCommander();  

				} else {
					connectionState = 2;
					isConnected = true;
					sendStatusToCommander();
					// The probe only tests reachability, so the socket is closed and cleared at
					// once, which lets a later thread open a new one.
					heartbeatSocket.close();
					heartbeatSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				commander.appendLog( "can't connect to the mail server");
				connectionState = 0;
				// Calls setStatus directly, so unlike sendStatusToCommander this path does not run
				// disconnect.
				commander.setStatus( connectionState, deviceState );
			}
		}

	}

	/**
	 * The hangup chat sets isDisconnecting itself, so when that chat calls back here on a timeout
	 * or cancel, this method only closes the socket.
	 */
	@Override
	public void HangUp() throws IOException {

		// True when a hangup already running comes back here after its chat timed out or failed.
		boolean hangUpRunning = isDisconnecting;
		isDisconnecting = true;

		if( showDiagnostics )
			commander.appendLog(String.format("hanging up now") );

		Log.d("@@@@","socketChannel.isConnected -->"+ socketChannel.isConnected()+"<--");

		// The hangup chat needs an open socket, a completed dial chat and no hangup already
		// running. Otherwise only the socket is closed, or only the hangup is notified.
		if( socketChannel.isConnected() && isConnected && !hangUpRunning ) {
			doChat( DialChatDirection.IPDIAL_HANGUP );
		} else if ( socketChannel.isConnected() ) {
			disconnect();
		} else{
			commander.notificationOfHangUp(); // no socket, just cleanup
		}

		Log.d("@@@", "DONE HANGUP !!!");
	}

	/**
	 * Runs a script in lockstep. It sends the first token, waits until a reply contains OK, sends
	 * the next token, and finishes after the last OK. A timeout, end of stream, cancel or ERROR
	 * reply ends the chat early. Example: the script "ATZ ATD$dialno" with ipdialno "42" becomes
	 * two commands, ATZ and ATD42.
	 */
	public void doChat( DialChatDirection direction ) throws IOException {

		CharsetDecoder dec = Charset.forName("ISO-8859-1").newDecoder();

		String[] charSeq = null;
		String charStr = null;

		if( showDiagnostics )
			commander.appendLog( "starting chat (this may take a while)"  ); 

		if( direction == DialChatDirection.IPDIAL_DIAL ){
			charStr = router.getIpdialchat();
		} else {
			charStr = router.getIpdischat();
			// Set before the chat starts, so a cancel during the hangup chat does not start
			// another HangUp, and the final OK closes the channel instead of connecting.
			isDisconnecting = true;
		}

		if( charStr.contains( "$dialno" )) {
			if( showDiagnostics )
				commander.appendLog( String.format("replaced $dialno with %s", ipdialno ) );   
			// If ipdialno is null, the placeholder stays in the command as written, though the log
			// line above still reports a replacement.
			if( ipdialno != null )
				charStr = charStr.replace( "$dialno", ipdialno );
		}

		if( charStr.contains( "$localip" )) {
			String localIP = getIPAddress();
			if( showDiagnostics )
				commander.appendLog( String.format("replaced $localip with %s", localIP ) );   
			if( localIP != null )
				charStr = charStr.replace( "$localip", localIP );
		}

		Log.d("@@@@","CHAR STR -->"+charStr+"<--");
		// Splitting on single spaces means "A  B" yields three tokens, "A", "" and "B", and the
		// empty one is sent as a bare CRLF.
		charSeq = charStr.split(" ");

		currentChatSequence = new ArrayList<String>();
		for( String s : charSeq )
			currentChatSequence.add( s );

		state_count = currentChatSequence.size();
		state_index = 0;
		String thisCommand = currentChatSequence.get( state_index ) + "\r\n";
		if( showDiagnostics ) 
			commander.appendLog( String.format("sent %s", currentChatSequence.get( state_index ) )); 
		// Registering again on the same selector narrows the key's interest to reads, so select
		// wakes for replies and not for writability.
		socketChannel.register(selector, SelectionKey.OP_READ );
		socketChannel.write( enc.encode( CharBuffer.wrap( thisCommand )));

		String strValue = null;
		String currentResponse = null;
		while( true ) {

			// responses are collected afresh for each command sent
			boolean isPending = false;
			while( true ) {

				// Cancel is checked before and after the blocking select, since cancel() wakes the
				// selector and the woken select may return with no keys.
				if( commander.isCancelled() && !isDisconnecting ){
					HangUp();
					return;
				}

				Log.d("@@@", "BEFORE SELECT");
				selector.select( connect_timeout );
				Log.d("@@@", "3 AFTER SELECT cancelled -->"+commander.isCancelled());

				if( commander.isCancelled() && !isDisconnecting ){
					HangUp();
					return;
				}


				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				// An empty selected set means connect_timeout passed with no reply, which ends the
				// chat through HangUp.
				if( !it.hasNext() ) {
					commander.appendLog( "connection timed out" ); 
					HangUp();
					return;
				}

				SelectionKey key = it.next();
				it.remove();

				try {
					if( key.isValid() && key.isReadable() ){
						// Each read takes at most 2048 bytes, so a longer reply arrives over
						// several reads and is joined below.
						ByteBuffer bb = ByteBuffer.allocateDirect( 2048 );
						int nBytes = socketChannel.read( bb );
						if( nBytes == -1 ) {
							// end of stream, close socket and exit!
							socketChannel.close();
							String err = String.format( "\n1 Failed to read data from the device at step %d?", state_index  );
							commander.appendLog( err );
							Log.d("@@@", "at read timeout!");

							// During a hangup chat the closed channel is left as it is and no
							// further HangUp runs.
							if( !isDisconnecting ) {
								HangUp(); 
							} 

							return;
						} else {
							bb.flip();
							CharBuffer cb = dec.decode( bb );
							strValue = cb.toString();

						}
					} else {
						strValue = null;
					}
				}
				catch(Exception e ){
					// A failed read or decode cancels the key and treats this pass as having no
					// data.
					key.cancel();
					strValue = null;
				}

				if( strValue != null  ) {
					strValue = strValue.replaceAll("\\s+$", ""); // remove trailing white space...
					strValue = Util.removeFormattingCharacters( strValue ); // also remove formatting characters

					// Marks that this step already holds text, so later reads append instead of
					// replacing; reads "O" then "K" give "OK".
					if( isPending ) {
						currentResponse += strValue; 
					} else {
						currentResponse = strValue; 
						isPending = true;
					}

					if( showDiagnostics ) {
						commander.appendLog( String.format( "got a response of -->%s<--", strValue ) );
					}

					Log.d("@@@", "incoming response is "+currentResponse );

					// See if we have an error response.
					if ( currentResponse.contains("ERROR")) {
						// An ERROR that mentions a session in progress counts as already connected
						// and starts the session. Any other ERROR ends the chat.
						if ( currentResponse.contains ("Session in progress")) {
							commander.appendLog( "The phone already is active." );
							connectionState = 2;
							isConnected = true;
							spawnProcess();

						} else {
							commander.appendLog( "Recieved an error from the device" );
							// Once connected, a device error leads to a full hangup. Before that,
							// state 6 is reported, which closes the channel, and the hangup is
							// signalled directly.
							if ( isConnected ) {
								HangUp();
							} else {
								connectionState = 6;
								sendStatusToCommander();
								commander.notificationOfHangUp();
							}
						}
						return;
					}

					// NO ERROR.
					else {
						// Check for response "OK".
						if( currentResponse.contains( "OK" ) ) {

							// ERROR is checked first, so a reply holding both words counts as an
							// error. A reply with neither keeps the step waiting and collects
							// later reads.
							state_index++;
							if( state_index < state_count ) {

								String nextCommand = currentChatSequence.get( state_index ) + "\r\n";
								if( showDiagnostics ) 
									commander.appendLog( String.format("sending %s", currentChatSequence.get( state_index ) ) );   

								socketChannel.register(selector, SelectionKey.OP_READ );
								socketChannel.write( enc.encode( CharBuffer.wrap( nextCommand )));


								// For a two-token script this message appears as soon as the first
								// OK arrives, since the second token is the last.
								if( state_index == (state_count-1)) {
									commander.appendLog( "waiting for the connection to go live" );
								}

								// Leaves the inner loop so isPending resets and the next reply is
								// collected afresh.
								break;
							} else {

								// After the last OK, a hangup chat closes and clears the channel
								// and reports the hangup. A dial chat marks the link connected and
								// starts the heartbeat in status mode, or spawnProcess otherwise.
								if( isDisconnecting ) {
									if( showDiagnostics )
										commander.appendLog( "disconnected" );
									socketChannel.close();
									socketChannel = null;				
									isConnected = false;
									commander.notificationOfHangUp();
								} else {
									commander.appendLog( "connected to the device" );
									isConnected = true;


									if( this.getConnectionStatus ) {
										sendHeartbeat();
									} else {
										spawnProcess();
									}
								}
								Log.d("@@@@", "DONE DO CHAT");
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Every status report also closes the channel and selector, so reporting ends the router
	 * connection.
	 */
	protected void sendStatusToCommander() throws IOException {
		commander.setStatus( connectionState, deviceState );
		disconnect();
	}

	/**
	 * Closes whichever of the channel and selector exist and nulls both, so the next logon or
	 * getStatus opens new ones.
	 */
	private void disconnect() throws IOException {
		Thread.dumpStack();
		if( socketChannel != null )
			socketChannel.close();

		if( selector != null )
			selector.close();
		socketChannel = null;
		selector = null;
	}	
}
