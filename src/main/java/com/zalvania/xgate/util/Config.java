/*
 * Keeps app-wide settings as static state: fixed option lists, private storage directories created
 * when the class loads, server settings read from a bundled properties asset, and the routers,
 * config hosts and web proxy hosts parsed from an INI file chosen by app type. Loading the class
 * builds paths from the package name, so XGateApplication.CONTEXT must already be set. loadRouters
 * must run before getCurrentRouter, and loadRemoteServers before saveRemoteServer or
 * deleteRemoteServer, because those read lists that only the loaders fill. Remote servers and the
 * chosen router are stored as Gson JSON in the default shared preferences.
 */
package com.zalvania.xgate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.ConfigServer;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.RemoteServerWrapper;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.WebPort;
import com.zalvania.xgate.data.XGateRouter;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class Config {
	private static final String TWITTER_KEY_IRIDIUM = "YOUR_IRIDIUM_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_SECRET_IRIDIUM = "YOUR_IRIDIUM_TWITTER_CONSUMER_SECRET";
	private static final String TWITTER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static String[] REMOTE_SERVER_ACCOUNT_TYPES = { "POP", "IMAP", "Secure POP", "Secure IMAP", "AOL", "MSN", "Hotmail", "Yahoo!", "AT&T", "GMail",};
	public static String[] SIZE_LIMITS = { "10", "25", "35", "50", "75", "100", "150", "200", "300", "500", "1000" };
	public static String[] SMS_PHONE_TYPES = { "None", "Iridium", "Globalstar", "Isatphone Pro", "Thuraya", "Pivotel", };
	public static String[] SMS_IRIDIUM_PHONE_TYPES = { "Iridium", "Pivotel", };
	public static String[] SMS_SATFI_TYPES = { "Globalstar", };
	/**
	 * Keyed by ISP name, so an ISP name that appears twice keeps only the last router here, while
	 * ROUTERS_IN_ORDER keeps both; loadRouters clears and refills both.
	 */
	public static HashMap<String, XGateRouter> ROUTERS = new HashMap<String, XGateRouter>();
	public static ArrayList<XGateRouter> ROUTERS_IN_ORDER = new ArrayList<XGateRouter>();
	/**
	 * Stays null until loadRemoteServers runs, so saveRemoteServer and deleteRemoteServer throw if
	 * they are called first.
	 */
	public static ArrayList<RemoteServer> REMOTE_SERVERS = null;
	public static RemoteServerWrapper REMOTE_SERVER_WRAPPER = new RemoteServerWrapper();
	public static ArrayList<String> CONFIG_PORTS = new ArrayList<String>();
	public static ArrayList<ConfigServer> CONFIG_HOSTS = new ArrayList<ConfigServer>();
	public static ArrayList<ConfigServer> WEB_HOSTS = new ArrayList<ConfigServer>();
	/**
	 * Filled once by the static block; loadRouters never clears it, so index 0 is always the 3119
	 * port that loadRouters uses as the default proxy port.
	 */
	public static ArrayList<WebPort> WEB_PORTS = new ArrayList<WebPort>();
	private static Properties properties = new Properties();
	static {
		// A single try covers every step, so the first exception stops all the steps after it: if
		// prefs.properties fails to load, the weather directories are neither named nor created.
		try {
			WebPort port1 = new WebPort();
			port1.setPort("3119");
			port1.setDescription("Maximum Compression");
			Config.WEB_PORTS.add(port1);
			WebPort port2 = new WebPort();
			port2.setPort("3120");
			port2.setDescription("Standard Compression");
			Config.WEB_PORTS.add(port2);
			WebPort port3 = new WebPort();
			port3.setPort("3121");
			port3.setDescription("Minimal Compression");
			Config.WEB_PORTS.add(port3);
			// Assigning fields declared further down is legal here because those fields have no
			// initializer; adding one such as "= null" would overwrite these values once the block
			// has run.
			TOP_MAIL_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/xmail/";
			INI_FILE_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/ini/";
			TMP_STORAGE_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/storage/";
			OUTGOING_MAIL_QUEUE_DIR =  Config.TOP_MAIL_DIR + "outqueue/"; 
			File directory = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
			directory.mkdirs();
			MAIL_OUTBOUND_BZ2_DIR =  Config.TOP_MAIL_DIR + "outboundbz2/"; 
			directory = new File(Config.MAIL_OUTBOUND_BZ2_DIR);
			directory.mkdirs();
			MAIL_INBOUND_BZ2_DIR =  Config.TOP_MAIL_DIR + "inboundbz2/"; 
			directory = new File(Config.MAIL_INBOUND_BZ2_DIR);
			directory.mkdirs();
			directory = new File(Config.INI_FILE_DIR);
			directory.mkdirs();
			directory = new File(Config.TMP_STORAGE_DIR);
			directory.mkdirs();
			POP_MAIL_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/popmail/";
			directory = new File(Config.POP_MAIL_DIR);
			directory.mkdirs();
			BIGMAIL_IN_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/bigmail/in/";
			directory = new File(Config.BIGMAIL_IN_DIR);
			directory.mkdirs();
			BIGMAIL_OUT_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/bigmail/out/";
			directory = new File(Config.BIGMAIL_OUT_DIR);
			directory.mkdirs();
			// Source of the server.* keys that getServerIp, getServerName and getServerPort read.
			properties.load(XGateApplication.CONTEXT.getAssets().open("prefs.properties"));
			Config.TOP_WEATHER_DIR = "/data/data/" + XGateApplication.CONTEXT.getPackageName() + "/xweather/";
			Config.WEATHER_OUTBOUND_DIR = Config.TOP_WEATHER_DIR + "outbound/";
			directory = new File(Config.WEATHER_OUTBOUND_DIR);
			directory.mkdirs();
			Config.WEATHER_OUTBOUND_BZ2_DIR = Config.TOP_WEATHER_DIR + "outboundbz2/";
			directory = new File(Config.WEATHER_OUTBOUND_BZ2_DIR);
			directory.mkdirs();
			Config.WEATHER_INBOUND_BZ2_DIR = Config.TOP_WEATHER_DIR + "inboundbz2/";
			directory = new File(Config.WEATHER_INBOUND_BZ2_DIR);
			directory.mkdirs();
			Config.WEATHER_INBOUND_DIR = Config.TOP_WEATHER_DIR + "inbound/";
			directory = new File(Config.WEATHER_INBOUND_DIR);
			directory.mkdirs();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Holds the position in ROUTERS_IN_ORDER that getCurrentRouter falls back to; loadRouters
	 * overwrites it when it finds the ISP named "Network Connection".
	 */
	public static int NETWORK_CONNECTION_INDEX = 0;
	public static int IP_CONNECTION_TIMEOUT = 1000;
	public static String TOP_MAIL_DIR;
	public static String INI_FILE_DIR;
	public static String TMP_STORAGE_DIR;
	public static String OUTGOING_MAIL_QUEUE_DIR;
	public static String MAIL_OUTBOUND_BZ2_DIR;
	public static String MAIL_INBOUND_BZ2_DIR;
	public static String POP_MAIL_DIR;
	public static String BIGMAIL_IN_DIR;
	public static String BIGMAIL_OUT_DIR;
	public final static boolean DEBUG_WEATHER = false;
	public static String TOP_WEATHER_DIR;
	public static String WEATHER_OUTBOUND_DIR;
	public static String WEATHER_OUTBOUND_BZ2_DIR;
	public static String WEATHER_INBOUND_BZ2_DIR;
	public static String WEATHER_INBOUND_DIR;
	public static String CURRENT_LOCATION_NAME = "My Location";
	public static String ICON_PARAMETER = "ICON";
	public static String JSON_FILE_PARSING_ERROR = "Parsing error";
	public static String SDCARD_OUTPUT_FILE_DIRECTORY = "/Download/";
	public static String getServerIp() {
		return properties.getProperty("server.ipaddress");
	}
	public static String getServerName() {
		return properties.getProperty("server.name");
	}
	public static int getServerPort() {
		// Integer.parseInt throws NumberFormatException if server.port is missing (null) or not a
		// number.
		return Integer.parseInt(properties.getProperty("server.port"));
	}
	/**
	 * Selects the Iridium or the default consumer key by app type; getTwitterSecret must make the
	 * same choice so that key and secret stay paired.
	 */
	public static String getTwitterKey() {
		if(XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
			return Config.TWITTER_KEY_IRIDIUM;
		}
		else {
			return Config.TWITTER_KEY;
		}
	}
	public static String getTwitterSecret() {
		if(XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
			return Config.TWITTER_SECRET_IRIDIUM;
		}
		else {
			return Config.TWITTER_SECRET;
		}
	}
	/**
	 * The same name is used for the bundled asset and for the local copy, so each app type reads
	 * and keeps its own file.
	 */
	public static String getIniFileName() {
		if(XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) { return "iridium.ini"; }
		else if(XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) { return "globalstar.ini"; }
		else if(XGateApplication.APP_TYPE == XGateApplication.XGateAppType.X5GATE) { return "x5gate.ini"; }
		else { return "xgate.ini"; }
	}
	public static String getIniFilePath() {
		return Config.INI_FILE_DIR + "/" + Config.getIniFileName();
	}
	public static String getIniCompressedFilePath() {
		return Config.INI_FILE_DIR + "/" + Config.getIniFileName() + ".bzip2";
	}
	/**
	 * Clearing the lists first means repeated calls rebuild them rather than appending duplicates;
	 * any exception is printed and leaves the lists partly filled.
	 */
	public static void loadRouters() {
		try {
			Config.ROUTERS.clear();
			Config.CONFIG_HOSTS.clear();
			Config.CONFIG_PORTS.clear();
			Config.WEB_HOSTS.clear();
			Config.ROUTERS_IN_ORDER.clear();
			InputStream is = null;
			
			String iniFilePath = Config.getIniFilePath();
			File file = new File(iniFilePath);
			// On first run the bundled asset is copied into the INI directory; every later run
			// reads that local copy, so changes to it persist and the asset is not read again.
			if(!file.exists()) {
				is = XGateApplication.CONTEXT.getAssets().open(Config.getIniFileName());
				Log.d("DB", "@@@ INI FILE NOT EXISTS-->" + iniFilePath);
				FileOutputStream fos = new FileOutputStream(iniFilePath);
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) 
				{
					fos.write(buf, 0, len);
				}
				fos.flush();
				fos.close();
				is.close();
			}
			else {
				Log.d("DB", "@@@ INI FILE EXISTS-->" + iniFilePath);
			}
		
			is = new FileInputStream(iniFilePath);
			IniProperties ini = new IniProperties();
			ini.load(is);
			is.close();
			// HOSTS and XWEB entries are read through getOrderedListForSection, while PORTS and
			// ISPS are walked with the properties iterator.
			ArrayList<String> hosts = ini.getOrderedListForSection("HOSTS");
			for(String host : hosts) {
				String hostIp = ini.getProperty("HOSTS", host);
				ConfigServer server = new ConfigServer();
				Log.d("@@", "HOSTS HOST -->" + host);
				Log.d("@@", "HOSTS ITEM -->" + hostIp);
				server.setServer_ip(hostIp);
				server.setServer_name(host);
				Config.CONFIG_HOSTS.add(server);
			}
			Iterator<String> keysIterator = ini.properties("PORTS");
			while(keysIterator.hasNext()) {
				String item = keysIterator.next();
				String port = ini.getProperty("PORTS", item);
				Log.d("@@", "PORTS ITEM -->" + port);
				Config.CONFIG_PORTS.add(port);
			}
			ArrayList<String> xweb = ini.getOrderedListForSection("XWEB");
			for(String host : xweb) {
				String hostIp = ini.getProperty("XWEB", host);
				ConfigServer server = new ConfigServer();
				Log.d("@@", "XWEB HOST -->" + host);
				Log.d("@@", "XWEB ITEM -->" + hostIp);
				server.setServer_ip(hostIp);
				server.setServer_name(host);
				Config.WEB_HOSTS.add(server);
			}
			// If no web proxy server is stored, the first XWEB host and the first web port are
			// saved as defaults; with an empty XWEB section, get(0) throws and ISP loading is
			// skipped.
			UserAccount account = new UserAccount();
			if(account.getWebProxyServer() == null) {
				account.setWebProxyServer(Config.WEB_HOSTS.get(0).getServer_ip());
				account.setWebProxyIndex(0);
				account.setWebProxyPort(Config.WEB_PORTS.get(0).getPort());
				account.setWebPortIndex(0);
				account.save();
			}
			int index = 0;
			keysIterator = ini.properties("ISPS");
			while(keysIterator.hasNext()) {
				String item = keysIterator.next();
				String isp = ini.getProperty("ISPS", item);
				// Records the current index before the protocol check, so it points to this
				// router's slot only if the router is then accepted.
				if(isp.equals("Network Connection")) {
					Config.NETWORK_CONNECTION_INDEX = index;
				}
				Log.d("@@", "ISP -->" + item);
				Log.d("@@", "ISP ITEM -->" + isp);
				if(isp != null) {
					XGateRouter router = new XGateRouter();
					router.setIndex(index);
					router.setName(isp);
					// The ISP key must parse as an integer, for example "3" gives router type 3; a
					// key that does not parse throws and ends loading for this ISP and every ISP
					// after it.
					router.setRouterType(Integer.parseInt(item));
					// Settings for each ISP are read from the INI section named after the ISP's
					// display name, not after its key.
					String proto = ini.getProperty(isp, "ipproto");
					// Only the wxa, ccp, at, network and maxwell protocols make a router; any
					// other protocol, or none, skips the ISP and leaves index unchanged.
					if(proto != null && (proto.equals("wxa")||proto.equals("ccp")||proto.equals("at")||proto.equals("network")||proto.equals("maxwell"))) {
						if(proto != null) {
							router.setIpproto(proto);
						}
						String dialno = ini.getProperty(isp, "dialno");
						if(dialno != null) {
							router.setDialno(dialno);
						}
						String ipdialchat = ini.getProperty(isp, "ipdialchat");
						if(ipdialchat != null) {
							router.setIpdialchat(ipdialchat);
						}
						String ipdischat = ini.getProperty(isp, "ipdischat");
						if(ipdischat != null) {
							router.setIpdischat(ipdischat);
						}
						String ipdialno = ini.getProperty(isp, "ipdialno");
						if(ipdialno != null) {
							router.setIpdialno(ipdialno);
						}
						String ipdialport = ini.getProperty(isp, "ipdialport");
						// The numeric settings go through parseInt, so a value that does not parse
						// aborts the rest of the load; the boolean settings use parseBoolean,
						// which gives false for anything but "true".
						if(ipdialport != null) {
							router.setIpdialport(Integer.parseInt(ipdialport));
						}
						String ipconto = ini.getProperty(isp, "ipconto");
						if(ipconto != null) {
							router.setIpconto(Integer.parseInt(ipconto));
						}
						String ipxferto = ini.getProperty(isp, "ipxferto");
						if(ipxferto != null) {
							router.setIpxferto(Integer.parseInt(ipxferto));
						}
						String ipbufsz = ini.getProperty(isp, "ipbufsz");
						if(ipbufsz != null) {
							router.setIpbufsz(Integer.parseInt(ipbufsz));
						}
						String override = ini.getProperty(isp, "override");
						if(override != null) {
							router.setOverride(Boolean.parseBoolean(override));
						}
						String network = ini.getProperty(isp, "network");
						if(network != null) {
							router.setNetwork(Boolean.parseBoolean(network));
						}
						String username = ini.getProperty(isp, "username");
						if(username != null) {
							router.setUsername(username);
						}
						String password = ini.getProperty(isp, "password");
						if(password != null) {
							router.setPassword(password);
						}
						Config.ROUTERS.put(isp, router);
						Config.ROUTERS_IN_ORDER.add(router);
						Log.d("@@", "ROUTER -->" + router);
						// index follows the position in ROUTERS_IN_ORDER, so skipped ISPs don't count
						++index;
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * With nothing stored yet, the default wrapper built at class load is written out, so later
	 * reads find JSON.
	 */
	public static void loadRemoteServers() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		String json = preferences.getString("remote_server_wrapper", null);
		Gson gson = new Gson();
		if(json == null) {
			Config.saveRemoteServers();
		}
		else {
			// Gson builds a new wrapper, replacing the one held before.
			Config.REMOTE_SERVER_WRAPPER = gson.fromJson(json, RemoteServerWrapper.class);
		}
		Config.REMOTE_SERVERS = Config.REMOTE_SERVER_WRAPPER.getRemoteServers();
		Log.d("@@@", "GOT REMOTE SERVERS -->" + Config.REMOTE_SERVERS.getClass().getName());
	}
	/**
	 * contains and remove use the server's equals, so saving an equal server replaces the old
	 * entry and moves it to the end of the list.
	 */
	public static void saveRemoteServer(RemoteServer server) {
		if(Config.REMOTE_SERVERS.contains(server)) {
			Config.REMOTE_SERVERS.remove(server);
		}
		Config.REMOTE_SERVERS.add(server);
		Config.saveRemoteServers();
	}
	/**
	 * Ceiling division for positive numbers: roundUp(10, 4) = (10 + 3) / 4 = 3, and roundUp(8, 4)
	 * = 11 / 4 = 2; div must not be zero.
	 */
	public static long roundUp(long num, long div) {
	    return (num + div - 1) / div;
	}
	public static void deleteRemoteServer(RemoteServer server) {
		if(Config.REMOTE_SERVERS.contains(server)) {
			Config.REMOTE_SERVERS.remove(server);
		}
		Config.saveRemoteServers();
	}
	/**
	 * Serializes REMOTE_SERVER_WRAPPER as a whole; commit writes synchronously, so callers block
	 * until it is stored.
	 */
	private static void saveRemoteServers() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		Gson gson = new Gson();
		String json = gson.toJson(Config.REMOTE_SERVER_WRAPPER);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("remote_server_wrapper", json);
		editor.commit();
	}
	public static void setCurrentRouter(XGateRouter router) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		Gson gson = new Gson();
		String json = gson.toJson(router);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("router", json);
		editor.commit();
	}
	/**
	 * Gson returns a new router object on each call, not the instance held in ROUTERS, so changes
	 * to the result need setCurrentRouter to persist.
	 */
	public static XGateRouter getCurrentRouter() {
		XGateRouter router;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		String json = preferences.getString("router", null);
		Gson gson = new Gson();
		if(json == null) {
			// With nothing stored, the default is the router at NETWORK_CONNECTION_INDEX, which is
			// then stored; loadRouters must have filled ROUTERS_IN_ORDER before this, or get
			// throws.
			router = Config.ROUTERS_IN_ORDER.get(Config.NETWORK_CONNECTION_INDEX);
			json = gson.toJson(router);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("router", json);
			editor.commit();
		}
		else {
			router = gson.fromJson(json, XGateRouter.class);
		}
		return router;
	}
	/**
	 * Does blocking network I/O with a 10 second connect timeout, so it must run off the main
	 * thread; on Android the main thread raises a runtime exception that the IOException catch
	 * does not handle.
	 */
	public static boolean isReachable() {
		ConnectivityManager cm = (ConnectivityManager)XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false at once when no network is active, before any request is made.
		if(info == null || !info.isConnected()) {
			return false;
		}
	    try {
	        URL url = new URL("http://www.google.com");
	        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
	        urlc.setRequestProperty("User-Agent", "Android Application");
	        urlc.setRequestProperty("Connection", "close");
	        urlc.setConnectTimeout(10000); 
	        urlc.connect();
	        // Only a 200 status counts as reachable; any other code, or an IOException, gives
	        // false.
	        return (urlc.getResponseCode() == 200);
	    } catch (IOException e) {
	        Log.e("Reachability", e.getMessage());         
	        return false;
	    } 
	}
}
