/*
 * Drives a Twitter post from entry to delivery under Robolectric. A local mail server is rooted in
 * a temporary folder and holds the app user's account. The post is typed and confirmed on the
 * social media screen, and a send/receive run on the connection screen carries it out. The test
 * passes when the outgoing queue is empty and the server has filed one control message. That
 * message's subject is Twitter and its body holds the stored OAuth token and secret followed by
 * the post text.
 */
package com.zalvania.xgate.ui.social;

import static com.zalvania.xgate.ui.UiTests.click;
import static com.zalvania.xgate.ui.UiTests.configuredAccount;
import static com.zalvania.xgate.ui.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.common.SocialMediaEntryActivity;
import com.zalvania.xgate.util.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import standin.mailserver.MailServer;

@RunWith(RobolectricTestRunner.class)
public class SocialPostDeliveryTest {
    /**
     * The server keeps its files here; mail it accepts for the user lands under
     * users/<username>/control.
     */
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();

    @Test
    public void aTweetGoesOutWithTheNextSendReceiveAsAControlMessage() throws Exception {
        TestFiles.clear();
        Config.loadRouters(); // the app's INI copy was just cleared
        UserAccount account = configuredAccount();
        // The account port has to equal the port the server binds to below, or the run cannot
        // reach it.
        account.setPort(8443);
        account.save();
        // These two preferences come back in the control message body as the token and secret
        // lines checked at the end.
        PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit()
                .putString("twitter_oauth_token", "tok1").putString("twitter_oauth_token_secret", "sec1").commit();
        MailServer server = new MailServer(serverDir.getRoot(), XGateApplication.APP_DOMAIN);
        server.addAccount(account.getUsername(), account.getPassword());
        server.start("127.0.0.1", 8443);
        try {
            SocialMediaEntryActivity post = Robolectric.buildActivity(SocialMediaEntryActivity.class,
                    new Intent().putExtra("MODE", SocialMediaEntryActivity.TWITTER_MODE)).setup().get();
            ((EditText) post.findViewById(R.id.usertext)).setText("Anchored at dawn");
            // Confirming only queues the post; nothing leaves the device until the send/receive
            // run below.
            click(post, R.id.socmed_ok_button);

            ConnectionActivity run = Robolectric.buildActivity(ConnectionActivity.class,
                    new Intent().putExtra("MODE", ConnectionActivity.MAIL_MODE)).setup().get();
            click(run, R.id.send_receive_button);
            TextView log = (TextView) run.findViewById(R.id.log_text);
            long end = System.currentTimeMillis() + 30000; // the whole run, as a user waits for it
            // The run counts as over only once the log reports the disconnect and the progress bar
            // is gone, so the queue is checked after the run has finished.
            while (!(log.getText().toString().contains("disconnected")
                    && run.findViewById(R.id.progressbar).getVisibility() == View.GONE)) {
                assertTrue("the run did not end:\n" + log.getText(), System.currentTimeMillis() < end);
                // Runs pending main-looper work so the run's log and progress updates reach the
                // views; the sleep gives background work time.
                idle();
                Thread.sleep(50);
            }

            assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles().length);
            File[] control = new File(serverDir.getRoot(), "users/" + account.getUsername() + "/control").listFiles();
            assertEquals(1, control.length);
            try (InputStream in = new FileInputStream(control[0])) {
                MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
                assertEquals("Twitter", mail.getSubject());
                // Line endings are normalised to LF so the expected block matches whether the
                // message uses CRLF or LF.
                assertTrue(mail.getContent().toString().replace("\r\n", "\n").contains("token: tok1\nsecret: sec1\npost:\nAnchored at dawn"));
            }
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }
}
