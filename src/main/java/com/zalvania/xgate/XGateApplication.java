/*
 * Application subclass that sets up process-wide static settings when the app starts. onCreate
 * reads the version, domain, homepage, app type, ports, provider URIs and reconnect options from
 * package info and string resources, hands itself to the K9 base, loads routers and remote
 * servers, and starts the SMTP service. The POP service starts later, through startPopService, and
 * only once the stored account has a name, username and password. Other classes read these statics
 * and CONTEXT, so the values are usable only after onCreate has run. The other methods check for
 * companion apps by package name, offer a store link, and launch the phone or XWeb configuration
 * screens.
 */
package com.zalvania.xgate;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.melletix.k9.K9;
import com.melletix.k9.provider.AttachmentProvider;
import com.melletix.k9.provider.EmailProvider;
import com.melletix.k9.provider.MessageProvider;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.pop.service.POPService;
import com.zalvania.xgate.smtp.service.SMTPService;
import com.zalvania.xgate.util.Config;

public class XGateApplication extends K9 {

    /**
     * Built from the same two-part concatenation that onCreate compares against. Only a value that
     * differs from that marker is copied into VERSION.
     */
    public static String AUTOMATED_VERSION = "__AUTOMATED".concat("_VERSION__");
    public static String VERSION = "1.0.0013";
    public static Context CONTEXT;
    public static String APP_DOMAIN = "vendor.example";

    public static String XWEB_HOMEPAGE = "http://www.vendor.example/mobile.html";
    public static int POP_PORT = 8110;
    public static int SMTP_PORT = 8025;

    /**
     * Set to getApplicationContext() at the very end of onCreate. Until then, getAppContext()
     * returns null.
     */
    private static Context context;
    public static XGateAppType APP_TYPE;
    public static int IridiumWiFiReconnectMode;
    public static boolean IridiumWiFiRequireLogin;
    public static boolean SHOWED_SPLASH = false;
    public static boolean firewallIsSet = false;
    public static String SSID = null;

    /**
     * The app type is parsed from a string resource by exact enum name. IRIDIUM and SATFI select
     * their own phone package here, and IRIDIUM also changes the default port in UserAccount.
     */
    public enum XGateAppType{
        XGATE, IRIDIUM, SATFI,X5GATE
    }

    /**
     * Per-instance guard that keeps startPopService from starting POPService a second time.
     * restartPopService is the only code that clears it.
     */
    private boolean startedPop = false;

    @Override
    public void onCreate() {
        super.onCreate();


        // VERSION can change twice. First the automated value replaces the literal if it differs
        // from the marker. Then a successful package lookup overwrites both with versionName, so
        // the literal survives only when the lookup throws.
        if (!AUTOMATED_VERSION.equals("__AUTOMATED".concat("_VERSION__"))) {
            VERSION = AUTOMATED_VERSION;
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            VERSION = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        APP_DOMAIN = getResources().getString(R.string.app_domain);
        XWEB_HOMEPAGE = getResources().getString(R.string.app_homepage);

        // valueOf needs the resource to match one of XGATE, IRIDIUM, SATFI or X5GATE exactly,
        // including case. Any other text throws IllegalArgumentException and aborts start-up.
        APP_TYPE = XGateAppType.valueOf(getResources().getString(R.string.app_type));

        // The port resources must be plain decimal integers. Anything else throws
        // NumberFormatException from onCreate.
        POP_PORT = Integer.parseInt(getResources().getString(R.string.pop_port));
        SMTP_PORT = Integer.parseInt(getResources().getString(R.string.smtp_port));


        AttachmentProvider.CONTENT_URI = Uri.parse("content://".concat(getResources().getString(R.string.attachment_provider)));

        EmailProvider.CONTENT_URI = Uri.parse("content://".concat( getResources().getString(R.string.email_provider)));
        EmailProvider.AUTHORITY = getResources().getString(R.string.email_provider);
        // Runs after CONTENT_URI and AUTHORITY have both been reassigned, so anything it builds
        // from them sees the resource values rather than the class defaults.
        EmailProvider.updateUriMatcher();

        MessageProvider.CONTENT_URI = Uri.parse("content://".concat( getResources().getString(R.string.message_provider)));
        MessageProvider.AUTHORITY = getResources().getString(R.string.message_provider);



        // Must come before the CONTEXT.getString calls just below and before anything constructs a
        // UserAccount, because the UserAccount constructor reads CONTEXT to open preferences.
        XGateApplication.CONTEXT = this;


        K9.app = this;

        // Reconnect mode is parsed as an int. Boolean.parseBoolean returns true only for "true" in
        // any case, so any other text gives false.
        IridiumWiFiReconnectMode = Integer.parseInt(CONTEXT.getString(R.string.IridiumWiFiReconnectMode));
        IridiumWiFiRequireLogin = Boolean.parseBoolean(CONTEXT.getString(R.string.IridiumWiFiRequireLogin));

        Config.loadRouters();

        Config.loadRemoteServers();

        // SMTP starts on every launch with no account check, unlike POP, which waits for
        // startPopService.
        startService(new Intent(CONTEXT, SMTPService.class));



        context = getApplicationContext();


    }

    /**
     * Stopping the service and clearing the flag lets startPopService pass its guard. If the
     * account has since lost its name, username or password, POP stays stopped after the restart.
     */
    public  void restartPopService(){

        stopService(new Intent(CONTEXT, POPService.class));
        startedPop = false;
        startPopService();

    }

    public  void startPopService(){

        if (startedPop) {
            Log.d("@@@", "POP ALREADY STARTED");
            return;
        }

        // A fresh UserAccount rereads preferences, so settings saved just before this call are
        // seen. The flag is set only when the service is actually started.
        if (new UserAccount().isConfigured()) {
            Log.d("@@@", "DO START POP");
            startService(new Intent(CONTEXT, POPService.class));
            startedPop = true;
        }else{
            Log.d("@@@", "DO NOT START POP");
        }


    }


    /**
     * The package manager either resolves the fixed package id or throws NameNotFoundException.
     * That exception is the only way this returns false.
     */
    public boolean checkXWebConfig (Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("org.mozilla.fennec_xweb", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean checkPredictWindConfig (Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.predictwind.offshore", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * IRIDIUM and SATFI map to their own package ids. XGATE, X5GATE, and a null APP_TYPE before
     * onCreate all fall back to the default id. startPhone repeats this mapping, so the two must
     * be changed together.
     */
    public static boolean checkPhoneInstalled (Context context) {
        String packageId = "com.xgate.linphone";
        if (XGateApplication.APP_TYPE == XGateAppType.IRIDIUM){
            packageId = "com.iridium.linphone";
        }else  if (XGateApplication.APP_TYPE == XGateAppType.SATFI){
            packageId = "com.globalstar.linphone";
        }
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * The same context builds the dialog and starts the store activity, so it must be one that can
     * show windows, normally an Activity. Cancel does nothing beyond the dialog's own dismissal.
     */
    public void getXWebDialog (final Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.mozilla.fennec_xweb"));
                        context.startActivity(i);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You have not installed XWeb yet. Please click Install to install it now.").setPositiveButton("Install", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener).show();
    }

    /**
     * Same flow as getXWebDialog, pointed at a different store listing.
     */
    public void getPredictWindDialog (final Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.predictwind.offshore"));
                        context.startActivity(i);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You have not installed PredictWind yet. Please click Install to install it now.").setPositiveButton("Install", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener).show();
    }



    /**
     * The install check runs twice, once for the log and once for the test. When XWeb is missing,
     * nothing is sent and no dialog is shown.
     */
    public void updateXWebConfig(Context context){
        Log.d("@@@", "XWEB INSTALLED -->" + checkXWebConfig(context));

        if (checkXWebConfig(context)) {

            UserAccount userAccount = new UserAccount();

            Intent i = new Intent();

            // Proxy server and port come from preferences as Strings and may be null if never
            // saved. They are passed to the external activity unchanged.
            i.putExtra("hostname", userAccount.getWebProxyServer());
            i.putExtra("port", userAccount.getWebProxyPort());
            i.putExtra("homepage", XWEB_HOMEPAGE);

            Log.d("@@@", "SET WEB PORT -->" + userAccount.getWebProxyPort() +" server=" + userAccount.getWebProxyServer() );

            i.setComponent(new ComponentName("org.mozilla.fennec_xweb", "org.mozilla.gecko.ExternalConfigActivity"));


            context.startActivity(i);

        }


    }


    /**
     * No install check or exception handling here. If the chosen package lacks this component,
     * startActivity throws ActivityNotFoundException, so callers can use checkPhoneInstalled
     * first.
     */
    public static void startPhone(Context context) {
        String packageId = "com.xgate.linphone";
        if (XGateApplication.APP_TYPE == XGateAppType.IRIDIUM){
            packageId = "com.iridium.linphone";
        }else  if (XGateApplication.APP_TYPE == XGateAppType.SATFI){
            packageId = "com.globalstar.linphone";
        }

        Intent i;
        i = new Intent();
        i.setComponent(new ComponentName(packageId, "org.linphone.LinphoneLauncherActivity") );

        context.startActivity(i);
    }



    public static Context getAppContext() {
        return context;
    }



}
