/*
 * Robolectric end-to-end tests of a Send/Receive run against MailServer on loopback, and of the
 * app's POP and SMTP services. Most tests lay files into the local queue and bz2 folders or into
 * the server's users/<name>/ folders. They run sendReceive on a fresh ConnectionActivity and check
 * the log text and the files each side holds. Some talk to the server over raw sockets with the
 * login and xget commands through downloadWithoutAck and readLine. This builds states such as a
 * download whose ACK was lost. Another test puts a ServerSocket that never answers in the server's
 * place.
 */
package com.zalvania.xgate.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.RemoteServer;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.pop.service.POPService;
import com.zalvania.xgate.smtp.service.SMTPService;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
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
        // Mail to the account itself comes back in the same run, with a non-ASCII subject and
        // body.
        queue(address(USER), "Grüße", "Café crème, déjà vu");

        String log = sendReceive(openSendReceive());

        assertEquals(1, serverMail("bob", "inbox").length);
        assertEquals(0, new File(Config.OUTGOING_MAIL_QUEUE_DIR).list().length);
        // The server inbox being empty shows the download was acknowledged.
        assertEquals("downloaded mail is acknowledged", 0, serverMail(USER, "inbox").length);
        assertTrue(log, log.contains("server has sent 1 message(s)"));

        // The POP service serves the downloaded mail; popStore retries until it is listening.
        ServiceController<POPService> pop = Robolectric.buildService(POPService.class).create().startCommand(0, 0);
        Store store = popStore(PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        assertEquals(1, inbox.getMessageCount());
        Message m = inbox.getMessage(1);
        // Subject and body survive the upload and download as UTF-8.
        assertEquals("Grüße", m.getSubject());
        assertEquals("Café crème, déjà vu", m.getContent().toString().trim());
        inbox.close(false);
        store.close();
        pop.destroy();
    }

    /** The POP service, stopped and started again after the password changed, takes the new one. */
    @Test
    public void restartedPopServiceTakesTheNewPassword() throws Exception {
        ServiceController<POPService> pop = Robolectric.buildService(POPService.class).create().startCommand(0, 0);
        // Connecting proves the service took the first password before it changes.
        popStore(PASSWORD).close();
        UserAccount account = new UserAccount();
        account.setPassword("changed");
        account.save();
        // The service is destroyed after the save, so the new start must read the changed
        // password.
        pop.destroy();

        pop = Robolectric.buildService(POPService.class).create().startCommand(0, 0);
        popStore("changed").close();
        pop.destroy();
    }

    /**
     * Retries every 100 ms while the service starts: failures with i up to 50 sleep, and the
     * failure at i = 51 is rethrown, so there are 52 attempts at most.
     */
    private static Store popStore(String password) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        for (int i = 0; !store.isConnected(); i++) {
            try {
                store.connect("127.0.0.1", XGateApplication.POP_PORT, USER, password);
            } catch (Exception e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        return store;
    }

    @Test
    public void mailToTwoRecipientsArrivesOnceAtEach() throws Exception {
        server.addAccount("carol", "carolpw");
        // The SMTP service takes one mail for two recipients and must queue one copy for each.
        ServiceController<SMTPService> smtp = Robolectric.buildService(SMTPService.class).create().startCommand(0, 0);
        SmtpServiceTest.send("Log day 3", "one copy each", address("bob"), address("carol"));
        smtp.destroy();
        File[] copies = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles();
        assertEquals(2, copies.length);
        // The first copy's bytes are kept to queue again after the first run.
        byte[] copy = Files.readAllBytes(copies[0].toPath());

        sendReceive(openSendReceive());
        // a copy of the same mail in a later upload
        Files.write(new File(Config.OUTGOING_MAIL_QUEUE_DIR, "again.eml").toPath(), copy);
        sendReceive(openSendReceive());

        // Each recipient has one mail: the repeated copy in the second upload is not delivered
        // again.
        assertEquals(1, serverMail("bob", "inbox").length);
        assertEquals(1, serverMail("carol", "inbox").length);
    }

    @Test
    public void runWithNothingToSendOrReceiveSaysSo() {
        // An empty run still connects, reports nothing in both directions and closes.
        String log = sendReceive(openSendReceive());

        assertTrue(log, log.contains("No outbound mail"));
        assertTrue(log, log.contains("No inbound mail"));
        assertTrue(log, log.contains("connection closed"));
    }

    @Test
    public void changedServerIniIsDownloadedAndRoutersReload() throws Exception {
        // Reads the ini shipped in the app's assets, relative to the working directory.
        String ini = new String(Files.readAllBytes(new File("src/main/assets/xgate.ini").toPath()),
            StandardCharsets.ISO_8859_1);
        String changed = ini.replace("Primary Server=", "Backup Server=");
        // Guards that the replacement changed the text, so the test cannot pass on an unchanged
        // file.
        assertFalse(ini.equals(changed));
        // The server offers the changed ini.
        Files.write(new File(serverDir.getRoot(), "xgate.ini").toPath(), changed.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("Primary Server", Config.CONFIG_HOSTS.get(0).getServer_name());

        sendReceive(openSendReceive());

        // The run replaces the app's ini with the server's and reloads the routers, so the first
        // host's name changes and the router entry is still present.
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
        // The fetched data is stored as a complete inbound download, so the run resumes it with
        // nothing left to get.
        OutputStream out = new FileOutputStream(Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml.bz2");
        out.write(downloadWithoutAck());
        out.close();
        // A queued mail makes the run upload before it receives.
        queue(address("bob"), "to bob", "body");
        ConnectionActivity activity = openSendReceive();

        String log = sendReceive(activity);

        assertTrue(log, log.contains("messages were successfully sent to the server"));
        assertTrue(log, log.contains("failed to parse the server command"));
        assertFalse(log, log.contains("No outbound mail"));
        // The first and last index being equal means the receive step appears at most once, so the
        // run did not start over.
        assertEquals(log.indexOf("receiving mail from server"), log.lastIndexOf("receiving mail from server"));
    }

    /** A mail without a sender is stored; a mail that cannot be stored is not acknowledged. */
    @Test
    public void mailWithoutSenderIsStoredAndMailNotStoredStaysOnTheServer() throws Exception {
        File inbox = new File(serverDir.getRoot(), "users/" + USER + "/inbox");
        Files.write(new File(inbox, "1.eml").toPath(),
            "Subject: no sender\r\n\r\nbody\r\n".getBytes(StandardCharsets.ISO_8859_1));
        sendReceive(openSendReceive());
        assertEquals(0, serverMail(USER, "inbox").length);
        // The mail without a From header is stored in the POP folder for alice and acknowledged.
        assertEquals(1, new File(Config.POP_MAIL_DIR, USER).list().length);

        Files.write(new File(inbox, "2.eml").toPath(), ("From: " + address("bob") + "\r\nSubject: odd charset\r\n"
            + "Content-Type: text/plain; charset=unknown-8bit\r\n\r\nbody\r\n").getBytes(StandardCharsets.ISO_8859_1));
        String log = sendReceive(openSendReceive());
        assertTrue(log, log.contains("failed to store the incoming mail"));
        assertEquals(1, serverMail(USER, "inbox").length);
    }

    /** Mail queued after an upload was cut stays queued when that upload is acknowledged. */
    @Test
    public void mailQueuedAfterAnUnsentUploadStaysQueued() throws Exception {
        // the upload a cut run left: "name length" and the mail
        File first = queue(address("bob"), "first", "in the upload");
        // The upload file holds a "name length" line followed by the mail's bytes, compressed with
        // BZip2.
        OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(Config.MAIL_OUTBOUND_BZ2_DIR + "outbound.0.bz2"));
        out.write((first.getName() + " " + first.length() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(Files.readAllBytes(first.toPath()));
        out.close();
        // The second mail is queued after the upload file is written.
        Thread.sleep(20);
        File second = queue(address("bob"), "second", "queued later");

        String log = sendReceive(openSendReceive());

        assertTrue(log, log.contains("messages were successfully sent to the server"));
        assertEquals(1, serverMail("bob", "inbox").length);
        // Only the mail in the acknowledged upload leaves the queue; the later one stays.
        assertEquals(Arrays.asList(second.getName()), Arrays.asList(new File(Config.OUTGOING_MAIL_QUEUE_DIR).list()));
    }

    /** Remote accounts whose user name and password are not plain ASCII reach the server whole. */
    @Test
    public void remoteFetchCommandsWithAccentedPasswordReachTheServer() throws Exception {
        RemoteServer remote = new RemoteServer(true);
        remote.setHost("pop.example.org");
        remote.setUsername("jörg");
        remote.setPassword("pässwörd");
        Config.saveRemoteServer(remote);
        UserAccount account = new UserAccount();
        // Remote fetch on the account makes the run send a fetch command for the saved remote
        // server.
        account.setRemoteFetchEnabled(true);
        account.save();

        sendReceive(openSendReceive());
        // The remote server entry is removed before the asserts, so a failed assert does not leave
        // it behind.
        Config.deleteRemoteServer(remote);

        File[] control = serverMail(USER, "control");
        assertEquals(1, control.length);
        // The control file is read as UTF-8; the user name and password must arrive whole and
        // quoted.
        String fetch = new String(Files.readAllBytes(control[0].toPath()), StandardCharsets.UTF_8);
        assertEquals("poll pop.example.org protocol POP3 port 110 username \"jörg\" password \"pässwörd\" to "
            + address(USER) + "\n", fetch);
    }

    /**
     * A server that stops answering: no reply to the logon, then an upload it does not take. At the
     * transfer timeout the run closes the connection.
     */
    @Test
    public void serverThatStopsAnsweringIsLeftAtTheTransferTimeout() throws Exception {
        File ini = new File(Config.getIniFilePath());
        String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.ISO_8859_1);
        // The transfer timeout drops from 60 to 1 in both the app's ini and the server's, so the
        // run reloads the same value.
        byte[] changed = text.replace("ipxferto=60", "ipxferto=1").getBytes(StandardCharsets.ISO_8859_1);
        Files.write(ini.toPath(), changed);
        Files.write(new File(serverDir.getRoot(), "xgate.ini").toPath(), changed);
        Config.loadRouters();
        // Logs on once to get the server's real login reply, replayed later by the silent socket.
        Socket probe = new Socket("127.0.0.1", PORT);
        probe.getOutputStream().write(("login " + USER + " " + PASSWORD + " a1 0 0\r\n").getBytes(StandardCharsets.ISO_8859_1));
        String chk = readLine(probe.getInputStream()) + "\r\n";
        probe.close();
        // The real server is stopped so the silent socket can bind the same port.
        server.stop();
        // A 300000-character mail is more than the silent socket's small buffer takes, so the
        // upload stalls.
        queue(address("bob"), "big", bigText(300000));
        ServerSocket silent = new ServerSocket();
        silent.setReuseAddress(true);
        silent.setReceiveBufferSize(4096);
        silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        silent.setSoTimeout(10000);
        try {
            // Round one sends no reply to the logon, round two replays the real one; each must
            // fail at its own step.
            for (String reply : new String[] { null, chk }) {
                ConnectionActivity activity = openSendReceive();
                int start = log(activity).length();
                Set<Thread> earlier = transferThreads();
                activity.findViewById(R.id.send_receive_button).performClick();
                // Times out after 10 s if the app never connects.
                Socket s = silent.accept();
                s.setSoTimeout(10000);
                InputStream in = s.getInputStream();
                assertTrue(readLine(in).startsWith("login " + USER));
                if (reply != null) {
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                }
                String log = waitForRun(activity, start, earlier);
                // Reads until the run closes its side, so the socket is drained before the next
                // round.
                while (in.read() != -1) {
                    // what was sent before the run gave up
                }
                s.close();
                assertTrue(log, log.contains(reply == null ? "Failed to read data from the device at step 11"
                    : "Failed to send data to the device while sending file"));
            }
        } finally {
            silent.close();
        }
    }

    /** Logs on as the account and fetches the waiting mail, leaving without an ACK. */
    private byte[] downloadWithoutAck() throws Exception {
        Socket s = new Socket("127.0.0.1", PORT);
        OutputStream out = s.getOutputStream();
        InputStream in = s.getInputStream();
        // Logs on with the same line the app sends, then asks for mail with xget 0.
        out.write(("login " + USER + " " + PASSWORD + " a1 0 0\r\n").getBytes(StandardCharsets.ISO_8859_1));
        readLine(in);
        out.write("xget 0\r\n".getBytes(StandardCharsets.ISO_8859_1));
        String header = readLine(in);
        readLine(in);
        // The header's second word is the data size; the line after the header is skipped before
        // the data.
        int size = Integer.parseInt(header.split(" ")[1]);
        byte[] data = new byte[size];
        // Reads until exactly size bytes arrived, since one read may return fewer.
        for (int got = 0; got < size; ) {
            got += in.read(data, got, size - got);
        }
        // Closes without sending an ACK, so the server keeps the mail.
        s.close();
        return data;
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time up to the newline, each byte taken as one character; trim
        // removes a trailing CR.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            sb.append((char) b);
        }
        return sb.toString().trim();
    }
}
