/*
 * Checks that Util.sendControlMessage writes a single .eml file to the outgoing queue, sent from
 * the saved account's user to mailbot, with the given subject and body and a Message-ID.
 */
package com.zalvania.xgate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.data.UserAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ControlMessageTest {

    @Before
    public void setUp() {
        // Clearing the app's files empties the queue, so the single-file count holds.
        TestFiles.clear();
    }

    @Test
    public void aControlMessageIsQueuedAsAMailFromTheUserToMailbot() throws Exception {
        UserAccount account = new UserAccount();
        account.setUsername("skipper");
        account.save();
        Util.sendControlMessage("size 50", "size 50");

        File[] queued = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles();
        assertEquals(1, queued.length);
        // Queue files are named by a 36-character hex-and-hyphen id plus .eml, the shape of a UUID
        // string.
        assertTrue(queued[0].getName().matches("[0-9a-f-]{36}\\.eml"));
        MimeMessage mail;
        try (FileInputStream in = new FileInputStream(queued[0])) {
            mail = new MimeMessage(Session.getInstance(new Properties()), in);
            // The sender is the saved account's username at the app's mail domain.
            assertEquals("skipper@vendor.example", mail.getFrom()[0].toString());
            assertEquals("mailbot@vendor.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("size 50", mail.getSubject());
            // Trimmed because the parsed body may end with a line break.
            assertEquals("size 50", mail.getContent().toString().trim());
            assertNotNull(mail.getMessageID());
        }
    }
}
