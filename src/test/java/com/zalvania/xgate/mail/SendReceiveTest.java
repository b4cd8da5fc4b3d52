package com.zalvania.xgate.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.pop.service.POPService;
import com.zalvania.xgate.smtp.service.SMTPService;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SendReceiveTest extends MailTestBase {

    @Test
    public void queuedMailReachesServerAndNewMailIsReadOverPop() throws Exception {
        queue(address("bob"), "Hello Bob", "first");
        queue(address(USER), "Grüße", "Café crème, déjà vu");

        String log = sendReceive(openSendReceive());

        assertEquals(1, serverMail("bob", "inbox").length);
        assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
        assertEquals("downloaded mail is acknowledged", 0, serverMail(USER, "inbox").length);
        assertTrue(log, log.contains("server has sent 1 message(s)"));

        Robolectric.buildService(POPService.class).create().startCommand(0, 0);
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        for (int i = 0; !store.isConnected(); i++) {
            try {
                store.connect("127.0.0.1", XGateApplication.POP_PORT, USER, PASSWORD);
            } catch (Exception e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        assertEquals(1, inbox.getMessageCount());
        Message m = inbox.getMessage(1);
        assertEquals("Grüße", m.getSubject());
        assertEquals("Café crème, déjà vu", m.getContent().toString().trim());
        inbox.close(false);
        store.close();
    }

    @Test
    public void mailToTwoRecipientsArrivesOnceAtEach() throws Exception {
        server.addAccount("carol", "carolpw");
        ServiceController<SMTPService> smtp = Robolectric.buildService(SMTPService.class).create().startCommand(0, 0);
        SmtpServiceTest.send("Log day 3", "one copy each", address("bob"), address("carol"));
        smtp.destroy();
        File[] copies = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles();
        assertEquals(2, copies.length);
        byte[] copy = Files.readAllBytes(copies[0].toPath());

        sendReceive(openSendReceive());
        // a copy of the same mail in a later upload
        Files.write(new File(Config.OUTGOING_MAIL_QUEUE_DIR, "again.eml").toPath(), copy);
        sendReceive(openSendReceive());

        assertEquals(1, serverMail("bob", "inbox").length);
        assertEquals(1, serverMail("carol", "inbox").length);
    }

    @Test
    public void runWithNothingToSendOrReceiveSaysSo() {
        String log = sendReceive(openSendReceive());

        assertTrue(log, log.contains("No outbound mail"));
        assertTrue(log, log.contains("No inbound mail"));
        assertTrue(log, log.contains("connection closed"));
    }

    @Test
    public void changedServerIniIsDownloadedAndRoutersReload() throws Exception {
        String ini = new String(Files.readAllBytes(new File("src/main/assets/xgate.ini").toPath()),
            StandardCharsets.ISO_8859_1);
        String changed = ini.replace("Primary Server=", "Backup Server=");
        assertFalse(ini.equals(changed));
        Files.write(new File(serverDir.getRoot(), "xgate.ini").toPath(), changed.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("Primary Server", Config.CONFIG_HOSTS.get(0).getServer_name());

        sendReceive(openSendReceive());

        assertEquals(changed, new String(Files.readAllBytes(new File(Config.getIniFilePath()).toPath()),
            StandardCharsets.ISO_8859_1));
        assertEquals("Backup Server", Config.CONFIG_HOSTS.get(0).getServer_name());
        assertNotNull(Config.ROUTERS.get("Network Connection"));
    }

    /**
     * Slip 5: after the repeated login, a download that ends without a transfer (here a resumed
     * download with nothing left) must end the run, not start the connection over on the closed
     * socket.
     */
    @Test
    public void resumedDownloadWithNothingLeftEndsTheRun() throws Exception {
        // mail waits on the server; a first download got all of it, but its ACK was lost
        Files.write(new File(serverDir.getRoot(), "users/" + USER + "/inbox/1.eml").toPath(),
            "Subject: waiting\r\n\r\nbody\r\n".getBytes(StandardCharsets.ISO_8859_1));
        OutputStream out = new FileOutputStream(Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml.bz2");
        out.write(downloadWithoutAck());
        out.close();
        queue(address("bob"), "to bob", "body");
        ConnectionActivity activity = openSendReceive();

        String log = sendReceive(activity);

        assertTrue(log, log.contains("messages were successfully sent to the server"));
        assertTrue(log, log.contains("failed to parse the server command"));
        assertFalse(log, log.contains("No outbound mail"));
        assertEquals(log.indexOf("receiving mail from server"), log.lastIndexOf("receiving mail from server"));
    }

    /** Logs on as the account and fetches the waiting mail, leaving without an ACK. */
    private byte[] downloadWithoutAck() throws Exception {
        Socket s = new Socket("127.0.0.1", PORT);
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        out.write(("login " + USER + " " + PASSWORD + " a1 0 0\r\n").getBytes(StandardCharsets.ISO_8859_1));
        readLine(in);
        out.write("xget 0\r\n".getBytes(StandardCharsets.ISO_8859_1));
        String header = readLine(in);
        readLine(in);
        int size = Integer.parseInt(header.split(" ")[1]);
        byte[] data = new byte[size];
        for (int got = 0; got < size; ) {
            got += in.read(data, got, size - got);
        }
        s.close();
        return data;
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            sb.append((char) b);
        }
        return sb.toString().trim();
    }
}
