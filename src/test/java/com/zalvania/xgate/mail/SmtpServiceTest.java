package com.zalvania.xgate.mail;

import static org.junit.Assert.assertEquals;

import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.smtp.service.SMTPService;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SmtpServiceTest {
    private ServiceController<SMTPService> smtp;

    @Before
    public void start() {
        // Clears the test files before the service is created, so every directory count below
        // starts from the files this test makes.
        TestFiles.clear();
        smtp = Robolectric.buildService(SMTPService.class).create().startCommand(0, 0);
    }

    @After
    public void stop() {
        smtp.destroy();
    }

    @Test
    public void eachRecipientIsQueuedAndMailOverTheOutboundLimitGoesToBigMail() throws Exception {
        send("Two recipients", "short", "bob@vendor.example", "carol@example.org");
        List<MimeMessage> queued = MailTestBase.messagesIn(Config.OUTGOING_MAIL_QUEUE_DIR);
        // One message to two recipients yields two queued messages, and the second still lists
        // both TO addresses.
        assertEquals(2, queued.size());
        assertEquals("Two recipients", queued.get(0).getSubject());
        assertEquals(2, queued.get(1).getRecipients(Message.RecipientType.TO).length);
        // list() returns null if the big-mail directory does not exist, so this line also needs
        // that directory to be present.
        assertEquals(0, new File(Config.BIGMAIL_OUT_DIR).list().length);

        UserAccount account = new UserAccount();
        account.setLimitOutbound(0); // 10 KB
        account.save();
        // With the saved outbound limit, the 12 * 1024 body is over the limit: the queue keeps its
        // 2 messages from the first send and this one is the only file in big mail.
        send("Big", MailTestBase.bigText(12 * 1024), "bob@vendor.example");
        assertEquals(2, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
        List<MimeMessage> big = MailTestBase.messagesIn(Config.BIGMAIL_OUT_DIR);
        assertEquals(1, big.size());
        assertEquals("Big", big.get(0).getSubject());
    }

    static void send(String subject, String text, String... to) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", String.valueOf(XGateApplication.SMTP_PORT));
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(new InternetAddress("alice@vendor.example"));
        for (String t : to) {
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(t));
        }
        msg.setSubject(subject);
        msg.setText(text);
        Transport.send(msg);
    }
}
