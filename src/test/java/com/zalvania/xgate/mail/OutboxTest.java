package com.zalvania.xgate.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.ui.mail.BigMailOutgoing;
import com.zalvania.xgate.ui.mail.OutboxActivity;
import com.zalvania.xgate.ui.mail.TopLevelMailActivity;
import com.melletix.k9.activity.Accounts;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest extends MailTestBase {

    @Test
    public void outboxListsQueuedAndBigMailAndPurges() throws Exception {
        File small = queue(address("bob"), "small", "hi");
        File big = queue(Config.BIGMAIL_OUT_DIR, address("bob"), "big", bigText(60000));
        OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class).setup().get();
        assertEquals("small", BigMailTest.text(BigMailTest.cell(outbox, R.id.bigmail_list, 2), R.id.bm_name));

        confirm(outbox, R.id.bigmail_delete);
        assertTrue(small.exists());
        assertFalse(big.exists());
        BigMailTest.cell(outbox, R.id.bigmail_list, 1);

        confirm(outbox, R.id.bigmail_sync);
        assertFalse(small.exists());
        assertEquals(0, ((android.widget.ListView) outbox.findViewById(R.id.bigmail_list)).getAdapter().getCount());
    }

    @Test
    public void bigMailReviewMovesToggledMailIntoTheRunOrCancelsIt() throws Exception {
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "big one", bigText(60000));
        ConnectionActivity connection = openSendReceive();
        connection.findViewById(R.id.send_receive_button).performClick();
        Intent review = shadowOf(connection).getNextStartedActivityForResult().intent;
        assertEquals(BigMailOutgoing.class.getName(), review.getComponent().getClassName());

        // Back: the run is cancelled
        BigMailOutgoing back = Robolectric.buildActivity(BigMailOutgoing.class, review).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        shadowOf(connection).receiveResult(review, shadowOf(back).getResultCode(), null);
        assertEquals("Send/Receive Canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Config.BIGMAIL_OUT_DIR).list().length);

        // toggled on, Continue: the message joins the queue and the run sends it
        BigMailOutgoing screen = Robolectric.buildActivity(BigMailOutgoing.class, review).setup().get();
        ToggleButton toggle = (ToggleButton) BigMailTest.cell(screen, R.id.bigmail_out_list, 1).findViewById(R.id.bmo_skip);
        toggle.performClick();
        assertEquals(0, new File(Config.BIGMAIL_OUT_DIR).list().length);
        assertEquals(1, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
        screen.findViewById(R.id.bigmail_out_continue).performClick();
        assertTrue(screen.isFinishing());
        int start = log(connection).length();
        Set<Thread> earlier = transferThreads();
        shadowOf(connection).receiveResult(review, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitForRun(connection, start, earlier);

        assertEquals("held for bob as big mail", 1, serverMail("bob", "bigmail").length);
        assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
    }

    @Test
    public void mailHomeShowsCountsAndOpensTheMailClientWithTheAccount() throws Exception {
        new java.io.FileWriter(Config.BIGMAIL_IN_DIR + "x1.eml").append("x1;bob@vendor.example;70000;d;s\n").close();
        queue(address("bob"), "one", "hi");
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "two", "hi");
        queue(Config.BIGMAIL_OUT_DIR, address("bob"), "three", "hi");
        TopLevelMailActivity home = Robolectric.buildActivity(TopLevelMailActivity.class).setup().get();
        assertEquals("(1)", ((TextView) home.findViewById(R.id.bigmail_num)).getText().toString());
        assertEquals("(3)", ((TextView) home.findViewById(R.id.outbox_num)).getText().toString());

        home.findViewById(R.id.inbox_container).performClick();
        Intent inbox = shadowOf(home).getNextStartedActivity();
        assertEquals(Accounts.class.getName(), inbox.getComponent().getClassName());
        Accounts client = Robolectric.buildActivity(Accounts.class, inbox).setup().get();
        String shown = texts(client.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Account: Alice"));
        assertTrue(shown, shown.contains("Address: " + address(USER)));

        home.findViewById(R.id.send_receive_container).performClick();
        Intent run = shadowOf(home).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(ConnectionActivity.MAIL_MODE, run.getIntExtra("MODE", 0));
    }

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
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
