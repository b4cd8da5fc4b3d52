/*
 * Robolectric tests of mail over the inbound limit: a Send/Receive run leaves it in the user's
 * bigmail folder on the server and puts a notice file in BIGMAIL_IN_DIR, BigMailActivity lists
 * notices, BigMailDetail queues a retrieve or delete control message, and the list's sync and
 * purge buttons queue their own. Mail is queued, runs are made and server folders and control
 * messages read through MailTestBase helpers.
 */
package com.zalvania.xgate.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.mail.BigMailActivity;
import com.zalvania.xgate.ui.mail.BigMailDetail;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BigMailTest extends MailTestBase {

    @Test
    public void mailOverInboundLimitIsListedAndDownloadedOnTheNextRun() throws Exception {
        // A 60000-character body is over the inbound limit, so the run is expected to hold it
        // back.
        queue(address(USER), "Holiday photos", bigText(60000));
        sendReceive(openSendReceive());

        assertEquals(1, serverMail(USER, "bigmail").length);
        // The message stays on the server under bigmail and only its notice arrives locally.
        assertEquals(1, new File(Config.BIGMAIL_IN_DIR).list().length);
        BigMailActivity list = Robolectric.buildActivity(BigMailActivity.class).setup().get();
        View cell = cell(list, R.id.bigmail_list, 1);
        assertEquals("Holiday photos", text(cell, R.id.bm_name));
        assertEquals(address(USER), text(cell, R.id.bm_from));
        long size = serverMail(USER, "bigmail")[0].length();
        // The size shown is the length in bytes of the server's file for that mail.
        assertEquals(size + " bytes", text(cell, R.id.bm_size));

        cell.performClick();
        // Clicking a row only records the started intent; the test builds BigMailDetail from it
        // itself.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(BigMailDetail.class.getName(), detail.getComponent().getClassName());
        BigMailDetail screen = Robolectric.buildActivity(BigMailDetail.class, detail).setup().get();
        assertEquals("Holiday photos", ((TextView) screen.findViewById(R.id.bmd_subject)).getText().toString());
        screen.findViewById(R.id.bmd_download).performClick();

        // The id is the server file's name without .eml; download queued one id|retrieve message,
        // removed the local notice and finished the screen.
        String id = serverMail(USER, "bigmail")[0].getName().replace(".eml", "");
        assertEquals(Arrays.asList(id + "|retrieve"), controlMessages());
        assertEquals(0, new File(Config.BIGMAIL_IN_DIR).list().length);
        assertTrue(screen.isFinishing());

        // The next run acts on the retrieve request: nothing is left in bigmail or the inbox on
        // the server, and the whole message, over 60000 bytes, is in the POP store.
        sendReceive(openSendReceive());

        assertEquals(0, serverMail(USER, "bigmail").length);
        assertEquals(0, serverMail(USER, "inbox").length);
        assertEquals(0, new File(Config.BIGMAIL_IN_DIR).list().length);
        assertTrue("the whole message is in the POP store", largestFile(new File(Config.POP_MAIL_DIR)) > 60000);
    }

    @Test
    public void syncPurgeAndDeleteQueueTheirControlMessages() throws Exception {
        // Notices written straight into BIGMAIL_IN_DIR, so no server run is needed to list them.
        notice("a1", "Report");
        notice("b2", "Slides");
        BigMailActivity list = Robolectric.buildActivity(BigMailActivity.class).setup().get();
        assertEquals(2, ((ListView) list.findViewById(R.id.bigmail_list)).getAdapter().getCount());

        // delete one entry from its detail screen
        cell(list, R.id.bigmail_list, 2).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        // The id extra names which notice sits in the first row, so the expected message does not
        // rely on list order.
        String id = detail.getStringExtra("id");
        Robolectric.buildActivity(BigMailDetail.class, detail).setup().get()
            .findViewById(R.id.bmd_delete).performClick();
        assertEquals(Arrays.asList(id + "|delete"), controlMessages());
        // Deleting removes only that notice's file, leaving one of the two.
        assertEquals(1, new File(Config.BIGMAIL_IN_DIR).list().length);

        list.findViewById(R.id.bigmail_sync).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sync shows a dialog and queues its sync message.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(controlMessages().contains("sync|sync"));

        list.findViewById(R.id.bigmail_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controlMessages().contains("purge bigmail|purge bigmail"));
        // Three messages in all: the delete, the sync and the purge.
        assertEquals(3, controlMessages().size());
        assertEquals(0, new File(Config.BIGMAIL_IN_DIR).list().length);
        assertEquals(0, ((ListView) list.findViewById(R.id.bigmail_list)).getAdapter().getCount());
    }

    /**
     * Writes one notice line in the semicolon format BigMail parses: id, sender, size, date and
     * subject.
     */
    private static void notice(String id, String subject) throws Exception {
        FileWriter w = new FileWriter(Config.BIGMAIL_IN_DIR + id + ".eml");
        w.write(id + ";bob@vendor.example;70000;Thu, 17 Dec 2026 10:00:00 +0000;" + subject + "\n");
        w.close();
    }

    /**
     * Asserts the list holds count rows and returns a fresh view for its first row, built from the
     * adapter rather than taken from the screen.
     */
    static View cell(android.app.Activity activity, int listId, int count) {
        ListView list = (ListView) activity.findViewById(listId);
        assertEquals(count, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /**
     * Largest file size anywhere under dir, going into subfolders; a folder listFiles cannot read
     * counts as 0.
     */
    static long largestFile(File dir) {
        long max = 0;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            max = Math.max(max, f.isDirectory() ? largestFile(f) : f.length());
        }
        return max;
    }
}
