/*
 * Robolectric tests of the outbox and big-mail screens and the mail home screen, on top of
 * MailTestBase's server and account. They put mail in the outgoing queue or the big-mail-out
 * folder, open OutboxActivity, BigMailOutgoing, TopLevelMailActivity or ConnectionActivity, and
 * check rows, counts and which folder each file ends in. Several also check what a Send/Receive
 * run does after the review screen's result is handed back to ConnectionActivity with
 * receiveResult. Row text is read with BigMailTest.cell and BigMailTest.text; confirm presses a
 * button and accepts the dialog it opens.
 */
package com.zalvania.xgate.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.mail.BigMailOutgoing;
import com.zalvania.xgate.ui.mail.OutboxActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.melletix.k9.activity.Accounts;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest extends MailTestBase {

    @Test
    public void outboxListsQueuedAndBigMailAndPurges() throws Exception {
        // One small mail in the queue and one large one in the big-mail-out folder, both listed by
        // the outbox.
        File small = queue(address("bob"), "small", "hi");
        File big = queue(Config.BIGMAIL_OUT_DIR, address("bob"), "big", bigText(60000));
        OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class).setup().get();
        // The row read with index 2 is the small mail.
        assertEquals("small", BigMailTest.text(BigMailTest.cell(outbox, R.id.bigmail_list, 2), R.id.bm_name));

        // Delete, once confirmed, removes only the big-mail-out file; the queued mail stays.
        confirm(outbox, R.id.bigmail_delete);
        assertTrue(small.exists());
        assertFalse(big.exists());
        BigMailTest.cell(outbox, R.id.bigmail_list, 1);

        // Sync, once confirmed, purges the queued mail as well and the list ends up empty.
        confirm(outbox, R.id.bigmail_sync);
        assertFalse(small.exists());
        assertEquals(0, ((android.widget.ListView) outbox.findViewById(R.id.bigmail_list)).getAdapter().getCount());
    }

    @Test
    public void bigMailReviewMovesToggledMailIntoTheRunOrCancelsIt() throws Exception {
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "big one", bigText(60000));
        ConnectionActivity connection = openSendReceive();
        // A mail waiting in big-mail-out makes the click open the review screen for a result
        // instead of starting the transfer.
        connection.findViewById(R.id.send_receive_button).performClick();
        Intent review = shadowOf(connection).getNextStartedActivityForResult().intent;
        assertEquals(BigMailOutgoing.class.getName(), review.getComponent().getClassName());

        // Back: the run is cancelled
        BigMailOutgoing back = Robolectric.buildActivity(BigMailOutgoing.class, review).setup().get();
        // Back ends the review with RESULT_CANCELED; handed to the connection screen, it cancels
        // the run with a toast and leaves the big mail where it was.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        shadowOf(connection).receiveResult(review, shadowOf(back).getResultCode(), null);
        assertEquals("Send/Receive Canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Config.BIGMAIL_OUT_DIR).list().length);

        // toggled on, Continue: the message joins the queue and the run sends it
        BigMailOutgoing screen = Robolectric.buildActivity(BigMailOutgoing.class, review).setup().get();
        ToggleButton toggle = (ToggleButton) BigMailTest.cell(screen, R.id.bigmail_out_list, 1).findViewById(R.id.bmo_skip);
        // Toggling moves the file from big-mail-out into the queue at once, before Continue is
        // pressed.
        toggle.performClick();
        assertEquals(0, new File(Config.BIGMAIL_OUT_DIR).list().length);
        assertEquals(1, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
        screen.findViewById(R.id.bigmail_out_continue).performClick();
        assertTrue(screen.isFinishing());
        // Log length and existing threads are taken before the result is delivered, because
        // delivering it starts the run.
        int start = log(connection).length();
        Set<Thread> earlier = transferThreads();
        shadowOf(connection).receiveResult(review, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitForRun(connection, start, earlier);

        // The server holds the mail in bob's bigmail folder, and the local queue is empty once it
        // is sent.
        assertEquals("held for bob as big mail", 1, serverMail("bob", "bigmail").length);
        assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
    }

    /**
     * The mail client's copies of one Message-ID, one for each recipient, some over the limit: team to bob
     * and carol (Cc), memo to bob and, blind, carol; and a note to carol by Cc only.
     */
    @Test
    public void outboxShowsTheRecipientOfEachCopy() throws Exception {
        // Two copies each of team and memo share a Message-ID, one in the queue and one in
        // big-mail-out; note has no Message-ID and only a Cc.
        String team = "Message-ID: <team@vendor.example>\r\nFrom: " + address(USER) + "\r\nTo: " + address("bob")
            + "\r\nCc: " + address("carol") + "\r\nSubject: team\r\n\r\nhi\r\n";
        String memo = "Message-ID: <memo@vendor.example>\r\nFrom: " + address(USER) + "\r\nTo: " + address("bob")
            + "\r\nSubject: memo\r\n\r\nhi\r\n";
        String note = "From: " + address(USER) + "\r\nCc: " + address("carol") + "\r\nSubject: note\r\n\r\nhi\r\n";
        String[][] files = { { Config.OUTGOING_MAIL_QUEUE_DIR, team }, { Config.BIGMAIL_OUT_DIR, team },
            { Config.OUTGOING_MAIL_QUEUE_DIR, memo }, { Config.BIGMAIL_OUT_DIR, memo }, { Config.OUTGOING_MAIL_QUEUE_DIR, note } };
        for (int i = 0; i < files.length; i++) {
            // Each file is named after its index in the array, so the five names differ.
            Files.write(new File(files[i][0] + i + ".eml").toPath(), files[i][1].getBytes(StandardCharsets.ISO_8859_1));
        }
        OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class).setup().get();
        ListView list = (ListView) outbox.findViewById(R.id.bigmail_list);
        assertEquals(5, list.getAdapter().getCount());
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            // Reads the bm_from column of all five rows.
            shown.add(BigMailTest.text(list.getAdapter().getView(i, null, list), R.id.bm_from));
        }
        // Rows are sorted within each folder so only which addresses a folder shows is compared,
        // not their order; the queue's three rows come before big-mail-out's two.
        Collections.sort(shown.subList(0, 3)); // the queue folder's rows
        Collections.sort(shown.subList(3, 5)); // then the big mail folder's
        assertEquals(Arrays.asList(address("bob"), address("bob"), address("carol"), address("bob"), address("carol")), shown);
    }

    /** Toggling a row and scrolling: the reused cell shows the next row's own state and its toggle moves that row. */
    @Test
    public void reviewToggleOnAReusedCellMovesItsOwnRow() throws Exception {
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "one", "hi");
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "two", "hi");
        BigMailOutgoing screen = Robolectric.buildActivity(BigMailOutgoing.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.bigmail_out_list);
        // Row 0 gets a new cell; clicking its toggle moves mail one into the queue.
        View cell = list.getAdapter().getView(0, null, list);
        cell.findViewById(R.id.bmo_skip).performClick();
        // The same cell is passed back as the view to reuse for row 1.
        cell = list.getAdapter().getView(1, cell, list);
        ToggleButton toggle = (ToggleButton) cell.findViewById(R.id.bmo_skip);
        // The toggle must show row 1's own unmoved state, not what row 0's click left on it.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // The click moved row 1's mail, so both are now queued.
        assertEquals(0, new File(Config.BIGMAIL_OUT_DIR).list().length);
        assertEquals(2, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
    }

    /** With persist-connection on, the run started on the way back from the review succeeds once though the screen resumes during it. */
    @Test
    public void reviewRunThatSucceedsIsNotRetriedWhenTheScreenResumes() throws Exception {
        // With persist_connection on, a resume during the run could start it again; this test
        // checks that it does not.
        PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit().putBoolean("persist_connection", true).commit();
        // A 20000-character inbox mail over the slowed link keeps the run busy long enough for the
        // resume to happen during it.
        Files.write(new File(serverDir.getRoot(), "users/" + USER + "/inbox/1.eml").toPath(),
            ("From: " + address("bob") + "\r\nSubject: news\r\n\r\n" + bigText(20000)).getBytes(StandardCharsets.ISO_8859_1));
        server.setLinkRate(8000);
        // A mail in big-mail-out makes the Send/Receive click open the review first.
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "big one", bigText(60000));
        Intent intent = new Intent(XGateApplication.CONTEXT, ConnectionActivity.class).putExtra("MODE", ConnectionActivity.MAIL_MODE);
        ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
        ConnectionActivity connection = controller.get();
        connection.findViewById(R.id.send_receive_button).performClick();
        Intent review = shadowOf(connection).getNextStartedActivityForResult().intent;
        BigMailOutgoing screen = Robolectric.buildActivity(BigMailOutgoing.class, review).setup().get();
        screen.findViewById(R.id.bigmail_out_continue).performClick();
        // Pausing here mirrors the connection screen lying under the review screen when the result
        // comes back.
        controller.pause();
        int start = log(connection).length();
        Set<Thread> earlier = transferThreads();
        shadowOf(connection).receiveResult(review, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Waits up to 20 s for the run's start message before resuming, so the resume lands while
        // the run is in progress.
        for (long end = System.currentTimeMillis() + 20000; !log(connection).contains("sending/receiving mail"); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(log(connection), System.currentTimeMillis() < end);
        }
        controller.resume();
        String log = waitForRun(connection, start, earlier);
        // No new connection attempt appears in the log after the run succeeded.
        assertFalse(log, log.contains("new connection attempt"));
    }

    @Test
    public void mailHomeShowsCountsAndOpensTheMailClientWithTheAccount() throws Exception {
        // One file in the incoming big-mail folder.
        new java.io.FileWriter(Config.BIGMAIL_IN_DIR + "x1.eml").append("x1;bob@vendor.example;70000;d;s\n").close();
        queue(address("bob"), "one", "hi");
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "two", "hi");
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "three", "hi");
        TopLevelMailActivity home = Robolectric.buildActivity(TopLevelMailActivity.class).setup().get();
        // Big-mail count shows the one incoming file; outbox count shows all three outgoing mails,
        // queued and big.
        assertEquals("(1)", ((TextView) home.findViewById(R.id.bigmail_num)).getText().toString());
        assertEquals("(3)", ((TextView) home.findViewById(R.id.outbox_num)).getText().toString());

        // The inbox entry opens the mail client's Accounts screen, which must show the account's
        // name and address.
        home.findViewById(R.id.inbox_container).performClick();
        Intent inbox = shadowOf(home).getNextStartedActivity();
        assertEquals(Accounts.class.getName(), inbox.getComponent().getClassName());
        Accounts client = Robolectric.buildActivity(Accounts.class, inbox).setup().get();
        String shown = texts(client.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Account: Alice"));
        assertTrue(shown, shown.contains("Address: " + address(USER)));

        // The Send/Receive entry opens ConnectionActivity in mail mode.
        home.findViewById(R.id.send_receive_container).performClick();
        Intent run = shadowOf(home).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(ConnectionActivity.MAIL_MODE, run.getIntExtra("MODE", 0));
    }

    /**
     * Collects the text of every TextView under the view, depth first, each followed by a newline;
     * views that are neither TextView nor ViewGroup add nothing.
     */
    private static String texts(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void confirm(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Idling after the click lets the dialog appear; idling after the positive button lets its
        // handler finish before the caller checks files.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
