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
import com.zalvania.xgate.util.Config;

import java.io.File;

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
        shadowOf(connection).receiveResult(review, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitForRun(connection, start);

        assertEquals("held for bob as big mail", 1, serverMail("bob", "bigmail").length);
        assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
    }

    private static void confirm(Activity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
