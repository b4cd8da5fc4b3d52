/*
 * Drives the social-media hub, the post screen and the social-media settings screen, checking the
 * mails they queue and the preferences they store. Photos come from a stub gallery content
 * provider through a faked activity result. Queued mails are parsed back as MIME messages to check
 * sender, recipient, subject, text and image parts. A post larger than the account's outbound
 * limit lands in the big-mail directory instead of the normal queue. The Twitter connect test
 * routes HTTP through a loopback thread that answers every request, set up in a helper and undone
 * in tearDown.
 */
package com.zalvania.xgate.ui.social;

import static com.zalvania.xgate.ui.UiTests.click;
import static com.zalvania.xgate.ui.UiTests.configuredAccount;
import static com.zalvania.xgate.ui.UiTests.idle;
import static com.zalvania.xgate.ui.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.SocialMediaEntryActivity;
import com.zalvania.xgate.ui.common.TopLevelSocialMediaActivity;
import com.zalvania.xgate.ui.settings.SocialMediaSettingsActivity;
import com.zalvania.xgate.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class SocialMediaTest {
    /**
     * Credentials, image settings and Twitter tokens are read and written here before and after
     * each screen runs.
     */
    private SharedPreferences prefs;

    /** The gallery: answers the picked image's file path, as the media provider does. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test sets this
         * before registering the provider.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and all arguments and always returns one row holding path under the DATA
         * column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        TestFiles.clear();
        configuredAccount();
        prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
    }

    /**
     * Only .eml files count. listFiles returns null for a missing directory, so callers would fail
     * on .length if the directory was never created.
     */
    private static File[] files(String dir) {
        return new File(dir).listFiles((d, n) -> n.endsWith(".eml"));
    }

    /**
     * Requires exactly one mail. getContent is called inside the try so the body is parsed while
     * the file stream is still open.
     */
    private static MimeMessage onlyMail(String dir) throws Exception {
        File[] files = files(dir);
        assertEquals(1, files.length);
        try (InputStream in = new FileInputStream(files[0])) {
            MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
            mail.getContent();
            return mail;
        }
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void hubRefusesUnconfiguredAccountsAndOpensThePostScreens() {
        TopLevelSocialMediaActivity hub = Robolectric.buildActivity(TopLevelSocialMediaActivity.class).setup().get();
        // Clicks with missing settings only show a toast and start nothing, which the check
        // further down confirms.
        click(hub, R.id.fb_container);
        assertEquals("Please configure Facebook in Social Media Settings.", toast());
        // commit writes synchronously, so the next click already sees the value.
        prefs.edit().putString("fb_email", "ann@example.com").commit();
        click(hub, R.id.fb_container);
        assertEquals("Please enter your Facebook password in Social Media Settings.", toast());
        click(hub, R.id.tw_container);
        assertEquals("Please configure Twitter in Social Media Settings.", toast());
        assertNull(shadowOf(hub).getNextStartedActivity());

        // With email, password and the Twitter flag set, both containers start the post screen
        // with a MODE extra.
        prefs.edit().putString("fb_password", "a2V5").putBoolean("twitter_connect", true).commit();
        click(hub, R.id.fb_container);
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(SocialMediaEntryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SocialMediaEntryActivity.FACEBOOK_MODE, started.getIntExtra("MODE", 0));
        click(hub, R.id.tw_container);
        assertEquals(SocialMediaEntryActivity.TWITTER_MODE, shadowOf(hub).getNextStartedActivity().getIntExtra("MODE", 0));
    }

    /**
     * The MODE extra selects the Facebook or Twitter behaviour of the post screen.
     */
    private static SocialMediaEntryActivity postScreen(int mode) {
        return Robolectric.buildActivity(SocialMediaEntryActivity.class, new Intent().putExtra("MODE", mode)).setup().get();
    }

    /** Attaches a photo of the given size picked from the gallery. */
    private static void attachFromGallery(SocialMediaEntryActivity post, int width, int height) throws Exception {
        // The fixed seed 7 gives the same noise each run. Random pixels compress poorly as JPEG,
        // which keeps the file large enough for the size-limit test.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, random.nextInt());
        File picture = new File(post.getCacheDir(), "picked.jpg");
        ImageIO.write(image, "jpg", picture);
        Gallery.path = picture.getAbsolutePath();
        // Registered under the "media" authority used by MediaStore URIs, so the screen's query
        // for the picked image reaches Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");

        click(post, R.id.photo_button);
        // Item 1 of the photo-source dialog is the choice that sends the pick intent checked
        // below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick result with a media URI. The screen then queries it and gets
        // Gallery.path back.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
    }

    @Test
    public void facebookPostWithAGalleryPhotoIsQueuedForMailbot() throws Exception {
        prefs.edit().putString("fb_email", "ann@example.com").putString("fb_password", "a2V5")
                .putString("image_pixels", "120").commit();
        SocialMediaEntryActivity post = postScreen(SocialMediaEntryActivity.FACEBOOK_MODE);
        // Empty text is refused with a toast, and the screen stays open.
        click(post, R.id.socmed_ok_button);
        assertEquals("Please enter some text to send.", toast());
        assertFalse(post.isFinishing());

        attachFromGallery(post, 400, 300);
        ((EditText) post.findViewById(R.id.usertext)).setText("Fair winds");
        // The counter shows typed characters against the 5000 limit: "Fair winds" has 10
        // characters.
        assertEquals("10/5000", ((TextView) post.findViewById(R.id.counttext)).getText().toString());
        click(post, R.id.socmed_ok_button);
        assertTrue(post.isFinishing());

        MimeMessage mail = onlyMail(Config.OUTGOING_MAIL_QUEUE_DIR);
        // Sender and recipient come from the configured account's domain, not from the Facebook
        // email.
        assertEquals("ann@vendor.example", mail.getFrom()[0].toString());
        assertEquals("mailbot@vendor.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Facebook", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        assertEquals(2, parts.getCount());
        // CRLF is normalised because MIME text parts travel with CRLF line endings.
        assertEquals("Email: ann@example.com\nKey: a2V5\nCaption: Fair winds",
                parts.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
        assertEquals("image.jpg", parts.getBodyPart(1).getFileName());
        BufferedImage photo = ImageIO.read(parts.getBodyPart(1).getInputStream());
        // The 400x300 image is scaled to the 120-pixel width from image_pixels with its aspect
        // ratio kept, so the height is 300 * 120 / 400 = 90.
        assertEquals(120, photo.getWidth()); // resized to the image settings' width
        assertEquals(90, photo.getHeight());
        // This post is under the outbound limit, so nothing goes to big mail.
        assertEquals(0, files(Config.BIGMAIL_OUT_DIR).length);
    }

    @Test
    public void facebookPostOverTheOutboundLimitGoesToBigMailOut() throws Exception {
        // Resampling is off, so the 600x600 noise image stays at full size.
        prefs.edit().putString("fb_email", "ann@example.com").putString("fb_password", "a2V5")
                .putBoolean("resample_images", false).commit();
        UserAccount account = new UserAccount();
        // Index 0 is the smallest outbound limit, so this post exceeds it.
        account.setLimitOutbound(0); // 10 KB
        account.save();
        SocialMediaEntryActivity post = postScreen(SocialMediaEntryActivity.FACEBOOK_MODE);
        attachFromGallery(post, 600, 600);
        ((EditText) post.findViewById(R.id.usertext)).setText("Big one");
        click(post, R.id.socmed_ok_button);

        // The oversized post appears only in the big-mail directory.
        assertEquals(0, files(Config.OUTGOING_MAIL_QUEUE_DIR).length);
        assertEquals("Facebook", onlyMail(Config.BIGMAIL_OUT_DIR).getSubject());
    }

    @Test
    public void twitterPostQueuesATwitterControlMessageOf140CharactersAtMost() throws Exception {
        prefs.edit().putString("twitter_oauth_token", "tok1").putString("twitter_oauth_token_secret", "sec1").commit();
        SocialMediaEntryActivity post = postScreen(SocialMediaEntryActivity.TWITTER_MODE);
        // Twitter posts offer no photo button.
        assertEquals(View.GONE, post.findViewById(R.id.photo_button).getVisibility());
        // 150 characters, ten more than the post can carry.
        String tweet = "0123456789".repeat(15);
        ((EditText) post.findViewById(R.id.usertext)).setText(tweet);
        // The field stops at 140 characters, and the counter shows the limit reached.
        assertEquals("140/140", ((TextView) post.findViewById(R.id.counttext)).getText().toString());
        click(post, R.id.socmed_ok_button);

        MimeMessage mail = onlyMail(Config.OUTGOING_MAIL_QUEUE_DIR);
        assertEquals("mailbot@vendor.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Twitter", mail.getSubject());
        // The Twitter mail is plain text holding the token, the secret and the first 140
        // characters of the post.
        assertEquals("token: tok1\nsecret: sec1\npost:\n" + tweet.substring(0, 140) + "\n",
                mail.getContent().toString().replace("\r\n", "\n"));
    }

    @Test
    public void socialMediaSettingsStoreTheEmailAndAnEncodedPassword() {
        ActivityController<SocialMediaSettingsActivity> screen = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup();
        SocialMediaSettingsActivity settings = screen.get();
        ((EditText) settings.findViewById(R.id.fb_email_text)).setText("ann@example.com");
        ((EditText) settings.findViewById(R.id.fb_password_text)).setText("sea breeze");
        // The fields are stored as they are typed, with no save click.
        assertEquals("ann@example.com", prefs.getString("fb_email", null));
        String stored = prefs.getString("fb_password", null);
        // Reverses the encoding by Base64-decoding the stored value and XOR-ing each byte with the
        // key characters, repeating the key as needed.
        byte[] xored = Base64.decode(stored, Base64.DEFAULT);
        char[] key = "XOR_KEY_PLACEHOLDER".toCharArray();
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < xored.length; i++) plain.append((char) (xored[i] ^ key[i % key.length]));
        assertEquals("sea breeze", plain.toString());
        // The plain password text must not show in the stored form.
        assertFalse(stored.contains("sea"));

        // coming back to the screen twice leaves what was stored
        screen.pause().resume().pause().resume();
        // Resuming must neither re-encode nor clear the stored values.
        assertEquals(stored, prefs.getString("fb_password", null));
        assertEquals("ann@example.com", prefs.getString("fb_email", null));
    }

    /** Answers every request with 200, standing in for the web the reachability check asks. */
    private ServerSocket proxy;

    @After
    public void tearDown() throws Exception {
        // Clears the proxy properties so later tests in the same JVM do not send HTTP to a closed
        // socket.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // proxy is null when the test never started it.
        if (proxy != null) proxy.close();
    }

    private void internetThroughLoopbackProxy() throws Exception {
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        proxy = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket s = proxy.accept()) {
                    InputStream in = s.getInputStream();
                    int c, run = 0;
                    // run counts consecutive CR or LF bytes and resets on any other byte, so it
                    // reaches 4 at the blank line after the headers. A request body is never read.
                    while (run < 4 && (c = in.read()) != -1) { run = (c == '\r' || c == '\n') ? run + 1 : 0; }
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception e) {
                    // Any error, including accept failing once tearDown closes the socket, ends
                    // the thread.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // HTTP clients that honour these standard system properties connect to the loopback server
        // instead of the real host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Toggles Twitter on and waits for the authorize page; returns the PIN it shows. */
    private static String startTwitterConnect(SocialMediaSettingsActivity settings, AlertDialog before) throws Exception {
        assertTrue(settings.findViewById(R.id.twitter_enabled).performClick());
        // The dialog appears asynchronously. The test polls until a showing dialog that differs
        // from the one passed in is present.
        waitFor(() -> latestDialog() != before && latestDialog() != null && latestDialog().isShowing());
        WebView page = (WebView) ((ViewGroup) shadowOf(latestDialog()).getView()).getChildAt(0);
        // The authorize page is loaded as a URL whose decoded text contains "PIN: " followed by
        // seven digits.
        String html = URLDecoder.decode(shadowOf(page).getLastLoadedUrl(), "UTF-8");
        Matcher pin = Pattern.compile("PIN: (\\d{7})").matcher(html);
        assertTrue(pin.find());
        // Pressing the positive button closes the page so that the PIN entry dialog can follow.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return pin.group(1);
    }

    private static void enterPin(String pin) {
        AlertDialog dialog = latestDialog();
        // The title confirms this is the PIN dialog before text goes into its first child, the PIN
        // field.
        assertEquals("Twitter Pin Code Entry", shadowOf(dialog).getTitle().toString());
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void twitterConnectRunsThePinDialogAndStoresTheToken() throws Exception {
        internetThroughLoopbackProxy();
        SocialMediaSettingsActivity settings = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup().get();
        ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.twitter_enabled);

        String pin = startTwitterConnect(settings, null);
        AlertDialog pinDialog = latestDialog();
        // An empty PIN is refused with a toast, and a fresh PIN dialog opens.
        enterPin("");
        assertEquals("Pin code is required", toast());
        assertNotSame(pinDialog, latestDialog()); // a fresh PIN dialog
        // Uses a seven-digit value that always differs from the PIN shown, so authentication
        // fails.
        enterPin(pin.equals("0000000") ? "1111111" : "0000000");
        waitFor(() -> "Could not authenticate with Twitter".equals(toast()));
        // A failed authentication leaves the toggle off and the connect flag unset.
        assertFalse(toggle.isChecked());
        assertFalse(prefs.getBoolean("twitter_connect", false));

        // Passing the current dialog makes the helper wait for the new page rather than the stale
        // dialog.
        pin = startTwitterConnect(settings, latestDialog());
        enterPin(pin);
        waitFor(() -> prefs.getBoolean("twitter_connect", false));
        idle();
        assertTrue(toggle.isChecked());
        // The stored token is 32 characters long.
        assertEquals(32, prefs.getString("twitter_oauth_token", "").length());
        assertFalse(prefs.getString("twitter_oauth_token_secret", "").isEmpty());

        // tapping it again switches the connected account off
        assertTrue(toggle.performClick());
        assertFalse(toggle.isChecked());
        assertFalse(prefs.getBoolean("twitter_connect", true));
    }

    @Test
    public void twitterConnectWithoutInternetSaysSo() {
        // With no active network the screen reports that there is no connection.
        ConnectivityManager cm = (ConnectivityManager) XGateApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        SocialMediaSettingsActivity settings = Robolectric.buildActivity(SocialMediaSettingsActivity.class).setup().get();
        assertTrue(settings.findViewById(R.id.twitter_enabled).performClick());
        // Waits for any dialog, since none was shown before this click.
        waitFor(() -> latestDialog() != null);
        assertEquals("Sorry, you don't have an internet connection.", shadowOf(latestDialog()).getMessage().toString());
        assertFalse(((ToggleButton) settings.findViewById(R.id.twitter_enabled)).isChecked());
        assertFalse(prefs.getBoolean("twitter_connect", false));
    }
}
