package com.zalvania.xgate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.ConnectionActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zalvania.xgate.network.maxwell.sdk.MaxwellSoapClient;
import standin.devices.MaxwellBox;
import standin.mailserver.MailServer;

/**
 * XWeb (MODE 3) on a Maxwell router: the link comes up, the app logs on to the mail server and
 * starts XWeb on the proxy, heartbeats, and on return ends the session and takes the link down
 * (slip 10).
 */
@RunWith(RobolectricTestRunner.class)
public class XWebTest extends NetTestBase {

    /**
     * Gives the mail server a new storage directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();

    @Test
    public void xwebSessionOnMaxwell() throws Exception {
        MaxwellBox box = new MaxwellBox("127.0.0.5", 80);
        box.start();
        MailServer server = new MailServer(serverDir.getRoot(), XGateApplication.APP_DOMAIN);
        server.addAccount("alice", "secret");
        server.start("127.0.0.1", 443);
        try {
            // Registers a package under the XWeb package name so the app finds the browser
            // installed and can start it.
            PackageInfo xweb = new PackageInfo();
            xweb.packageName = "org.mozilla.fennec_xweb";
            xweb.applicationInfo = new ApplicationInfo();
            xweb.applicationInfo.packageName = xweb.packageName;
            shadowOf(XGateApplication.CONTEXT.getPackageManager()).installPackage(xweb);
            use(router("Maxwell Router"));

            open(ConnectionActivity.WEB_MODE);
            String log = waitRun(0);
            assertTrue(log, log.contains("Logged onto the server."));
            assertTrue(box.isLinkUp());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(new ComponentName("org.mozilla.fennec_xweb", "org.mozilla.gecko.ExternalStartActivity"),
                    started.getComponent());
            assertEquals(XGateApplication.XWEB_HOMEPAGE, started.getStringExtra("homepage"));
            assertEquals("127.0.0.1", started.getStringExtra("hostname"));
            assertEquals("3119", started.getStringExtra("port"));
            // Heartbeats are logged from background work, so the log is polled until the line
            // shows up rather than checked once.
            waitFor("a heartbeat", new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return log().contains("sending heartbeat to server");
                }
            });

            // Keeps the log length reached so far, so the checks after the return look only at
            // text written after it.
            int start = log().length();
            controller.pause().resume(); // back from XWeb
            waitRun(start);
            assertFalse(box.isLinkUp());
            assertEquals(Arrays.asList(MaxwellSoapClient.TASK_INTERNET_CONNECT, MaxwellSoapClient.TASK_INTERNET_DISCONNECT),
                    box.getTasks());
            assertEquals(DOWN, status());
            // The log is cut at the saved length so a "connection closed" from before the return
            // cannot satisfy the wait.
            waitFor("the session to end", new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return log().substring(start).contains("connection closed");
                }
            });
            // No second start of the browser follows the return.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop();
            box.stop();
        }
    }
}
