/*
 * Runs one mail or weather session with the server over a non-blocking socket channel. logon
 * connects; each later step sends a command through sendToServer, which stores the expected reply
 * kind in tag and calls handleServerResponse, whose switch on tag starts the next step, so the
 * session is one chain of nested calls. Outbound mail is packed, bzip2-compressed and sent in
 * chunks; inbound data is received into a .bz2 file, unpacked and stored in a maildrop.
 * Checkpoints, message count and checksums from the login reply are read by later steps, and the
 * BYE reply handler closes the socket and throws CompletedException to unwind the chain.
 */
package com.zalvania.xgate.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropAppender;
import mireka.pop.store.MaildropRepository;
import mireka.transmission.LocalMailSystemException;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * An instance holds one session's socket, selector and protocol state; account and router settings
 * are read once in the constructor, so later changes to them are not seen by an existing instance.
 */
public class SocketCommander {
	/**
	 * Receives log lines, progress values, cancel checks and the completion and error callbacks
	 * for the session.
	 */
	private NetworkManager commander;
	/**
	 * Tag value that tells sendToServer to write the command and return without waiting for a
	 * reply.
	 */
	private static final int noResponseNeeded = 0;
	/**
	 * These tag values are only compared with this.tag in handleServerResponse's switch; a value
	 * without its own case there falls to the default branch, which just logs the reply.
	 */
	private static final int unconnected = 10;
	private static final int sentFile = 13;
	private static final int logon = 11;
	private static final int serverCommandSend = 12;
	private static final int serverCommandReceive = 16;
	private static final int repeatLogon = 15;
	private static final int ackSend = 14;
	private static final int ackReceived = 18;
	private static final int receivingFile = 17;
	private static final int requestNetINI = 100;
	private static final int downloadingNetINISize = 101;
	private static final int downloadingNetINI = 102;
	private static final int logoff = 19;
	private static final int logoffAck = 20;
	private static final int moveToBigMail = 300;
	private static final int serverReset = 200;
	private static final int serverResetACK = 201;
	
	private XGateRouter router = null; 
	private SocketChannel socketChannel = null;
	private Selector selector = null; 
	/**
	 * Encodes every outgoing command as ISO-8859-1, one byte per character; newEncoder reports
	 * unmappable characters, so a name or password outside that set makes the encode call throw
	 * instead of sending.
	 */
	private CharsetEncoder enc = Charset.forName("ISO-8859-1").newEncoder();
	private String userName = null;
	private String userPassword = null;
	private UserAccount userAccount = null;
	/**
	 * Kind of reply expected next; set by sendToServer and beginSendingFile, read by the switch in
	 * handleServerResponse.
	 */
	private int tag = 0;
	/**
	 * Outbound compressed files for this session, filled by sendFiles; element 0 is the file being
	 * sent and the one deleteOutgoingFiles and the reply handler refer to.
	 */
	private ArrayList<File> bz2Files = null;
	/**
	 * Byte count of the current transfer: set by sendFile for uploads and by parseIncomingHeader
	 * or the wx_data reply for downloads.
	 */
	private int transferFileSize = 0;
	private int runningTransferTotal = 0;
	private int lastByteCountReceived;
	/**
	 * Bytes of the outbound file the server already holds, from the third login-reply field;
	 * sendFile and beginSendingFile resume from this offset and StartConnection or
	 * compressOutgoingMail reset it to 0.
	 */
	private int m_ClientCheckPoint;
	/**
	 * Server's checksum of the INI file, compared by getINIFile with csum of the local copy to
	 * decide whether to download it.
	 */
	private int m_ServerIniCheckSum;
	/**
	 * Server's checksum of the last file it received; sendFile compares it with the outbound file
	 * to skip resending one the server already has.
	 */
	private int m_ClientPreviousDownloadCheckSum;
	/**
	 * Number of messages the server holds for this account; decides whether receiving is attempted
	 * and scales the download timeout.
	 */
	private int m_ServerNumberOfEmails;
	/**
	 * Bytes of the inbound file already received, sent back in the xget command so the server can
	 * resume.
	 */
	private long m_ServerCheckPoint;
	private boolean webMode = false;
	private boolean weatherRequestSuccess = false;
	private boolean connectionSuccess = false;
	private boolean showDiagnostics;
	/**
	 * Both timeouts are held in milliseconds and passed to Selector.select; a value of 0 makes
	 * select block until a key is ready.
	 */
	private int ipTransferTimeout;
	private int ipConnectionTimeout;
	/**
	 * Sent as the fourth field of the login line.
	 */
	private int connectionType;
	/**
	 * Requested socket send buffer size and the chunk size beginSendingFile writes per step.
	 */
	private int bufLen;
	/**
	 * Not assigned anywhere in this class, so it keeps false and the checksum check in sendFile
	 * runs whenever its other conditions hold.
	 */
	private boolean skipACKCheck;
	private boolean ignoreError;
	/**
	 * Set once an outbound file is acknowledged; makes the next login reply go to receiving
	 * instead of starting a new send cycle.
	 */
	private boolean bRepeatedLogin;
	
	/**
	 * Phase of the session, set by goodBye, disconnect, sendFiles and receiveMail; receiveMail
	 * skips xget when it is loggingOff.
	 */
	public ConnectionStatus status;

	public enum ConnectionStatus
	{
		noStatus, 
		loggingOn, 
		postingToServer, 
		fetchingFromServer, 
		loggingOff
	}

	/**
	 * Reads the account and router settings once; the router timeouts are in seconds and become
	 * milliseconds here, e.g. an ipxferto of 30 gives 30000.
	 */
	public SocketCommander(NetworkManager commander, XGateRouter router, boolean webMode) {
		this.commander = commander;
		this.router = router;
		this.webMode = webMode;
		userAccount = new UserAccount();
		showDiagnostics = userAccount.isShowDiagnosticMessages();
		ipTransferTimeout = router.getIpxferto() * 1000;
		ipConnectionTimeout = router.getIpconto() * 1000;
		userName = userAccount.getUsername();
		userPassword = userAccount.getPassword();
		Log.d("@@@", String.format("connect timeout is %d, transfer timeout is %d", 
			ipConnectionTimeout, ipTransferTimeout));
		connectionType = router.getRouterType();

		if (this.webMode) {
			// Web mode replaces the router type with 99 in the login line.
			connectionType = 99;
		}

		bufLen = router.getIpbufsz();
		Log.d("@@@", "bufLen =" + bufLen);

		// debugging
		if (showDiagnostics) {
			this.commander.appendLog(String.format("ipconto is %d, ipxferto is %d", ipConnectionTimeout, ipTransferTimeout));
		}

		// A fresh instance always starts with the first-login path in the logon reply case.
		bRepeatedLogin = false;
	}

	/**
	 * Returns false after disconnect, because disconnect sets socketChannel to null.
	 */
	public boolean isConnected() {
		if (socketChannel == null) {
			return false;
		}
		return socketChannel.isConnected();
	}

	/**
	 * Wakes a select that is blocked so it returns with no keys; handleServerResponse then sees
	 * commander.isCancelled and returns, while the transfer loops treat the empty key set as a
	 * timeout and disconnect.
	 */
	public void cancel() {
		try
		{
			if (selector != null) {
				selector.wakeup();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every .bz2 file in the outbound directory, i.e. the packed file a restarted send
	 * would resume.
	 */
	public static void DeleteOutboundRestartFile() {
		for (File f : filesByModDate()) {
			Log.d("@@@", "DELETE BZFILE FILE -->" + f.getName());
			f.delete();
		}
	}

	/**
	 * listFiles returns null when the folder does not exist, in which case the loop throws
	 * NullPointerException.
	 */
	public static void DeleteInboundRestartFile() {

		File folder = new File(Config.MAIL_INBOUND_BZ2_DIR);
		File[] listOfFiles = folder.listFiles();

		for (File file : listOfFiles) {
			if (file.getName().endsWith(".bz2")) {
				file.delete();
			}
		}
	}

	public static void DeleteRestartFiles() {
		DeleteInboundRestartFile();
		DeleteOutboundRestartFile();
	}

	/**
	 * No sorting is done: files come in the order listFiles returns them, filtered to the .bz2
	 * suffix, so index 0 is whichever the file system lists first.
	 */
	public static ArrayList<File> filesByModDate() {
		ArrayList<File> bz2Files = new ArrayList<File>();
		File folder = new File(Config.MAIL_OUTBOUND_BZ2_DIR);

		for (File f : folder.listFiles()) {
			Log.d("@@@", "FILE TO SEND -->" + f.getName() + "<--");
			if (f.getName().endsWith(".bz2")) {
				bz2Files.add(f);
			}
		}
		return bz2Files;
	}

	/**
	 * Same as filesByModDate but for the weather outbound directory, again in listFiles order.
	 */
	public static ArrayList<File> weatherFilesByModDate() {
		ArrayList<File> bz2Files = new ArrayList<File>();
		File folder = new File(Config.WEATHER_OUTBOUND_DIR);

		for (File f : folder.listFiles()) {
			Log.d("@@@", "FILE TO SEND -->" + f.getName() + "<--");
			if (f.getName().endsWith(".bz2")) {
				bz2Files.add(f);
			}
		}
		return bz2Files;
	}

	/**
	 * Runs the whole session synchronously on the calling thread; any exception from logon is only
	 * printed, and completion is reported as true whatever happened.
	 */
	public void doHandleSendReceiveMail()
	{
		try {
			logon();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		commander.didCompleteSendReceiveMail(true);
	}

	/**
	 * Reports weatherRequestSuccess, which only processWeatherOutputFile sets, so a failed or
	 * cancelled exchange reports false.
	 */
	public void doHandleSendReceiveWeather()
	{
		try {
			logon();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		commander.didCompleteSendReceiveWeather(weatherRequestSuccess);
	}

	/**
	 * Connects without blocking and waits at most ipConnectionTimeout for the connect to become
	 * ready; the rest of the session runs inside doAfterLogon before this method returns.
	 */
	private void logon() throws IOException, CompressorException {
		// The server address comes from the host list entry at the account's server index; an
		// index outside the list throws.
		String serverIP = Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip();
		Log.d("@@@", "hostname -->" + Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip());
		int port = userAccount.getPort();
		boolean success = false;

		// debugging
		if (showDiagnostics) {
			this.commander.appendLog("socketCommander logging onto server " + serverIP + ":" + port);
		}

		// Each session opens a new selector and channel; disconnect closes both and nulls the
		// fields.
		selector = Selector.open();
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);

		// register this socket with the CONNECT operation
		socketChannel.register(selector, socketChannel.validOps());

		// open the connection
		socketChannel.connect(new InetSocketAddress(serverIP, port));

		// wait for the connect to complete
		long start = new Date().getTime();
		try
		{
			// An IOException here is only printed; the selected-key set is then empty and the
			// connection is reported as failed below.
			selector.select(ipConnectionTimeout);
		} catch (IOException e) {
			e.printStackTrace();
		}
		long finish = new Date().getTime();

		Log.d("@@@", "TIME TO CONNECT -->" + (finish - start));
		Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
		while (selectedKeys.hasNext()) 
		{
			Log.d("@@@", "IN LOOP");
			SelectionKey key = selectedKeys.next();
			// Removing the key keeps it out of the selected set the next select would return,
			// since the same selector is reused for every later wait.
			selectedKeys.remove();
			try {
				if (key.isValid() && key.isConnectable()) 
				{
					boolean completed = false;
					// complete the connection
					completed = ((SocketChannel) key.channel()).finishConnect();
					if (completed) {
						success = true;
						this.commander.appendLog(String.format("connected to %s on port %d",  serverIP, port));
						try
						{
							// Everything from the login line to the final BYE runs inside this
							// call.
							doAfterLogon();
						}
						catch (CompletedException cex)
						{
							// CompletedException marks the normal end of the session rather than
							// an error.
							Log.d("@@@", "DID COMPLETE!");						
						}
					}
					else {
						this.commander.appendLog("connectToHost failed in socketCommander: " + serverIP);
						key.cancel();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				key.cancel();
			}
		}

		Log.d("@@@", "didConnect -->" + success);
		// success only reflects whether the connection completed, not whether the later exchange
		// worked.
		if (success == false) 
		{
			commander.errorConnect();
		}
	}	

	/**
	 * When tag is not noResponseNeeded, the reply is awaited and handled before this returns, so
	 * the caller's next line runs only after the whole chain started by that reply has finished.
	 */
	private void sendToServer(String messageString, int tag) throws IOException, CompressorException, CompletedException {
		if (showDiagnostics) {
			// keep the account password out of the diagnostic log
			String logString = messageString;
			if (userPassword != null && !userPassword.isEmpty()) {
				// Every occurrence of the password is masked before the command reaches the
				// diagnostic log.
				logString = logString.replace(userPassword, "********");
			}
			this.commander.appendLog("sending command -->" + logString + "<--");
		}
		this.tag = tag;
		// Registering again on the same selector only changes the existing key's interest set to
		// reading.
		socketChannel.register(selector, SelectionKey.OP_READ);
		socketChannel.write(enc.encode(CharBuffer.wrap(messageString)));

		if (tag != noResponseNeeded) {
			handleServerResponse();
		}
	}

	private void doAfterLogon() throws IOException, CompressorException, CompletedException {
		// Disabling Nagle's algorithm sends each short command at once instead of holding it for
		// more data.
		socketChannel.socket().setTcpNoDelay(true);

		if (bufLen > 0) {
			socketChannel.socket().setSendBufferSize(bufLen);
			int newval = socketChannel.socket().getSendBufferSize();
			Log.d("@@@", String.format("setSendBufferSize: %d - getSendBufferSize: %d", bufLen, newval));

			// if the socket reports a larger buffer than requested, request half and use what it reports

			if (newval > bufLen) {
				int halfval = bufLen / 2;
				socketChannel.socket().setSendBufferSize(halfval);
				newval = socketChannel.socket().getSendBufferSize();
				Log.d("@@@", "Adjusting buffer size to match system: " + newval);
				bufLen = newval;
			}
		}

		// Login line fields: user name, password, "a" plus the app version, connection type and a
		// trailing 0, ended by CRLF.
		String sendBytes = String.format("login %s %s a%s %d 0\r\n", userName, userPassword,
			XGateApplication.VERSION, connectionType);
		sendToServer(sendBytes, logon);
	}

	/**
	 * Waits one select for the reply to the last command, reads at most 2048 bytes in one read and
	 * treats text up to the first blank line (CRLF CRLF) as the reply; bytes after it are kept in
	 * overflowBuffer as the start of any file data that follows.
	 */
	private void handleServerResponse() throws IOException, CompressorException, CompletedException {

		String messageString = null;
		String incomingMessage = null;
		boolean responseFound = false;

		Charset charset = Charset.forName("ISO-8859-1");
		CharsetDecoder decoder = charset.newDecoder();

		// bail if cancel has been selected

		if (commander.isCancelled()) {
			Log.d("@@@", "commander.isCancelled -->" + commander.isCancelled());
			return;
		} else {
			Log.d("@@@", "1 BEFORE SELECT Timeout-->" + ipTransferTimeout);
			selector.select(ipTransferTimeout);
			Log.d("@@@", "1 AFTER SELECT cancelled -->" + commander.isCancelled());

			if (commander.isCancelled()) {
				return;
			}
		}

		// wait for incoming response 
		Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
		// No ready key within ipTransferTimeout means no reply; the channel is closed and the
		// caller continues with nothing dispatched.
		if (!selectedKeys.hasNext()) {
			// no reply within the transfer timeout
			socketChannel.close();
			commander.appendLog(String.format("Failed to read data from the device at step %d, disconnecting.", this.tag));
			return;
		}
		SelectionKey key = selectedKeys.next();
		selectedKeys.remove();
		ByteBuffer overflowBuffer = null;

		try {

			// A key that is not readable leaves messageString null, so no case of the switch below
			// runs.
			if (!key.isValid() || !key.isReadable()) {
			}
			else {
				overflowBuffer = ByteBuffer.allocateDirect(2048);
				int numBytesRead = socketChannel.read(overflowBuffer);

				// -1 means the server closed the connection.
				if (numBytesRead == -1) {
					socketChannel.close();
					commander.appendLog(String.format("\n1 Failed to read data from the device at step %d?", this.tag));
					Log.d("@@@", "at read timeout!");
					return;
				}
				else
				{
					messageString = null;

					Log.d("@@@", "BUFFER POSITION BEFORE FLIP -->" + overflowBuffer.position());
					overflowBuffer.flip();
					Log.d("@@@", "BUFFER POSITION AFTER FLIP -->" + overflowBuffer.position());

					// decode consumes the buffer up to its limit; the position is set back below
					// when file bytes follow the reply.
					String decode = decoder.decode(overflowBuffer).toString();
					String[] components = decode.split("\\r\\n\\r\\n");

					if (components.length > 1 && components[1].length() > 0) {
						Log.d("@@@", "incoming command HAS OVERFLOW");
						Log.d("@@@", "incoming command starts with: " + 
							decode.substring(0, Math.min(decode.length() - 1, 100)));
						// ISO-8859-1 maps one byte to one char, so the reply length plus the four
						// separator bytes is the byte offset of the file data; e.g. a read of 1000
						// bytes holding an 8-character reply puts the position at 12 and leaves
						// 988 file bytes.
						overflowBuffer.position(components[0].length() + 4);
						Log.d("@@@", "OVERFLOW BUFFER POSITION -->" + overflowBuffer.position());
					}
					else {
						overflowBuffer = null;
						Log.d("@@@", "incoming command NO OVERFLOW");
					}

					messageString = components[0];
				}
			}
		}

		catch (Exception ex)
		{
			// On any failure the key is cancelled; if the failure came before messageString was
			// set, nothing is dispatched.
			key.cancel();
		}

		if (messageString != null) 
		{
			messageString = messageString.replace("\\s+$", "");
			messageString = Util.removeFormattingCharacters(messageString);
			incomingMessage = messageString;
			Log.d("@@@", "1 incoming response is -->" + incomingMessage + "<--");
			responseFound = true;
		}

		if (responseFound) 
		{
			Log.d("@@@", "response is -->" + incomingMessage + "<--");

			// Each case is the next step for the command that set this tag.
			switch (this.tag) {
			// Reply to xget: a header of name, size and message count, possibly followed by the
			// first bytes of the compressed mail.
			case serverCommandReceive:
				StringBuffer overflow = new StringBuffer();
				if (parseIncomingHeader(incomingMessage, overflow)) {
					commander.appendLog(String.format("server has sent %d message(s)", m_ServerNumberOfEmails));
					Log.d("@@@", "transferFileSize -->"  + transferFileSize);

					commander.appendLog(String.format("incoming file size is %d.", transferFileSize));

					// the server still has files for us.  We are going to get a file now...

					int totalReadIterations = (int)Config.roundUp(transferFileSize, 500);
					Log.d("@@@", "TRANSFER FILE SIZE -->" + transferFileSize);
					Log.d("@@@", "TOTAL READ ITERATIONS -->" + totalReadIterations);

					// The file is opened for appending, so a resumed download adds to the bytes
					// kept from an earlier run.
					String incomingFile = getInboundFilePath(true);
					File inputFile = new File(incomingFile);
					FileOutputStream fos = new FileOutputStream(inputFile, true);
					boolean failed = false;
					FileChannel fc = fos.getChannel();

					try
					{
						boolean done = false;
						int totalRead = 0;

						// File bytes that arrived with the header are written first; if they
						// already cover transferFileSize the read loop is skipped.
						if (overflowBuffer != null) {
							int writeCount = fc.write(overflowBuffer);
							totalRead += writeCount;
							Log.d("@@@", "WROTE OVERFLOW BYTES -->" + writeCount);
							done = totalRead >= transferFileSize;
						}

						while (!done)
						{
							commander.setMailProgress((float)totalRead / (float)transferFileSize );
							ByteBuffer buffer = ByteBuffer.allocateDirect(500);
							socketChannel.register(selector, SelectionKey.OP_READ);
							// The wait grows with the server's message count, e.g. a 30000 ms
							// timeout with 500 messages gives 150000 ms; with fewer than 100
							// messages the base timeout is used.
							long totalTimeout = (long) Math.max(ipTransferTimeout,
								ipTransferTimeout * m_ServerNumberOfEmails / 100.0);
							selector.select(totalTimeout);
							Set<SelectionKey> keys = selector.selectedKeys();

							// The partial file is kept; receiveMail later uses its length as the
							// resume offset when the server reports a checkpoint.
							if (keys.size() == 0) {
								// timed out; keep what we've received for a later resume

								Log.d("@@@", "timed out receiving, save what we've got for later");
								commander.appendLog(String.format("Failed to read data from the device while getting file, " +
									"disconnecting."));
								disconnect();
								done = true;
								failed = true;
							}
							else
							{
								Iterator<SelectionKey> keyIterator = keys.iterator();
								while(keyIterator.hasNext())
								{
									SelectionKey k = keyIterator.next();
									if (k.isValid() && k.isReadable())
									{
										// Each read takes at most 500 bytes; the loop ends once
										// the running total reaches the size from the header.
										int numBytesRead = socketChannel.read(buffer);
										if (numBytesRead == -1) {
											socketChannel.close();
											commander.appendLog(String.format("Failed to read data from the device while getting file"));
											Log.d("@@@", "at read timeout!");
											return;
										}
										else
										{
											buffer.flip();
											fc.write(buffer);

											totalRead += numBytesRead;
											Log.d("@@@", "READ BYTES -->" + numBytesRead);
											Log.d("@@@", "TOTAL READ BYTES -->" + totalRead);

											if (totalRead >= transferFileSize) {
												done = true;
											}
										}

									}
									keyIterator.remove();
								}

							}
						}
					}
					finally
					{
						// Runs after a full download and after a timeout alike, so the channel is
						// closed and progress reset on both paths.
						fc.close();
						commander.setMailProgress(0);
					}

					Log.d("@@@", "TOTAL INBOUND FILE -->" + inputFile.length());

					if (failed == false) {
						// Only a complete download is unpacked and acknowledged.
						processInboundFile();
					}
				}

				else {
					// we are done with the server, and need to tell it so that it can cleanup the files

					if (m_ServerNumberOfEmails == 0) {
						Log.d("@@@", "no messages to receive");
						commander.appendLog("no incoming mail");
					}
					else {
						Log.d("@@@", "failed to parse header " + incomingMessage);
						commander.appendLog("failed to parse the server command");
					}
					this.disconnect();
					commander.notificationOfCompletedTransfer();
				}

				break;
			// Reply to a login line; parseLoginReply has already refreshed the checkpoints,
			// message count and checksums.
			case logon:
				if (parseLoginReply(incomingMessage)) {
					commander.appendLog("Logged onto the server.");
					if (this.commander.isWebMode()) {
						Log.d("@@@", "DONE WEB MODE");
					} else {
						// Second login after an acknowledged send: fetch mail if the server holds
						// any, otherwise log off.
						if (bRepeatedLogin && this.commander.isSendReceiveMailMode()) {
							Log.d("@@@", "we've logged in once already and sent, now just receive mail");
							if (m_ServerNumberOfEmails > 0) {
								receiveMail();
							} else {
								commander.appendLog("no incoming mail");
								goodBye();
							}
						}
						else if (bRepeatedLogin && this.commander.isSendReceiveWeatherMode()) {
							Log.d("@@@", "we've logged in once already and sent weather request, now just receive it");
						} else {
							// First login of the session: optional server reset, INI check, then
							// the send step.
							StartConnection();
						}
					}
				} else {
					// we failed to log onto the server
					this.disconnect();
					commander.notificationOfCompletedTransfer();
				}
				break;
			case logoff:
				Log.d("@@@", "logoff");
				break;
			// Reply to BYE; the exception thrown here unwinds every nested call back toward logon.
			case logoffAck:
				Log.d("@@@", "logoff ack, we are done with the server");
				disconnect();
				commander.appendLog("connection closed");
				if (this.commander.isSendReceiveWeatherMode() && !this.commander.isCancelled()) {
					commander.appendLog("Please hit the Back button to go back to the Weather screen");
				}
				commander.notificationOfCompletedTransfer();
				commander.notificationOfLogoff();
				throw new CompletedException("did disconnect");
			// Reply after an outbound file has been written; parseSendAck returns ACK, WX_DATA or
			// ERR from it.
			case ackSend:
				Log.d("@@@", "data (ackSend) is " + incomingMessage);
				String state = parseSendAck(incomingMessage);
				if (state.equals("ACK")) {
					Log.d("@@@", String.format("file %s was successfully sent", bz2Files.get(0).getName()));
					commander.appendLog("messages were successfully sent to the server");
					deleteOutgoingFiles();
					// Logging in again refreshes the server's message count before receiving;
					// bRepeatedLogin routes that reply to the receive branch.
					bRepeatedLogin = true;
					Log.d("@@@", "repeating login for receive state");
					String sendBytes = String.format("login %s %s a%s %d 0\r\n", userName, userPassword,
						XGateApplication.VERSION, connectionType);
					sendToServer(sendBytes, logon);
				}
				else if (state.equals("WX_DATA")) {
					// The size is the text after the first space; trailing text after the number
					// makes parseInt throw NumberFormatException.
					transferFileSize = Integer.parseInt(incomingMessage.substring(incomingMessage.indexOf(" ") + 1));
					Log.d("@@@", String.format("weather input file %s was successfully sent", bz2Files.get(0).getName()));
					Log.d("@@@", String.format("weather output file  of size %s was prepared on the server", 
						transferFileSize));
					commander.appendLog("Getting the weather file from the server (size: " + transferFileSize + " B)");

					// the server has the weather output file for us.  We are going to get it now...

					int totalReadIterations = (int)Config.roundUp(transferFileSize, 500);
					Log.d("@@@", "TOTAL READ ITERATIONS -->" + totalReadIterations);

					// Same receive loop as the mail case, but into the weather output .bz2 file;
					// the wait still scales with m_ServerNumberOfEmails from the login reply.
					String incomingFile = getInboundWeatherFilePath(true);
					File inputFile = new File(incomingFile);
					FileOutputStream fos = new FileOutputStream(inputFile, true);
					boolean failed = false;
					FileChannel fc = fos.getChannel();

					try
					{
						boolean done = false;
						int totalRead = 0;

						if (overflowBuffer != null) {
							int writeCount = fc.write(overflowBuffer);
							totalRead += writeCount;
							Log.d("@@@", "WROTE OVERFLOW BYTES -->" + writeCount);
							done = totalRead >= transferFileSize;
						}

						while (!done)
						{
							commander.setMailProgress((float)totalRead / (float)transferFileSize );
							ByteBuffer buffer = ByteBuffer.allocateDirect(500);
							socketChannel.register(selector, SelectionKey.OP_READ);
							long totalTimeout = (long) Math.max(ipTransferTimeout,
								ipTransferTimeout * m_ServerNumberOfEmails / 100.0);
							selector.select(totalTimeout);
							Set<SelectionKey> keys = selector.selectedKeys();

							if (keys.size() == 0) {
								// timed out; keep what we've received for later

								Log.d("@@@", "timed out receiving weather, save what we've got for later...");
								commander.appendLog(String.format("Failed to read data from the device while getting weather file, " +
									"disconnecting."));
								disconnect();
								done = true;
								failed = true;
							}
							else
							{
								Iterator<SelectionKey> keyIterator = keys.iterator();
								while(keyIterator.hasNext())
								{
									SelectionKey k = keyIterator.next();
									if (k.isValid() && k.isReadable())
									{
										int numBytesRead = socketChannel.read(buffer);
										if (numBytesRead == -1) {
											socketChannel.close();
											commander.appendLog(String.format("Failed to read data from the device while getting file"));
											Log.d("@@@", "at read timeout!");
											return;
										}
										else
										{
											buffer.flip();
											fc.write(buffer);

											totalRead += numBytesRead;
											Log.d("@@@", "TOTAL READ BYTES -->" + numBytesRead);

											if (totalRead >= transferFileSize) {
												done = true;
											}
										}

									}
									keyIterator.remove();
								}

							}
						}
					}
					finally
					{
						fc.close();
						commander.setMailProgress(0);
					}

					Log.d("@@@", "TOTAL WEATHER INBOUND FILE -->" + inputFile.length());

					if (failed == false) {
						commander.appendLog("Done downloading the weather output file");
						processWeatherOutputFile();
					}
				}
				else {
					// the server reported an error
					commander.appendLog(String.format("file %s failed to send", bz2Files.get(0)));
					commander.appendLog(String.format("server response was %s", incomingMessage));
					commander.notificationOfCompletedTransfer();
				}
				break;
			// Checks a login reply and goes straight to the send step when it succeeds.
			case repeatLogon:
				Log.d("@@@", "repeat logon reply is " + incomingMessage);
				if (parseLoginReply(incomingMessage)) {
					sendFiles();
				}
				else {
					// we failed to log onto the server
					Log.d("@@@", "failed to repeat logon?");
					commander.appendLog("failed to continue logon to server?");
					commander.notificationOfCompletedTransfer();
				}
				break;
			// Reply to xini: the compressed INI length as decimal text, followed by its raw bytes;
			// the file is opened without append because a partial INI is never resumed.
			case downloadingNetINI:
				Charset cset = Charset.forName("US-ASCII");
				CharsetDecoder dec = cset.newDecoder();
				String iniFilePath = Config.getIniCompressedFilePath();
				File file = new File(iniFilePath);
				FileOutputStream fos = new FileOutputStream(file, false);
				FileChannel fc = fos.getChannel();
				// The whole reply must be a number; anything else throws NumberFormatException out
				// of this method.
				int fileLength = Integer.parseInt(incomingMessage);
				Log.d("@@@", "INI FILE LENGTH -->" + fileLength);
				int totalRead = 0;
				boolean done = false;
				boolean failed = false;
				StringBuffer netINIBuffer = new StringBuffer();

				if (overflowBuffer != null) {
					int writeCount = fc.write(overflowBuffer);
					totalRead += writeCount;
					Log.d("@@@", "WROTE OVERFLOW BYTES FOR INI FILE-->"
						+ writeCount);
					done = totalRead >= fileLength;
				}
				while (!done)
				{
					try {
						Log.d("@@@", "===== TOP OF INI READ");
						ByteBuffer buffer = ByteBuffer.allocateDirect(2048);
						Log.d("@@@", "===== HERE 1");
						socketChannel.register(selector, SelectionKey.OP_READ);
						Log.d("@@@", "===== HERE 2");
						selector.select(ipTransferTimeout);
						Log.d("@@@", "===== HERE 3");
						Set<SelectionKey> keys = selector.selectedKeys();
						Log.d("@@@", "===== HERE 4");
						if (keys.size() == 0) {
							// we've timed out.  Save what we've got for later.
							Log.d("@@@", "timed out receiving, save what we've got for later");
							commander.appendLog(String.format("Failed to read data from the device while getting file, " +
								"disconnecting."));
							disconnect();
							done = true;
							failed = true;
						}
						else
						{
							Log.d("@@@", "===== HERE 1");
							Iterator<SelectionKey> keyIterator = keys.iterator();
							while (keyIterator.hasNext())
							{
								SelectionKey k = keyIterator.next();
								Log.d("@@@", "\tTOP OF KEY ITERATOR -->" + k);
								if (k.isValid() && k.isReadable())
								{
									int numBytesRead = socketChannel.read(buffer);
									Log.d("@@@", " numBytesRead -->" + numBytesRead);
									if (numBytesRead == -1) {
										socketChannel.close();
										commander.appendLog(String.format("Failed to read data from the device while getting file"));
										Log.d("@@@", "at read timeout!");
										fc.close();
										return;
									}
									else
									{
										try {
											buffer.flip();
											totalRead += numBytesRead;
											Log.d("@@@", "BEFORE WRITE INI totalRead=" + totalRead + " fileLength=" + fileLength);
											fc.write(buffer);
											Log.d("@@@", "AFTER WRITE INI");
											if (totalRead >= fileLength) {
												done = true;
											}
										}
										catch (Throwable t)	{
											t.printStackTrace();
										}
									}
								}
								keyIterator.remove();
								Log.d("@@@", "\tBOTTOM OF KEY ITERATOR -->" + k);
							}
							Log.d("@@@", "\tAFTER KEY ITERATOR");
						}
						Log.d("@@@", "\tBOTTOM OF WHILE");
					}
					catch (Throwable t)
					{
						fc.close();
						throw t;
					}
				}
				fc.close();
				Log.d("@@@", "NEW INI FILE -->" + file.length());
				if (failed == false) {
					// The new INI is unpacked and loaded only when all fileLength bytes arrived.
					processNetINI();
				}
				break;
			case sentFile:
				Log.d("@@@", "sentFile data: " + incomingMessage);
				break;

			default:
				Log.d("@@@", String.format("data for tag %d is %s", this.tag, incomingMessage)); 
			}

		}
	}

	/**
	 * Unpacks the downloaded bzip2 INI over the local INI file, deletes the compressed copy,
	 * reloads the router list from it and then continues with the send step; getINIFile's next
	 * checksum is taken over this unpacked file.
	 */
	private void processNetINI() throws IOException, CompressorException, CompletedException
	{
		String iniCompressedFilePath = Config.getIniCompressedFilePath();
		String iniFilePath = Config.getIniFilePath();

		File iniCompressed = new File(iniCompressedFilePath);
		File iniFile = new File(iniFilePath);

		InputStream in = new FileInputStream(iniCompressed);
		CompressorInputStream inputStream = 
			new CompressorStreamFactory().createCompressorInputStream(
				CompressorStreamFactory.BZIP2, in);
		FileOutputStream out = new FileOutputStream(iniFile);
		IOUtils.copy(inputStream, out);

		in.close();
		out.close();

		iniCompressed.delete();

		Config.loadRouters();

		sendFiles();
	}

	/**
	 * Unpacks inbound.eml.bz2, copies the result to a working file, reads the leading size lines
	 * and cuts the following bytes into messages by those sizes; BigMail notices are written to
	 * their own files, other messages go to the account's maildrop, and ACK is sent only when all
	 * of that succeeded.
	 */
	private void processInboundFile() throws IOException, CompressorException, CompletedException{
		String incomingCompressedFile = getInboundFilePath(true);
		String incomingFile = getInboundFilePath(false);

		File incomingCompressed = new File(incomingCompressedFile);

		Log.d("@@@", "Processing inbound file");

		File incomingUncompressed = new File(incomingFile);
		InputStream in = new FileInputStream(incomingCompressed);
		CompressorInputStream inputStream =
			new CompressorStreamFactory().createCompressorInputStream(
				CompressorStreamFactory.BZIP2, in);
		FileOutputStream out = new FileOutputStream(incomingUncompressed);
		IOUtils.copy(inputStream, out);

		in.close();
		out.close();

		Log.d("@@@", "Decompressed inbound file");

		// make a working copy of the inbound file

		FileInputStream fis  = new FileInputStream(getInboundFilePath(false));
		FileOutputStream fos = new FileOutputStream(Config.TMP_STORAGE_DIR + "incoming1.eml");

		copyFile(fis, fos); 
		Log.d("@@@", "Copied inbound file");

		// The compressed download is deleted before parsing, so a parse failure below leaves only
		// the unpacked copies.
		incomingCompressed.delete();

		// let's separate out the files

		Log.d("@@@", "Parsing .eml files");

		try
		{
			// read the size headers of the concatenated .eml messages
			BufferedReader reader = new BufferedReader(
					new FileReader(Config.TMP_STORAGE_DIR + "incoming1.eml"));
			String str;

			ArrayList<Integer> headerList = new ArrayList<Integer>();
			int bytesForEml = 0;
			int totalBytesForEml = 0;
			int headerLength = 0;
			String  sizeRegex = "(\\d+)";
			Pattern sizePattern = Pattern.compile(sizeRegex);

			// Header lines are read until the first line that does not start with a digit; each
			// one needs at least two space-separated fields or the split below throws and the
			// catch skips the ACK.
			while ((str = reader.readLine()) != null) {
				Log.d("@@@", "str -->" + str + "<--");
				if (!str.matches("^\\d.*")) {
					break;
				}
				headerLength = str.length();
				// Offsets assume each header line ends with CRLF, two bytes after the text
				// readLine returns.
				totalBytesForEml += headerLength + 2;
				Log.d("@@@", "header -->" + str);
				String[] components = str.split(" ");
				Matcher sizeMatcher = sizePattern.matcher(components[1]);

				// A second field that is not all digits adds no message, though its line still
				// counts toward the data offset.
				if (sizeMatcher.matches()) {
					bytesForEml = Integer.parseInt(sizeMatcher.group(1));
					Log.d("@@@", "bytesForEml -->" + bytesForEml);
					headerList.add(new Integer(bytesForEml));
				}
				else
				{
					Log.d("@@@", "NO MATCH");
				}
			}
			reader.close();

			UserAccount user = new UserAccount();

			FileInputStream inbound = new FileInputStream(Config.TMP_STORAGE_DIR + "incoming1.eml");
			FileChannel fc = inbound.getChannel();

			Charset charset = Charset.forName("ISO-8859-1");
			CharsetDecoder decoder = charset.newDecoder();
			// The extra 2 skips the two-byte line that ended the header loop; e.g. header lines "1
			// 300" and "2 450" give 7 + 7 = 14, so the first message is bytes 16 to 315 and the
			// second 316 to 765.
			int totalBytesRead = totalBytesForEml + 2;
			int bytesRead = 0;

			for (Integer i : headerList)
			{
				bytesForEml = i.intValue();
				Log.d("@@@", "read bytesForEml -->" + bytesForEml);
				StringBuffer emlbuffer = new StringBuffer();

				ByteBuffer buffer = ByteBuffer.allocateDirect(bytesForEml);

				// A positional read does not move the channel's own position, so totalBytesRead
				// alone tracks where the next message starts.
				bytesRead = fc.read(buffer, totalBytesRead);
				totalBytesRead += bytesRead;
				// Zero or -1 means the data ran out before the header list did; remaining sizes
				// are ignored.
				if (bytesRead <= 0) {
					break;
				}

				Log.d("@@@", "2 read -->" + bytesRead);
				buffer.flip();

				emlbuffer.append(decoder.decode(buffer).toString());
				Log.d("@@@", "emlbuffer -->" + emlbuffer + "<--");

				Properties props = new Properties();
				Session session = Session.getInstance(props,null);
				// create MimeMessage instance
				MimeMessage message = new MimeMessage(session,
						new ByteArrayInputStream(emlbuffer.toString().getBytes("ISO-8859-1")));

				System.out.println("Subject : " + message.getSubject());
				System.out.println("From : " + InternetAddress.toString(message.getFrom()));
				System.out.println("--------------");
				System.out.println("Body : " + message.getContent());

				Enumeration headers = message.getAllHeaders();

				// A message carrying an X-BigMail header is not imported; each such header value
				// is saved instead under the name in its first ";"-separated field.
				String[] values = message.getHeader("X-BigMail");
				if (values != null && values.length != 0) {
					Log.d("@@@", "FOUND BIGMAIL -->" + values[0]);

					while (headers.hasMoreElements()) {
						Header h = (Header) headers.nextElement();
						System.out.println("MIME Header: " +h.getName() +"= "+ h.getValue());

						if (h.getName().equals("X-BigMail")) {
							String[] parts = h.getValue().split(";");
							// A name with a path separator or NUL is skipped, so the written path
							// stays one level below BIGMAIL_IN_DIR.
							if (!isPlainFileName(parts[0])) {
								Log.d("@@@", "IGNORED BIGMAIL NAME -->" + parts[0]);
								continue;
							}
							FileOutputStream out1 = new FileOutputStream(Config.BIGMAIL_IN_DIR + parts[0] + ".eml");
							out1.write((h.getValue() + "\n").getBytes());
							out1.close();
							Log.d("@@@", "WROTE BIGMAIL -->" + Config.BIGMAIL_IN_DIR + parts[0] + ".eml");
						}
					}

				}
				else
				{
					// Every other message goes into the maildrop of the account's user name.
					importMail(user.getUsername(), message);
				}
			}

			inbound.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// not acknowledged: the server keeps the mail for the next run
			commander.appendLog("failed to store the incoming mail");
			disconnect();
			commander.notificationOfCompletedTransfer();
			return;
		}

		// if finished, ack

		if (showDiagnostics) {
			this.commander.appendLog("sending command -->" + "ACK\r\n" + "<--");
		}
		// ACK is written without waiting for a reply; goodBye then sends BYE and waits for its
		// acknowledgement.
		socketChannel.write(enc.encode(CharBuffer.wrap("ACK\r\n")));
		Log.d("@@@", "ack sent for received compressed file");
		goodBye();
		return;
	}

	/**
	 * Unpacks the downloaded weather output, deletes the compressed output and the compressed
	 * request, marks the request as successful, stores the update time and logs off.
	 */
	private void processWeatherOutputFile() throws IOException, CompressorException, CompletedException{
		Log.d("@@@", "PROCESSING THE WEATHER OUTPUT FILE");
		this.commander.appendLog("Processing the weather output file");

		String incomingCompressedFile = getInboundWeatherFilePath(true);
		String incomingFile = getInboundWeatherFilePath(false);

		File incomingCompressed = new File(incomingCompressedFile);

		Log.d("@@@", "COMPRESSED WEATHER OUTPUT FILE SIZE: " + incomingCompressed.length());

		File incomingUncompressed = new File(incomingFile);
		InputStream in = new FileInputStream(incomingCompressed);
		CompressorInputStream inputStream =
			new CompressorStreamFactory().createCompressorInputStream(
				CompressorStreamFactory.BZIP2, in);
		FileOutputStream out = new FileOutputStream(incomingUncompressed);
		IOUtils.copy(inputStream, out);

		in.close();
		out.close();

		// Delete the compressed weather output file
		incomingCompressed.delete();

		// Delete the compressed input.JSON.bz2 file
		File compressedInputFile = new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON.bz2");
		compressedInputFile.delete();

		this.commander.appendLog("Weather output file decompressed (size: " + incomingUncompressed.length() + " B)");
		weatherRequestSuccess = true;

		Log.d("@@@", "DECOMPRESSED WEATHER OUTPUT FILE NAME: " + incomingFile);
		Log.d("@@@", "DECOMPRESSED WEATHER OUTPUT FILE SIZE: " + incomingUncompressed.length());


		// Store the last update time (UTC) in the shared preferences
		Context context = XGateApplication.getAppContext();
		// Saves the current time in UTC as an ISO-8601 string under last_update_time_utc.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		DateTimeZone dtz = DateTimeZone.UTC;
		DateTime dateTime = new DateTime();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("last_update_time_utc", 
			dateTime.withZone(dtz).toString(ISODateTimeFormat.dateTime()));
		editor.commit();

		// Reset the update flag
		int updateInt = settings.getInt("update", 1);
		if (updateInt == 1) {
			editor.putInt("update", 0);
			Log.v("MainWeatherActivity", "Update flag set to 0");
			editor.commit();
		}

		goodBye();
		return;
	}

	/**
	 * Set to true by goodBye, i.e. once the session reached the logging-off step.
	 */
	public boolean getConnectionSuccess() {
		return this.connectionSuccess;
	}

	public void setConnectionSuccess(boolean connectionSuccess) {
		this.connectionSuccess = connectionSuccess;
	}

	/**
	 * Rejects names containing '/', the platform separator or NUL, so a name can't add a directory
	 * level to a path built from it.
	 */
	private static boolean isPlainFileName(String name) {
		return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * Borrows the recipient's maildrop, streams the message into an appender and commits it; an IO
	 * or messaging failure rolls the append back and is rethrown, and the maildrop is always
	 * released.
	 */
	private void importMail(String recipient, Message message) 
		throws LocalMailSystemException, IOException, MessagingException 
	{
		File maildir = new File(Config.POP_MAIL_DIR);
		MaildropRepository maildropRepository = 
			new MaildropRepository();
		maildropRepository.setDir(maildir);
		Maildrop maildrop =
			maildropRepository.borrowMaildrop(recipient);
		try {
			MaildropAppender appender =
				maildrop.allocateAppender();
			try {
				message.writeTo(appender.getOutputStream());
				appender.commit();
			} catch (IOException e) {
				appender.rollback();
				throw e;
			} catch (MessagingException e) {
				appender.rollback();
				throw e;
			}
		} finally {
			maildropRepository.releaseMaildrop(maildrop);
		}
	}

	/**
	 * Parses the xget reply header "name size count", setting transferFileSize and possibly
	 * m_ServerNumberOfEmails; returns true when a download should follow.
	 */
	private boolean parseIncomingHeader(String message, StringBuffer overflowBuffer) {
		Log.d("@@@", "incoming header is " + message);

		String[] messageComponents = message.split("\\r\\n\\r\\n");

		if (messageComponents.length > 1 && messageComponents[1].length() > 0) {
			overflowBuffer.append(messageComponents[1]);
			Log.d("@@@", "incoming header HAS OVERFLOW");
		} else {
			Log.d("@@@", "incoming header NO OVERFLOW");
		}

		String[] components = messageComponents[0].split(" ");

		// A header with other than three fields is logged and false is returned; non-numeric size
		// or count throws NumberFormatException.
		if (components.length != 3) {
			Log.d("@@@", "components are wrong");
			this.commander.appendLog("unable to parse server response " + messageComponents[0]);
		} else {
			String name = components[0];
			transferFileSize = Integer.parseInt(components[1]);
			int numberOfMessages = Integer.parseInt(components[2]);

			Log.d("@@@", String.format("download header has name %s, size %d, message count %d", name, transferFileSize,
				numberOfMessages));

			if (this.transferFileSize == 0) {
				return false; 
			}
			else
			{
				// A count of -1 asks to restart a file mid-way, which only makes sense when the
				// login reply gave a server checkpoint.
				if (numberOfMessages == -1) {
					if (m_ServerCheckPoint == 0) {
						// the message count asks for a restart but there is no checkpoint to restart from
						Log.d("@@@", "something's wrong? numberOfMessages says restart download, checkpoint says not to?");
						commander.appendLog("Inconsistent state, aborting transfer and resetting. Try again.");
						return false;
					}
					else {
						Log.d("@@@", "this is a midfile restart");
					}
					return true;
				}
				// The header's count overrides the login reply's, e.g. a login count of 2 and a
				// header "x 20480 3" leave 3 messages and return true.
				if (numberOfMessages != this.m_ServerNumberOfEmails) {
					Log.d("@@@", String.format("mismatch between m_ServerNumberOfEmails (%d) and numberOfMessages (%d)", 
						m_ServerNumberOfEmails, numberOfMessages));
					// correct to match file
					m_ServerNumberOfEmails = numberOfMessages; 
				}
				runningTransferTotal = (int)m_ServerCheckPoint;
				return (m_ServerNumberOfEmails > 0) ? true : false;
			}
		}
		return false;
	}

	/**
	 * Runs only after the first login: sends a pending server reset, then checks the INI file,
	 * which leads on to the send step.
	 */
	private void StartConnection() throws IOException, CompressorException, CompletedException {
		
		Context context = XGateApplication.CONTEXT;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String server = settings.getString("resetServer", null);
		if (server != null) {
			SharedPreferences.Editor editor = settings.edit();
			// The flag is removed before the reset is sent, so each resetServer call causes at
			// most one reset.
			editor.remove("resetServer").commit();
			sendToServer("xsvrrst\n", serverReset);
			// After a reset the outbound file is sent from its first byte.
			m_ClientCheckPoint = 0;
		}

		getINIFile();
	}

	/**
	 * Only records a preference flag; the reset command is sent by StartConnection at the next
	 * first login.
	 */
	public void resetServer () {
		
		Context context = XGateApplication.CONTEXT;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("resetServer", "resetServer").commit();
	}

	/**
	 * Clears outbound and inbound restart files, flags a server reset and sends a move control
	 * message with the size limit selected by the account's inbound limit index.
	 */
	public void undoBigMailTransfer() {

		// cleanup past moves first
		this.resetOutboundQueue();
		// reset inbound too
		DeleteInboundRestartFile();
		// resetOutboundQueue already set the same flag; setting it again has no further effect.
		this.resetServer();
		// send the move command with the inbound size limit
		int size = this.userAccount.getLimitInbound();
		String message = "move " + Config.SIZE_LIMITS[size];
		Util.sendControlMessage(message, message);
	}

	public void resetOutboundQueue() {
		DeleteOutboundRestartFile();
		resetServer();
	}

	/**
	 * Downloads a new INI only when the local file's checksum differs from the one in the login
	 * reply; otherwise goes straight to the send step.
	 */
	private void getINIFile() throws IOException, CompressorException, CompletedException {
		String iniFilePath = Config.getIniFilePath();
		File file = new File(iniFilePath);

		// A missing INI file makes csum throw FileNotFoundException.
		long checksum = csum(file);
		Log.d("@@@", "INI CHECKSUM m_ServerIniCheckSum=" + m_ServerIniCheckSum);
		Log.d("@@@", "INI CHECKSUM crc=" + checksum);

		if (checksum != m_ServerIniCheckSum) {

			String iniDownloadCommand = "xini" + "\r\n";
			sendToServer(iniDownloadCommand, downloadingNetINI);
			// The download, INI processing and the whole send step all run inside the sendToServer
			// call above, so this log line appears after them.
			commander.appendLog("sending -->" + iniDownloadCommand);
		}
		else
		{
			sendFiles();
		}
	}

	/**
	 * Sends BYE with tag logoffAck so the reply handler closes the connection and reports
	 * completion; if sending or handling throws, the catch closes, notifies and rethrows.
	 */
	public void goodBye() throws IOException, CompressorException, CompletedException {
		String informationString = null;
		if (this.commander.isSendReceiveWeatherMode()) {
			informationString = "weather";
		} else {
			informationString = "mail";
		}

		Log.d("@@@", "logging off the " + informationString + " server");

		// debugging
		if (showDiagnostics) {
			this.commander.appendLog("logging off the " + informationString + " server");
		}

		status = ConnectionStatus.loggingOff;
		connectionSuccess = true;

		try
		{
			sendToServer("BYE\n", logoffAck);
		} catch (Exception e)
		{
			Log.d("@@@", "Exception on sending Bye to server");
			disconnect();
			commander.appendLog("connection closed");
			if (this.commander.isSendReceiveWeatherMode() && !this.commander.isCancelled()) {
				commander.appendLog("Please hit the Back button to go back to the Weather screen");
			}
			commander.notificationOfCompletedTransfer();
			commander.notificationOfLogoff();
			throw e;
		}
	}

	/**
	 * Writes a keep-alive command without waiting for any reply.
	 */
	public void heartbeat() throws IOException, CompressorException, CompletedException {
		Log.d("@@@", "sending heartbeat to server");
		// debugging
		if (showDiagnostics) {
			this.commander.appendLog("sending heartbeat to server");
		}
		sendToServer("hrtb\n", noResponseNeeded);
	}

	/**
	 * Substring tests in a fixed order: a reply containing both "ACK" and "wx_data" counts as ACK,
	 * and the tests are case-sensitive.
	 */
	private String parseSendAck(String message) {
		if (message.contains("ACK")) {
			return "ACK";
		} else if (message.contains("wx_data")) {
			return "WX_DATA";
		} else {
			return "ERR";
		}
	}

	/**
	 * Packs and lists the outbound file for the current mode, then either sends the first file or,
	 * with nothing to send, receives or logs off.
	 */
	private void sendFiles() throws IOException, CompressorException, CompletedException {
		Log.d("@@@", "IN SEND FILES");

		if (this.commander.isSendReceiveMailMode()) {
			compressOutgoingMail();
			// A .bz2 left from an earlier run is reused as is, which is what lets a send resume
			// from the server's checkpoint.
			bz2Files = filesByModDate();
		}
		if (this.commander.isSendReceiveWeatherMode()) {
			compressOutgoingWeather();
			bz2Files = weatherFilesByModDate();

			if (bz2Files.size() == 0) {
				this.commander.appendLog("no weather file to send, it was most likely already received)");
				goodBye();
			}

		}
		if (commander.isCancelled()) {
			goodBye();
			return;
		}

		// debugging
		if (showDiagnostics) {
			this.commander.appendLog("sending compressed file(s)");
		}
		status = ConnectionStatus.postingToServer;
		// Only bz2Files.get(0) is sent in this session.
		if (bz2Files != null && bz2Files.size() > 0) {
			sendFile(bz2Files.get(0));
		}
		else {
			commander.appendLog("No outbound mail");
			if (m_ServerNumberOfEmails > 0) {
				Log.d("@@@", "receiving");
				receiveMail();
			}
			else {
				Log.d("@@@", "nothing to receive");
				commander.appendLog("No inbound mail");
				goodBye();
			}	
		}
	}

	/**
	 * Sends one outbound file, resuming at m_ClientCheckPoint when the server already holds part
	 * of it, then leads into waiting for the server's reply.
	 */
	private void sendFile (File file) throws IOException, CompressorException, CompletedException {

		if (this.commander.isCancelled()) {
			goodBye();
			return;
		} else if (skipACKCheck == false && m_ClientCheckPoint == 0 && 
				m_ClientPreviousDownloadCheckSum > 0) {
			long checksumvalue = csum(file);

			Log.d("@@@", String.format("m_ClientCheckPoint: %d, " +
				"m_ClientPreviousDownloadCheckSum: %d, checksumvalue: %d", 
				m_ClientCheckPoint, m_ClientPreviousDownloadCheckSum, checksumvalue));
			if (checksumvalue == m_ClientPreviousDownloadCheckSum) {
				// the server already received this file
				Log.d("@@@", "delayed ACK or identical message");
				deleteOutgoingFiles();
				m_ClientPreviousDownloadCheckSum = 0;
				if (this.m_ServerNumberOfEmails > 0) {
					receiveMail();
				}
				else {
					goodBye();
				}
				return;
			}
		}

		if (this.commander.isSendReceiveWeatherMode()) {
			this.commander.appendLog("sending weather request to the server");
		} else {
			this.commander.appendLog("sending messages to server");
		}

		boolean isResuming = m_ClientCheckPoint > 0;
		transferFileSize = (int) file.length();

		// Files under 40 bytes are treated as invalid: the outbound .bz2 files are deleted and the
		// session logs off.
		if (transferFileSize < 40) {
			Log.d("@@@", "invalid file size?");
			DeleteOutboundRestartFile();
			goodBye();
			return;
		}

		Log.d("@@@", "sending file of size " + transferFileSize);
		this.commander.appendLog("sending file of size: " + transferFileSize + "B");
		int headerFileSize = transferFileSize;
		lastByteCountReceived = -1;

		// A checkpoint at or past the file size means nothing partial to resume; e.g. size 1000
		// with checkpoint 300 sends 700 bytes with resume flag 1, while checkpoint 1000 sends all
		// 1000 with flag 0.
		if (m_ClientCheckPoint >= transferFileSize) {
			m_ClientCheckPoint = 0;
			isResuming = false;
		}

		int sendFileSize = transferFileSize - m_ClientCheckPoint;

		Log.d("@@@", String.format("Sending mail size = %d bytes (original size %d)", sendFileSize, headerFileSize));

		// Mail uses "xsend client.x.bz2 <bytes> <resume>", weather "wx <bytes>" with no resume
		// flag.
		String sendCommand = String.format("xsend client.x.bz2 %d %d\r\n", sendFileSize, isResuming ? 1 : 0);
		if (this.commander.isSendReceiveWeatherMode()) {
			sendCommand = String.format("wx %d\r\n", sendFileSize);
		}
		// No reply is awaited so the file bytes follow the command directly.
		sendToServer(sendCommand, noResponseNeeded);

		// the server's ack is handled after the file is written
		beginSendingFile(file);
	}

	/**
	 * Checksum over all bytes of the file, folded to 16 bits; its result is compared with values
	 * from the login reply, so any change to the arithmetic changes those comparisons.
	 */
	private long csum (File file) throws IOException {

		long fileSize = file.length();
		Log.d("@@@", "ORIG FILE LENGTH -->" + file.length());

		FileInputStream fis = new FileInputStream(file);
		FileChannel fc = fis.getChannel();
		// The buffer holds the whole file, so one read normally fills it; the next positional read
		// finds no room, returns 0 and ends the loop. An empty file returns -1 at once and the
		// result is 0.
		ByteBuffer buffer = ByteBuffer.allocateDirect((int)fileSize + 2);
		int s = 0;
		int sum = 0;

		while (fc.read(buffer, 0) > 0) 
		{
			buffer.flip();
			Charset charset = Charset.forName("ISO-8859-1");
			CharsetDecoder decoder = charset.newDecoder();
			String resultString = decoder.decode(buffer).toString();

			for (int j = 0; j < resultString.length(); ++j) {
				// ISO-8859-1 decoding makes each char equal its byte value 0 to 255, so this is
				// the plain byte sum.
				sum += resultString.charAt(j);
			}

			double tmp1 = Math.pow(2, 16);
			double tmp2 = Math.pow(2, 32);

			// Folds the high 16 bits into the low 16 twice; e.g. a sum of 70000 gives 4464 + 1.07,
			// truncated to 5465, and the second fold leaves 5465.
			tmp2 = (int) (sum % tmp1 + (sum % tmp2 / tmp1));
			s = (int) (tmp2 % tmp1 + (tmp2 / tmp1));
		}

		return s;
	}

	/**
	 * Writes the file from m_ClientCheckPoint to its end in chunks of writeLength bytes, each
	 * chunk after a wait for write readiness, then waits for the server's reply with tag ackSend.
	 */
	private void beginSendingFile(File file) throws IOException, CompressorException, CompletedException {
		commander.appendLog("sending file to server");
		int writeLength = bufLen;
		// Falls back to the router setting, then to 1024, when bufLen is 0.
		if (writeLength == 0) {
			writeLength = router.getIpbufsz();
			if (writeLength == 0) {
				writeLength = 1024;
			}
		}
		RandomAccessFile fis = new RandomAccessFile(file, "r");
		FileChannel fc = fis.getChannel();
		int startByte = 0;
		long fileSize = fc.size();

		if (m_ClientCheckPoint > 0) {
			Log.d("@@@", "sending partial data");
			startByte = m_ClientCheckPoint;
			fileSize = fc.size() - m_ClientCheckPoint;
		}
		else {
			Log.d("@@@", "sending all data");			
		}

		int totalWriteSize = (int)Config.roundUp(fileSize, writeLength);
		long totalWritten = 0;

		// E.g. a 3500-byte file with checkpoint 1000 and chunk 1024 sends bytes 1000 to 3499 as
		// 1024, 1024 and 452.
		while (totalWritten < fileSize) {
			int bytesWritten = 0;
			long remainingBytes = fileSize - totalWritten;
			int writeSize = writeLength;

			if (remainingBytes < writeLength) {
				writeSize = (int)remainingBytes;
			}

			Log.d("@@@", "WRITE START =" + startByte + " WRITE=" + writeSize);

			do
			{
				socketChannel.register(selector, SelectionKey.OP_WRITE);
				Log.d("@@@", "1 BEFORE WRITE SELECT -->" + ipTransferTimeout);
				selector.select(ipTransferTimeout);
				Log.d("@@@", "1 AFTER WRITE SELECT -->" + ipTransferTimeout);
				Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
				// A timeout closes the connection; the outbound .bz2 stays on disk so a later
				// session can resume it.
				if (!selectedKeys.hasNext()) {
					// timed out; the outbound file stays for a later resume
					commander.appendLog("Failed to send data to the device while sending file, disconnecting.");
					disconnect();
					return;
				}
				SelectionKey key = selectedKeys.next();
				selectedKeys.remove();
				// Maps only the unsent rest of the current chunk, so a partial socket write is
				// continued at the right offset on the next pass.
				MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 
					startByte + bytesWritten, writeSize - bytesWritten);
				byteBuffer.clear();
				int written = socketChannel.write(byteBuffer);
				bytesWritten += written;

				if (written > 0) {
					Log.d("@@@", "written=" + bytesWritten); 
				}							

			} while (bytesWritten < writeSize);

			// Progress is reported before this chunk is counted, so it shows the share finished
			// before the chunk.
			commander.setMailProgress((float)totalWritten / (float)fileSize);
			totalWritten += writeSize;
			startByte += writeSize;
		}

		Log.d("@@@", "done send");
		commander.setMailProgress(0);
		socketChannel.register(selector, SelectionKey.OP_READ);
		tag = ackSend;
		handleServerResponse();
	}

	/**
	 * Persistent counter in the default shared preferences: e.g. a stored 7 returns "outbound.7"
	 * and stores 8.
	 */
	private String getNextOutgoingFileName() {
		Context context = XGateApplication.CONTEXT;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int fileIndex = settings.getInt("nextOutboundFileIndex", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("nextOutboundFileIndex", fileIndex + 1).commit();
		return "outbound." + fileIndex;
	}

	/**
	 * Packs the outgoing mail queue and any remote-fetch commands into one file and
	 * bzip2-compresses it into the outbound directory; an existing outbound .bz2 makes it do
	 * nothing, so that file is resent instead.
	 */
	private void compressOutgoingMail() throws IOException, CompressorException {
		ArrayList<File> files = filesByModDate();


		if (files.size() > 0) {
			// we still have a bz2 file to send, just send
		} else {
			// A newly packed file has never reached the server, so any old upload checkpoint no
			// longer applies.
			m_ClientCheckPoint = 0;
			// no files, compress
			File fileToSend = null;
			File outgoingMailFolder = null;

			if (this.commander.isSendReceiveMailMode()) {
				Log.d("@@@", "IN compressOutgoingMail");
				fileToSend = new File(Config.MAIL_OUTBOUND_BZ2_DIR + "/" + getNextOutgoingFileName());
				outgoingMailFolder = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
			}

			if (this.commander.isSendReceiveWeatherMode()) {
				Log.d("@@@", "IN compressOutgoingWeather");
				fileToSend = new File(Config.WEATHER_OUTBOUND_DIR + "input_none.JSON");
				outgoingMailFolder = new File(Config.WEATHER_OUTBOUND_BZ2_DIR);
			}

			// getNextOutgoingFileName has already advanced the counter, so a run that returns
			// early below still uses up an index.
			File outputFile = new File(fileToSend.getAbsolutePath() + ".bz2");
			File[] mailFiles = outgoingMailFolder.listFiles();

			boolean hasRemoteServerWork = userAccount.isRemoteFetchEnabled() && 
				Config.REMOTE_SERVERS.size() > 0;
			if (mailFiles.length == 0 && !hasRemoteServerWork) {
				return;
			}

			FileOutputStream fos = new FileOutputStream(fileToSend, false);
			FileChannel fc = fos.getChannel();
			long startByte = fc.position();
			Log.d("@@@", "INITIAL startByte=" + startByte);

			for (File f : mailFiles) {
				Log.d("@@@", "PROCESS MAIL/WEATHER FILE -->" + f.getName() + " length =" + f.length());

				StringBuffer headerString = new StringBuffer();
				// Each queued file becomes a line "<name> <length>\n" followed by its raw bytes;
				// e.g. a 300-byte file "m1" takes a 7-byte header at offset 0 and data at 7 to
				// 306.
				headerString.append(f.getName() + " " + f.length() + "\n");
				Log.d("@@@", "headerString=" + headerString);
				ByteBuffer buffer = ByteBuffer.allocate(headerString.length()); 
				buffer.clear();
				buffer.put(headerString.toString().getBytes()); // Now buffer is ready for reading

				buffer.flip();

				Log.d("@@@", "POSITION BEFORE HEADER=" + fc.position());
				int written = fc.write(buffer); 
				Log.d("@@@", "wrote header bytes=" + written);
				Log.d("@@@", "POSITION AFTER HEADER=" + fc.position());

				startByte += written;
				RandomAccessFile fis = new RandomAccessFile(f, "r");
				FileChannel rc = fis.getChannel();

				long fileSize = f.length();
				long bytesSent = 0;
				long startWriteByte = startByte;
				Log.d("@@@", "startByte to write=" + startByte);

				while (bytesSent < f.length()) {
					Log.d("@@@", "POSITION BEFORE DATA=" + fc.position());
					// Copies the file's bytes at an explicit offset of the packed file.
					bytesSent += fc.transferFrom(rc, startWriteByte, (int)fileSize);
					Log.d("@@@", "POSITION AFTER DATA=" + fc.position());
					Log.d("@@@", "wrote ======>" + bytesSent); 
					startWriteByte += bytesSent;

					// A cancel while packing closes the connection and returns without
					// compressing, leaving the partial uncompressed file.
					if (commander.isCancelled()) {
						Log.d("@@@", "canceling");
						disconnect();
						return;
					}
				}

				// transferFrom leaves fc's own position unchanged, so it is moved past the copied
				// data before the next header is written.
				fc.position(startWriteByte);
				Log.d("@@@", "wrote data bytes=" + bytesSent);
				rc.close();

				// Weather sources are deleted once packed; mail queue files stay until
				// deleteOutgoingFiles runs after the server's ACK.
				if (this.commander.isSendReceiveWeatherMode()) {
					f.delete();
				}

				Log.d("@@@", "DELETED ORIGINAL FILE -->" + f);
				startByte = startWriteByte; 
			}

			// write out the remote commands if enabled

			Log.d("@@@", "REMOTE SERVER enabled=" + userAccount.isRemoteFetchEnabled());
			Log.d("@@@", "REMOTE SERVER size=" + Config.REMOTE_SERVERS.size());

			if (userAccount.isRemoteFetchEnabled() && Config.REMOTE_SERVERS.size() > 0) {
				String emailAddress = userAccount.getUsername() + "@" + userAccount.getDomain();
				StringBuffer buffer = new StringBuffer();

				for (RemoteServer server : Config.REMOTE_SERVERS) {
					String protocol = "POP3";
					// Account types 1, 3 and 4 are polled as IMAP, any other type as POP3.
					if (server.getAccount_type() == 1 || 
						server.getAccount_type() == 3 || 
						server.getAccount_type() == 4) {
						protocol = "IMAP";					
					}

					String serverString = String.format("poll %s protocol %s port %d username \"%s\" password \"%s\" to %s", 
						server.getHost(), 
						protocol, 
						server.getPort(), 
						server.getUsername(), 
						server.getPassword(), 
						emailAddress);

					if (server.isSsl()) {
						serverString += " ssl";
					}

					buffer.append(serverString + "\n");
				}

				byte[] remoteCommands = buffer.toString().getBytes();
				// Header line "<address> <byte count> fetch <async> <debug> <count>"; the byte
				// count covers the poll lines that follow it.
				String commandString = String.format("%s %d fetch %d %d %d\n", 
					emailAddress, 
					remoteCommands.length,
					userAccount.isRemoteFetchAsync() ? 1 : 0,
					userAccount.isRemoteFetchDebug() ? 1 : 0,
					userAccount.getRemoteFetchNum());

				Log.d("@@@", "REMOTE HEADER=" + commandString);
				ByteBuffer commandBuffer = ByteBuffer.allocate(commandString.length()); 
				commandBuffer.clear();
				commandBuffer.put(commandString.toString().getBytes()); // Now buffer is ready for reading
				commandBuffer.flip();
				fc.write(commandBuffer); 

				// the remote commands hold account passwords, so only their count is logged
				Log.d("@@@", "REMOTE COMMANDS count=" + Config.REMOTE_SERVERS.size());
				ByteBuffer remoteCommandBuffer = ByteBuffer.allocate(remoteCommands.length);
				remoteCommandBuffer.clear();
				remoteCommandBuffer.put(remoteCommands);
				remoteCommandBuffer.flip();
				fc.write(remoteCommandBuffer);
			}

			fc.close();

			Log.d("@@@", "TOTAL UNCOMPRESSED FILE=" + fileToSend.length());

			// The uncompressed packed file is deleted once the .bz2 copy is written.
			OutputStream out = new FileOutputStream(outputFile);
			CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.BZIP2, out);
			InputStream in = new FileInputStream(fileToSend);
			IOUtils.copy(in, cos);
			cos.close();
			in.close();

			Log.d("@@@", "TOTAL COMPRESSED FILE=" + outputFile.length());
			Log.d("@@@", "DELETE UNCOMPRESSED FILE -->" + fileToSend.getAbsolutePath() + " length =" + fileToSend.length());
			fileToSend.delete();
		}
	}

	/**
	 * Compresses input.JSON into input.JSON.bz2 and deletes the source; an empty or missing
	 * input.JSON means an earlier attempt already compressed it, so the existing .bz2 is left for
	 * sending.
	 */
	private void compressOutgoingWeather() throws IOException, CompressorException {
		Log.d("@@@", "IN compressOutgoingWeather");
		File fileToSend = new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON");
		Log.d("@@@", "TOTAL UNCOMPRESSED FILE=" + fileToSend.length());

		if (fileToSend.length() > 0) {
			File outputFile = new File(fileToSend.getAbsolutePath() + ".bz2");
			OutputStream out = new FileOutputStream(outputFile);
			CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream(CompressorStreamFactory.BZIP2, out);
			InputStream in = new FileInputStream(fileToSend);
			IOUtils.copy(in, cos);
			cos.close();
			in.close();
			Log.d("@@@", "TOTAL COMPRESSED FILE=" + outputFile.length());
			Log.d("@@@", "DELETE UNCOMPRESSED FILE -->" + fileToSend.getAbsolutePath() + " length =" + fileToSend.length());

			fileToSend.delete();
		} else {
			File outputFile = new File(fileToSend.getAbsolutePath() + ".bz2");
			Log.d("@@@", "RETRY : COMPRESSED FILE ALREADY THERE");
			Log.d("@@@", "TOTAL COMPRESSED FILE=" + outputFile.length());
		}
	}

	/**
	 * Deletes the sent .bz2 files and every queued mail file not modified after the sent file was
	 * last modified; mail queued later is kept for the next session. bz2Files must not be empty.
	 */
	private void deleteOutgoingFiles() {
		// mail queued after the sent file was made is not in it
		long sentFileTime = bz2Files.get(0).lastModified();
		bz2Files.clear();
		DeleteOutboundRestartFile();

		File outgoingMailFolder = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
		File[] mailFiles = outgoingMailFolder.listFiles();

		for (File f : mailFiles) {
			if (f.lastModified() > sentFileTime) {
				continue;
			}
			Log.d("@@@", "DELETE MAIL FILE -->" + f.getName() + " length =" + f.length());
			f.delete();
		}
	}

	//copy the source file into the destination  
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];  
		while(true) {  
			int bytesRead = in.read(buffer);  
			if(bytesRead == -1) break;  
			out.write(buffer, 0, bytesRead);  
		}  
	}

	/**
	 * Reads the whole file into an array sized from its length and throws if fewer bytes could be
	 * read.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int)length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
			&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "+file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	/**
	 * Closes and nulls both the channel and the selector, so it must only be called while they are
	 * open: a second call reaches close() on a null field.
	 */
	private void disconnect() throws IOException {
		status = ConnectionStatus.loggingOff;
		socketChannel.close();
		selector.close();
		socketChannel = null;
		selector = null;
	}

	/**
	 * Compressed and uncompressed inbound mail both use fixed names in the same directory, so each
	 * session overwrites the previous ones.
	 */
	private String getInboundFilePath(boolean compressedFile) {
		if (compressedFile) {
			return Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml.bz2";
		} else {
			return Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml";
		}
	}

	/**
	 * Compressed and uncompressed weather output go to two different directories.
	 */
	private String getInboundWeatherFilePath(boolean compressedFile) {
		if (compressedFile) {
			return Config.WEATHER_INBOUND_BZ2_DIR + "output.JSON.bz2";
		} else {
			return Config.WEATHER_INBOUND_DIR + "output.JSON";
		}
	}

	/**
	 * Works out the resume offset for the inbound file and sends xget with it; the download and
	 * everything after it run inside the sendToServer call.
	 */
	private void receiveMail() throws IOException, CompressorException, CompletedException {
		status = ConnectionStatus.fetchingFromServer;
		String messageString = null;
		commander.appendLog("receiving mail from server");
		if (this.m_ServerNumberOfEmails > 200) {
			commander.appendLog("--> WARNING");
			commander.appendLog(String.format("The server will take a while to process %d messages for delivery, please wait", m_ServerNumberOfEmails));
		}
		String incomingFile = getInboundFilePath(true);
		File file = new File(incomingFile);
		boolean fileExists = file.exists();

		if (m_ServerCheckPoint > 0) {
			// A partial file on disk overrides the server's checkpoint, e.g. server 4000 and a
			// local file of 3500 bytes gives "xget 3500".
			if (fileExists) {
				m_ServerCheckPoint = file.length();
				Log.d("@@@", "1 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
			}
			else {
				Context context = XGateApplication.CONTEXT;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				int lastDownloadCheckSum = settings.getInt("lastDownloadCheckSum", -1);
				// Without a local file, the server checkpoint is matched against the stored
				// lastDownloadCheckSum; if equal, that value is sent in xack without waiting,
				// otherwise the download restarts from 0.
				if (lastDownloadCheckSum == m_ServerCheckPoint) {
					Log.d("@@@", "repeating login for receive state");
					messageString = String.format("xack %d\r\n", lastDownloadCheckSum);
					sendToServer(messageString, noResponseNeeded);
					messageString = 
						"sent xack";
					commander.appendLog(messageString);
				}
				else {
					m_ServerCheckPoint = 0;
					Log.d("@@@", "2 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
				}
			}	
		}

		Log.d("@@@", "status -->"  + status);

		if (status == ConnectionStatus.loggingOff) { 
			// already logging off, skip xget
			Log.d("@@@", "SKIP XGET");
		}
		else {

			Log.d("@@@", "BEFORE XGET HERE");

			// not resuming, discard any stale inbound file
			if (m_ServerCheckPoint == 0 && fileExists) {
				try {
					Log.d("@@@", "DELETE INBOUND FILE");
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			messageString = String.format("xget %d\r\n", m_ServerCheckPoint);
			sendToServer(messageString, serverCommandReceive);
			Log.d("@@@", "SEND XGET HERE");
			messageString = 
				"sending -->" + messageString;
			commander.appendLog(messageString);
		}
	}

	/**
	 * Accepts a reply starting with "chk" and reads the fields that follow by position; all five
	 * values are zeroed first, so a short or failed reply leaves zeros.
	 */
	private boolean parseLoginReply(String message) {
		m_ServerIniCheckSum = 0; 
		m_ClientPreviousDownloadCheckSum = 0;
		m_ServerNumberOfEmails = 0;
		m_ClientCheckPoint = 0;
		m_ServerCheckPoint = 0;
		Log.d("@@@", "3 SET m_ServerCheckPoint=" + m_ServerCheckPoint);

		String[] components = message.split(" ");

		if (!components[0].equals("chk")) {
			commander.appendLog("Failed to log on to the server: " + message);
			return false;
		} 

		// fields after "chk", by position
		int i = 1;
		for (String c : components) {
			// i counts from 1 at "chk", so e.g. "chk 0 300 5 1234 777" gives server checkpoint 0,
			// client checkpoint 300, 5 messages, previous checksum 1234 and INI checksum 777;
			// extra fields are ignored and non-numeric ones throw.
			switch(i++) {
			case 2:
				m_ServerCheckPoint = Integer.parseInt(c);
				Log.d("@@@", "4 SET m_ServerCheckPoint=" + m_ServerCheckPoint);
				Log.d("@@@", "m_ServerCheckPoint " + m_ServerCheckPoint);
				break;
			case 3:
				m_ClientCheckPoint = Integer.parseInt(c);
				Log.d("@@@", "m_ClientCheckPoint " + m_ClientCheckPoint);
				break;
			case 4:
				m_ServerNumberOfEmails = Integer.parseInt(c);
				Log.d("@@@", "m_ServerNumberOfEmails " + m_ServerNumberOfEmails);
				break;
			case 5:
				m_ClientPreviousDownloadCheckSum = Integer.parseInt(c);
				Log.d("@@@", "m_ClientPreviousDownloadCheckSum " + 
					m_ClientPreviousDownloadCheckSum);
				break;
			case 6:
				m_ServerIniCheckSum = Integer.parseInt(c);
				Log.d("@@@", "m_ServerIniCheckSum " + m_ServerIniCheckSum);
				break;
			default:
				break;
			}
		}

		return true;
	}

	/**
	 * Drops the head of bz2Files and deletes that file, returning the new head or null when the
	 * list is empty; a failed delete is only logged.
	 */
	private File nextFileToSend() {
		File old_file = bz2Files.remove(0); // this deletes the top file in the ArrayList and returns it
		if (!old_file.delete()) { // File.delete() actually deletes the file
			Log.d("@@@", "could not remove file:" + old_file.getName());
		}

		if (bz2Files.size() > 0) {
			return bz2Files.get(0);
		}
		return null;
	}

	/**
	 * Returns the number between "outbound" and ".bz2" when the whole name matches, e.g. 12 for
	 * outbound12.bz2, otherwise 0.
	 */
	private int bzFileNumber(File file) {
		String fileNumberRegexps = "outbound(\\d+)\\.bz2$";
		Pattern fileNumberPattern = Pattern.compile(fileNumberRegexps);
		Matcher fileNumberMatcher = fileNumberPattern.matcher(file.getName());
		int bzFileNum = 0;

		if (fileNumberMatcher.matches()) {
			String fileNum = fileNumberMatcher.group(1);
			bzFileNum = Integer.parseInt(fileNum);
		}

		Log.d("@@@", "bzFileNumber=" + bzFileNum + " for file:" + file.getName());	
		return bzFileNum;
	}

	private void moveMessagesToSentFolder(int maxIndex) {
	}
}
