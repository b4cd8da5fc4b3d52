/*
 * Home screen that starts UdpReceiverService, asks for runtime permissions on Android 6.0 and
 * later, and on each resume either launches the one-time splash or builds the menu. onCreate reads
 * and clears the NO_SPLASH preference into showSplash; onResume combines it with the process-wide
 * XGateApplication.SHOWED_SPLASH flag, so the splash appears at most once per process and the menu
 * is wired on the resume that follows it. The menu is either a scrolling list or, for the IRIDIUM
 * type, an icon grid locked to portrait; each entry opens another activity, some only after a
 * configuration or preference check.
 */
package com.zalvania.xgate.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.activity.Accounts;
import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.service.UdpReceiverService;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.HelpActivity;
import com.zalvania.xgate.ui.common.SocialMediaEntryActivity;
import com.zalvania.xgate.ui.common.TopLevelSocialMediaActivity;
import com.zalvania.xgate.ui.common.XGateActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.zalvania.xgate.ui.settings.SettingsTopLevelActivity;
import com.zalvania.xgate.ui.settings.UserSettingsActivity;
import com.zalvania.xgate.ui.weather.TopLevelWeatherActivity;
import com.zalvania.xgate.util.Config;

import android.util.TypedValue;

public class TopLevelActivity extends XGateActivity {

    /**
     * Request code handed to requestPermissions so the result of this particular request can be
     * told apart from others.
     */
    private static final int PERMISSIONS_REQUEST = 12345;
    /**
     * Whether this launch may show the splash; set in onCreate from the NO_SPLASH preference and
     * read in onResume.
     */
    boolean showSplash = true;
    /**
     * Permissions requested together at startup; hasPermissionsGranted checks all of them, so a
     * single missing grant causes the whole list to be requested.
     */
    private String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action bar feature must be requested before super.onCreate and setContentView
        // install the window content.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_level);

        // The application context's default preferences hold NO_SPLASH here and the social media
        // keys read by the grid buttons in onResume.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);

        final SharedPreferences.Editor e = prefs.edit();
        // NO_SPLASH suppresses the splash for this launch only: it is read here, then reset to
        // false and committed synchronously, so the next onCreate sees false unless something sets
        // it again.
        showSplash = !prefs.getBoolean("NO_SPLASH", false);
        e.putBoolean("NO_SPLASH", false);
        e.commit();

        // Issued on every onCreate; if the service is already running it receives another start
        // command rather than a second instance being created.
        Intent intent = new Intent(this, UdpReceiverService.class);
        startService(intent);

        //check to see if in Android 6.0 and if then request our initial permissions
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is made only when at least one permission is missing; if all are
            // granted, no dialog appears.
            if(!hasPermissionsGranted(permissions)) {
                shouldShowRequestPermissionRationale(permissions);
                // The system shows its dialog for the permissions not yet granted and reports the
                // outcome under PERMISSIONS_REQUEST.
                requestPermissions(permissions, PERMISSIONS_REQUEST);
            }
        }
    }



    /**
     * Returns true as soon as any permission in the array needs a rationale, and false for an
     * empty array or when none does.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission: permissions){
            // The single-permission Activity method exists only from API 23, so each call is
            // guarded; below that level the loop always ends in false.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                // This resolves to Activity's String overload, not a recursive call to this array
                // version.
                if (shouldShowRequestPermissionRationale(permission)){
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Returns false at the first permission not granted; an empty array counts as all granted.
     */
    private boolean hasPermissionsGranted(String[] permissions){
        for(String permission: permissions){
            // ActivityCompat gives the same check on every API level; before 6.0, permissions
            // declared in the manifest report as granted.
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
    /**
     * Runs on every return to this screen, so the branch below is re-evaluated and every listener
     * is set again each time, for example after the splash closes or a settings screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Final so the grid's click listeners can read preferences at click time rather than at
        // resume time.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);

        // First eligible resume of the process: the static flag is set before SplashActivity
        // starts, so the resume that follows when the splash finishes itself takes the else branch
        // and builds the menu.
        if (!XGateApplication.SHOWED_SPLASH && showSplash) {
            XGateApplication.SHOWED_SPLASH = true;

            Intent i = new Intent();
            i.setClass(TopLevelActivity.this, SplashActivity.class);
            startActivity(i);
        } else {
            // Effectively final and captured by the list and grid listeners below, which use the
            // values it holds from this resume.
            final UserAccount userAccount = new UserAccount();
            // An unconfigured account sends the user to UserSettingsActivity; the menu is still
            // wired below, so it is ready when they come back.
            if(!userAccount.isConfigured()){
                Intent i = new Intent();
                i.setClass(TopLevelActivity.this, UserSettingsActivity.class);
                startActivity(i);
            } else {
                // With a configured account its username is shown, and the application's
                // startPopService is called on every such resume.
                TextView txt = (TextView) findViewById(R.id.account_name_text);
                txt.setText(userAccount.getUsername());

                ((XGateApplication)XGateApplication.CONTEXT).startPopService();
            }

            // Non-IRIDIUM types use the scrolling list and hide the grid; the else branch does the
            // opposite.
            if (XGateApplication.APP_TYPE != XGateApplication.XGateAppType.IRIDIUM) {
                ((ScrollView) findViewById(R.id.list_container)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.iridium_grid)).setVisibility(View.GONE);

                // Final so the AsyncTask callback can reach it once the install check completes.
                final RelativeLayout phone_container = (RelativeLayout) findViewById(R.id.phone_container);

                // The install check runs off the UI thread; executeOnExecutor with
                // THREAD_POOL_EXECUTOR runs it in parallel instead of queueing it behind other
                // AsyncTasks on the default serial executor.
                new AsyncTask<Void, Void, Void>() {
                    // Written on the worker thread and read in onPostExecute; AsyncTask orders
                    // these two steps, so no extra synchronisation is needed.
                    boolean installed = false;
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            installed = XGateApplication.checkPhoneInstalled(TopLevelActivity.this);
                        } catch (Exception e) {
                            // Any exception leaves installed false, so the phone entry ends up
                            // hidden.
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the UI thread, so visibility and the click listener can be
                        // changed here directly.
                        if(installed) {
                            phone_container.setVisibility(View.VISIBLE);

                            phone_container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    XGateApplication.startPhone(TopLevelActivity.this);
                                }
                            });
                        } else {
                            // Hidden whenever the check returned false or threw, which also clears
                            // a visible state left from an earlier resume.
                            phone_container.setVisibility(View.GONE);
                        }

                        super.onPostExecute(result);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Entries are rebound on every resume; setOnClickListener replaces the previous
                // listener, so listeners do not pile up.
                RelativeLayout social_media_container = (RelativeLayout) findViewById(R.id.social_media_container);
                social_media_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(TopLevelActivity.this, TopLevelSocialMediaActivity.class);
                        startActivity(i);
                    }
                });

                RelativeLayout weatherContainer = (RelativeLayout) findViewById(R.id.weather_container);
                // This runs only for non-IRIDIUM types, so in practice only XGATE keeps the
                // weather entry clickable and every other type hides it.
                if ((XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) ||
                        XGateApplication.APP_TYPE == XGateApplication.XGateAppType.XGATE) {
                    weatherContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setClass(TopLevelActivity.this, TopLevelWeatherActivity.class);
                            startActivity(i);
                        }
                    });
                } else {
                    weatherContainer.setVisibility(View.GONE);
                }

                // The configuration check runs at click time, so a change made in settings takes
                // effect without a new resume.
                RelativeLayout predictWindContainer = (RelativeLayout) findViewById(R.id.predict_wind_container);
                predictWindContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the application's configuration check fails, its dialog method is
                        // called instead of launching anything.
                        if (((XGateApplication) (XGateApplication.CONTEXT)).checkPredictWindConfig(TopLevelActivity.this)) {
                            Intent i = new Intent();
                            // An explicit component in another package; no activity of this app is
                            // involved.
                            i.setComponent(new ComponentName("com.predictwind.offshore", "com.predictwind.offshore.external.MailCredentials"));
                            // The account is passed as the username joined to the domain with '@',
                            // plus the password as a separate extra.
                            i.putExtra("username", userAccount.getUsername() + "@" + userAccount.getDomain());
                            i.putExtra("password", userAccount.getPassword());
                            startActivity(i);
                        } else {
                            ((XGateApplication) (XGateApplication.CONTEXT)).getPredictWindDialog(TopLevelActivity.this);
                        }
                    }
                });

                RelativeLayout send_image_container = (RelativeLayout) findViewById(R.id.send_image_container);
                send_image_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each field of the app's account is copied into a new
                        // com.melletix.k9.xgate account, which is stored with APP_DOMAIN in static
                        // fields before Accounts starts, so both are already set when that
                        // activity runs.
                        com.melletix.k9.xgate.UserAccount newAccount = new com.melletix.k9.xgate.UserAccount();

                        UserAccount accountOld = new UserAccount();
                        newAccount.setDomain(accountOld.getDomain());
                        newAccount.setName(accountOld.getName());
                        newAccount.setPassword(accountOld.getPassword());
                        newAccount.setServerIp(accountOld.getServerIp());
                        newAccount.setServerName(accountOld.getServerName());
                        newAccount.setUsername(accountOld.getUsername());
                        newAccount.setReplyTo(accountOld.getReplyTo());

                        com.melletix.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT = newAccount;
                        com.melletix.k9.xgate.UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;

                        Intent i = new Intent();
                        // The compose extra travels to Accounts with the intent; the two log lines
                        // below only echo it.
                        i.putExtra("compose", true);
                        boolean compose = i.getBooleanExtra("compose", false);
                        Log.d("@@@@", "Accounts.EXTRA_COMPOSE -->" + "compose");
                        Log.d("@@@@", "SET compose -->" + compose);


                        i.setClass(TopLevelActivity.this, Accounts.class);
                        startActivity(i);
                    }
                });

                RelativeLayout settingsContainer = (RelativeLayout) findViewById(R.id.settings_container);
                settingsContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(TopLevelActivity.this, SettingsTopLevelActivity.class);
                        startActivity(i);
                    }
                });

                // Opens ConnectionActivity in control mode; visibility is decided separately
                // below.
                RelativeLayout connection_control_container = (RelativeLayout) findViewById(R.id.connection_control_container);
                connection_control_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        // MODE selects what ConnectionActivity does: CONTROL_MODE here, WEB_MODE
                        // for the web entry.
                        i.putExtra("MODE", ConnectionActivity.CONTROL_MODE);
                        i.setClass(TopLevelActivity.this, ConnectionActivity.class);
                        startActivity(i);
                    }
                });

                // Hidden when the current router's type is 0 and shown for any other value; the
                // check is repeated on each resume.
                if(Config.getCurrentRouter().getRouterType() == 0){
                    connection_control_container.setVisibility(View.GONE);
                } else {
                    connection_control_container.setVisibility(View.VISIBLE);
                }

                RelativeLayout mail_container = (RelativeLayout) findViewById(R.id.mail_container);
                mail_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(TopLevelActivity.this, TopLevelMailActivity.class);
                        startActivity(i);
                    }
                });

                ((TextView) findViewById(R.id.version_txt)).setText("Version " + XGateApplication.VERSION);

                // SATFI gets its own help label; a type matching neither check keeps the text from
                // the layout.
                TextView mHelp = (TextView) findViewById(R.id.help_view);
                if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
                    mHelp.setText("Iridium Mail & Web Help");
                } else if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.SATFI) {
                    mHelp.setText("Sat-Fi Help");
                }

                // Web access also passes through a configuration check before ConnectionActivity
                // opens.
                RelativeLayout web_container = (RelativeLayout) findViewById(R.id.web_container);
                web_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On success ConnectionActivity opens in WEB_MODE; otherwise the
                        // application shows its configuration dialog.
                        if (((XGateApplication) (XGateApplication.CONTEXT)).checkXWebConfig(TopLevelActivity.this)) {
                            Intent i = new Intent();
                            i.putExtra("MODE", ConnectionActivity.WEB_MODE);
                            i.setClass(TopLevelActivity.this, ConnectionActivity.class);
                            startActivity(i);
                        } else {
                            ((XGateApplication) (XGateApplication.CONTEXT)).getXWebDialog(TopLevelActivity.this);
                        }
                    }
                });

                RelativeLayout help_container = (RelativeLayout) findViewById(R.id.help_container);
                help_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(TopLevelActivity.this, HelpActivity.class);
                        startActivity(i);
                    }
                });
            } else {
                ((LinearLayout) findViewById(R.id.iridium_grid)).setVisibility(View.VISIBLE);
                ((ScrollView) findViewById(R.id.list_container)).setVisibility(View.GONE);

                // The grid is locked to sensor portrait; the list branch does not set an
                // orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                // Grid buttons mirror the list entries and add social media buttons that check
                // preferences before opening anything.
                ImageButton settings = (ImageButton) findViewById(R.id.imageButtonSettings);
                settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(TopLevelActivity.this, SettingsTopLevelActivity.class);
                        startActivity(i);
                    }
                });

                ImageButton weather = (ImageButton) findViewById(R.id.imageButtonWeather);
                weather.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(TopLevelActivity.this, TopLevelWeatherActivity.class);
                        startActivity(i);
                    }
                });

                ImageButton mail = (ImageButton) findViewById(R.id.imageButtonMail);
                mail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(TopLevelActivity.this, TopLevelMailActivity.class);
                        startActivity(i);
                    }

                });

                ImageButton help = (ImageButton) findViewById(R.id.imageButtonHelp);
                help.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(TopLevelActivity.this, HelpActivity.class);
                        startActivity(i);
                    }
                });

                // Opens SocialMediaEntryActivity in FACEBOOK_MODE only after the preference check
                // below passes.
                ImageButton facebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A missing fb_email preference counts as not configured: a toast is shown
                        // and the screen stays put.
                        if (sp.getString("fb_email", null) == null) {
                            Toast.makeText(TopLevelActivity.this, "Please configure Facebook in Settings.", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent i = new Intent();
                            i.putExtra("MODE", SocialMediaEntryActivity.FACEBOOK_MODE);
                            i.setClass(TopLevelActivity.this, SocialMediaEntryActivity.class);
                            startActivity(i);
                        }
                    }
                });

                // Same gate as the list's web entry: the configuration check decides between
                // ConnectionActivity and the dialog.
                ImageButton web = (ImageButton) findViewById(R.id.imageButtonWeb);
                web.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((XGateApplication) (XGateApplication.CONTEXT)).checkXWebConfig(TopLevelActivity.this)) {
                            Intent i = new Intent();
                            i.putExtra("MODE", ConnectionActivity.WEB_MODE);
                            i.setClass(TopLevelActivity.this, ConnectionActivity.class);
                            startActivity(i);
                        } else {
                            ((XGateApplication) (XGateApplication.CONTEXT)).getXWebDialog(TopLevelActivity.this);
                        }
                    }
                });

                // Same launch as the list's entry, using the userAccount captured on this resume.
                ImageButton predictWind = (ImageButton) findViewById(R.id.imageButtonPredictWind);
                predictWind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((XGateApplication) (XGateApplication.CONTEXT)).checkPredictWindConfig(TopLevelActivity.this)) {
                            Intent i = new Intent();
                            i.setComponent(new ComponentName("com.predictwind.offshore", "com.predictwind.offshore.external.MailCredentials"));
                            i.putExtra("username", userAccount.getUsername() + "@" + userAccount.getDomain());
                            i.putExtra("password", userAccount.getPassword());
                            startActivity(i);
                        } else {
                            ((XGateApplication) (XGateApplication.CONTEXT)).getPredictWindDialog(TopLevelActivity.this);
                        }
                    }
                });

                // Unlike the list entry, this button is not hidden by router type.
                ImageButton connection = (ImageButton) findViewById(R.id.imageButtonConnection);
                connection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.putExtra("MODE", ConnectionActivity.CONTROL_MODE);
                        i.setClass(TopLevelActivity.this, ConnectionActivity.class);
                        startActivity(i);
                    }
                });

                // Opens SocialMediaEntryActivity in TWITTER_MODE once the preference below allows
                // it.
                ImageButton twitter = (ImageButton) findViewById(R.id.imageButtonTwitter);
                twitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // twitter_connect defaults to false, so the entry stays blocked until that
                        // preference is stored as true.
                        if (!sp.getBoolean("twitter_connect", false)) {
                            Toast.makeText(TopLevelActivity.this, "Please configure Twitter in Settings.", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent i = new Intent();
                            i.putExtra("MODE", SocialMediaEntryActivity.TWITTER_MODE);
                            i.setClass(TopLevelActivity.this, SocialMediaEntryActivity.class);
                            startActivity(i);
                        }
                    }
                });

                // Same account hand-off as the list's send-image entry: static fields first, then
                // Accounts with compose set.
                ImageButton photos = (ImageButton) findViewById(R.id.imageButtonPhotos);
                photos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.melletix.k9.xgate.UserAccount newAccount = new com.melletix.k9.xgate.UserAccount();

                        UserAccount accountOld = new UserAccount();
                        newAccount.setDomain(accountOld.getDomain());
                        newAccount.setName(accountOld.getName());
                        newAccount.setPassword(accountOld.getPassword());
                        newAccount.setServerIp(accountOld.getServerIp());
                        newAccount.setServerName(accountOld.getServerName());
                        newAccount.setUsername(accountOld.getUsername());
                        newAccount.setReplyTo(accountOld.getReplyTo());

                        com.melletix.k9.xgate.UserAccount.DEFAULT_USER_ACCOUNT = newAccount;
                        com.melletix.k9.xgate.UserAccount.APP_DOMAIN = XGateApplication.APP_DOMAIN;

                        Intent i = new Intent();
                        i.putExtra("compose", true);
                        boolean compose = i.getBooleanExtra("compose", false);
                        Log.d("@@@@", "Accounts.EXTRA_COMPOSE -->" + "compose");
                        Log.d("@@@@", "SET compose -->" + compose);

                        i.setClass(TopLevelActivity.this, Accounts.class);
                        startActivity(i);
                    }
                });

                // Pick the label text size from the screen width in dp
                Display display = getWindowManager().getDefaultDisplay();
                // Width in physical pixels; dividing it by density converts it to dp.
                int width = display.getWidth();
                Log.d("@@@@", "Screen width -->" + width);
                float density = getResources().getDisplayMetrics().density;
                Log.d("@@@@", "Screen density -->" + density);
                // Example: 1080 px at density 3.0 gives 360 dp, which falls in the 320 to 479 band
                // and selects 11.
                float scaled_width = width / density;
                Log.d("@@@@", "Screen scaled_width -->" + scaled_width);

                // 8 is the fallback for widths under 320 dp; the bands are half-open, so exactly
                // 480 dp picks 13 and 720 dp or more picks 17.
                int textSize = 8;
                if (scaled_width >= 320 && scaled_width < 480) {
                    textSize = 11;
                } else if (scaled_width >= 480 && scaled_width < 720) {
                    textSize = 13;
                } else if (scaled_width >= 720) {
                    textSize = 17;
                }

                // Every grid label gets the same size, applied in sp, so the user's font scale
                // multiplies it further.
                Log.d("@@@@", "Screen text size (dp) -->" + textSize);
                ((TextView) (findViewById(R.id.textViewSettings))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewWeather))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewMail))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewHelp))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewFacebook))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewWeb))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewConnection))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewTwitter))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewPhotos))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
                ((TextView) (findViewById(R.id.textViewPredictWind))).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        textSize);
            }
        }
    }
}
