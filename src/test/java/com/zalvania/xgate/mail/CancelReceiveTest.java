/*
 * Robolectric tests of what each item in the cancel popup does to a mail download caught midway.
 * The helper cancelReceivingWith puts a mail of about 60 KB in the server inbox and a leftover
 * upload.part in the account, slows the link, and starts Send/Receive. Once the partial inbound
 * .bz2 has bytes, it plants outbound.7.bz2 as a cut upload, presses cancel and picks the given
 * item. Each test then checks which of those two local files survive. It then runs Send/Receive
 * again to see what the server and the local folders hold.
 */
package com.zalvania.xgate.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupMenu;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Cancel while receiving offers reset outbound queue / reset server / undo big mail. */
@RunWith(RobolectricTestRunner.class)
public class CancelReceiveTest extends MailTestBase {
    /**
     * The partially received download; a non-zero length is the sign the helper waits for that the
     * download is under way.
     */
    private final File partial = new File(Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml.bz2");
    /**
     * Written by the helper while the download runs, as an upload cut earlier; whether it survives
     * the cancel shows whether the outbound side was reset.
     */
    private final File restart = new File(Config.MAIL_OUTBOUND_BZ2_DIR + "outbound.7.bz2");

    @Test
    public void undoBigMailTurnsTheMailIntoBigMailOnTheNextRun() throws Exception {
        // Undo-big-mail removes both the partial download and the cut upload.
        ConnectionActivity activity = cancelReceivingWith(R.id.undoBigMail);
        assertFalse(partial.exists());
        assertFalse(restart.exists());
        // One control message for mailbot is queued, read back as subject and body joined by "|",
        // so the next run carries the request to the server.
        assertEquals(Arrays.asList("move 50|move 50"), controlMessages());

        sendReceive(activity);

        // After that run the mail sits in the server's bigmail folder instead of the inbox, and
        // one entry appears in the local incoming big-mail folder.
        assertEquals(1, serverMail(USER, "bigmail").length);
        assertEquals(0, serverMail(USER, "inbox").length);
        assertEquals(1, new File(Config.BIGMAIL_IN_DIR).list().length);
    }

    @Test
    public void resetServerDropsTheServersUploadAndTheDownloadResumes() throws Exception {
        ConnectionActivity activity = cancelReceivingWith(R.id.resetServer);
        // Reset-server keeps both local files, so the download can resume where it stopped.
        assertTrue(partial.exists());
        assertTrue(restart.exists());
        // Deleting the planted upload lets the next run start without it, so only the server-side
        // reset is tested.
        restart.delete();

        String log = sendReceive(activity);

        // The upload.part written by the helper is gone from the server.
        assertFalse(new File(serverDir.getRoot(), "users/" + USER + "/upload.part").exists());
        assertTrue(log, log.contains("server has sent"));
        assertEquals("the resumed download was acknowledged", 0, serverMail(USER, "inbox").length);
        // A POP file over 60000 bytes shows the resumed download produced the whole mail, not just
        // the part received before the cancel.
        assertTrue("and is whole in the POP store", BigMailTest.largestFile(new File(Config.POP_MAIL_DIR)) > 60000);
    }

    @Test
    public void resetOutboundQueueDropsTheUploadOnBothSides() throws Exception {
        // Reset-outbound-queue removes the local cut upload but keeps the partial download.
        cancelReceivingWith(R.id.resetOutboundQueue);
        assertFalse(restart.exists());
        assertTrue(partial.exists());

        // A fresh activity runs the next Send/Receive; the one used for the cancel is not needed.
        sendReceive(openSendReceive());

        assertFalse(new File(serverDir.getRoot(), "users/" + USER + "/upload.part").exists());
    }

    /** A 60 KB mail comes in over a slow link; while it arrives the user cancels and picks item. */
    private ConnectionActivity cancelReceivingWith(int item) throws Exception {
        File user = new File(serverDir.getRoot(), "users/" + USER);
        // Header and body are written as ISO-8859-1 bytes; bigText gives at least 60000
        // characters, enough to keep the slowed download running long enough to cancel.
        Files.write(new File(user, "inbox/1.eml").toPath(),
            ("From: " + address("bob") + "\r\nSubject: big\r\n\r\n" + bigText(60000)).getBytes(StandardCharsets.ISO_8859_1));
        // 100 zero bytes stand for a cut upload on the server side.
        Files.write(new File(user, "upload.part").toPath(), new byte[100]); // an upload cut earlier
        server.setLinkRate(8000);
        ConnectionActivity activity = openSendReceive();
        // The log length and the transfer threads already running are taken before the click, so
        // waitForRun reads only this run's log and ignores threads left by earlier tests.
        int start = log(activity).length();
        Set<Thread> earlier = transferThreads();
        activity.findViewById(R.id.send_receive_button).performClick();
        // Polls every 20 ms for up to 20 s, idling the main looper so posted UI work runs, until
        // the partial file has bytes; at the deadline the assertion fails with the log.
        for (long end = System.currentTimeMillis() + 20000; partial.length() == 0; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(log(activity), System.currentTimeMillis() < end);
        }
        // The cut upload is planted only after the download has started.
        Files.write(restart.toPath(), new byte[100]); // an upload cut earlier

        activity.findViewById(R.id.connect_cancel_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Both reset items must be offered before the chosen one is clicked through the shadow's
        // click listener.
        assertNotNull(popup.getMenu().findItem(R.id.resetOutboundQueue));
        assertNotNull(popup.getMenu().findItem(R.id.resetServer));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        String log = waitForRun(activity, start, earlier);
        // The run must end with the cancel message, not by finishing the download.
        assertTrue(log, log.contains("Canceled operation"));
        // Sets the link rate back before the caller's next run.
        server.setLinkRate(0);
        return activity;
    }
}
