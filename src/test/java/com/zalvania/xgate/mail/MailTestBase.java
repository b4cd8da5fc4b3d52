package com.zalvania.xgate.mail;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import standin.mailserver.MailServer;

/** Account, mail server stand-in on loopback and a Send/Receive run through ConnectionActivity. */
public abstract class MailTestBase {
    /**
     * The port saved in the account and used by the server, so the app's run reaches the test
     * server.
     */
    static final int PORT = 8443;
    static final String USER = "alice";
    static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();
    MailServer server;

    @Before
    public void setUpMail() throws Exception {
        TestFiles.clear();
        Config.loadRouters(); // the app's INI copy was just cleared
        UserAccount account = new UserAccount();
        account.setName("Alice");
        account.setUsername(USER);
        account.setPassword(PASSWORD);
        account.setPort(PORT);
        // The account must be saved before the server starts and before any activity reads it.
        account.save();
        server = new MailServer(serverDir.getRoot(), XGateApplication.APP_DOMAIN);
        server.addAccount(USER, PASSWORD);
        server.addAccount("bob", "bobpw");
        // Listens on loopback only; PORT must be free or start fails.
        server.start("127.0.0.1", PORT);
    }

    @After
    public void stopMail() {
        server.stop();
    }

    static String address(String user) {
        return user + "@" + XGateApplication.APP_DOMAIN;
    }

    /** A mail as the mail client hands it over: 8-bit UTF-8 text, queued in the given folder. */
    static File queue(String dir, String to, String subject, String body) throws Exception {
        // Builds the mail with JavaMail: sender is the test account, recipients parsed from the
        // comma-separated string, UTF-8 subject and body marked 8bit.
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress(address(USER)));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject, "UTF-8");
        msg.setText(body, "UTF-8");
        msg.setHeader("Content-Transfer-Encoding", "8bit");
        msg.saveChanges();
        // The name is dir plus a random UUID plus ".eml" with no separator added, so dir must end
        // in one; the UUID keeps repeated calls from overwriting each other.
        File f = new File(dir + UUID.randomUUID() + ".eml");
        OutputStream out = new FileOutputStream(f);
        msg.writeTo(out);
        out.close();
        return f;
    }

    /**
     * Queues into the outgoing queue folder, the one a Send/Receive run uploads.
     */
    static File queue(String to, String subject, String body) throws Exception {
        return queue(Config.OUTGOING_MAIL_QUEUE_DIR, to, subject, body);
    }

    /**
     * A seeded Random(7) gives the same text in every run. Base-36 numbers are joined by a space,
     * or by CRLF when the length so far modulo 70 is below 12; so the first number, at length 0,
     * is followed by CRLF. The result is at least size characters and may exceed it by one number
     * and separator.
     */
    static String bigText(int size) {
        StringBuilder sb = new StringBuilder();
        java.util.Random random = new java.util.Random(7);
        while (sb.length() < size) {
            sb.append(Long.toString(random.nextLong(), 36)).append(sb.length() % 70 < 12 ? "\r\n" : " ");
        }
        return sb.toString();
    }

    static List<MimeMessage> messagesIn(String dir) throws Exception {
        List<MimeMessage> list = new ArrayList<MimeMessage>();
        // Files are sorted by path so the order does not depend on the file system; a missing
        // folder gives null and the sort throws.
        File[] files = new File(dir).listFiles();
        Arrays.sort(files);
        for (File f : files) {
            FileInputStream in = new FileInputStream(f);
            list.add(new MimeMessage(Session.getInstance(new Properties()), in));
            in.close();
        }
        return list;
    }

    /** The control messages (mail to mailbot@domain) in the outbox, as "subject|body". */
    static List<String> controlMessages() throws Exception {
        List<String> list = new ArrayList<String>();
        for (MimeMessage m : messagesIn(Config.OUTGOING_MAIL_QUEUE_DIR)) {
            // Only the first To recipient is compared with the mailbot address.
            if (m.getRecipients(Message.RecipientType.TO)[0].toString().equals(address("mailbot"))) {
                // The body is trimmed so trailing line breaks do not matter in comparisons.
                list.add(m.getSubject() + "|" + m.getContent().toString().trim());
            }
        }
        return list;
    }

    File[] serverMail(String user, String folder) {
        File[] files = new File(serverDir.getRoot(), "users/" + user + "/" + folder).listFiles();
        // A folder that does not exist counts as empty.
        return files == null ? new File[0] : files;
    }

    static ConnectionActivity openSendReceive() {
        Intent intent = new Intent(XGateApplication.CONTEXT, ConnectionActivity.class);
        intent.putExtra("MODE", ConnectionActivity.MAIL_MODE);
        // setup() takes the activity through create, start and resume, so its views and buttons
        // are ready.
        return Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
    }

    static String log(ConnectionActivity activity) {
        return ((TextView) activity.findViewById(R.id.log_text)).getText().toString();
    }

    /** Presses Send/Receive and waits for the run to end. Returns the run's part of the log. */
    static String sendReceive(ConnectionActivity activity) {
        int start = log(activity).length();
        Set<Thread> earlier = transferThreads();
        activity.findViewById(R.id.send_receive_button).performClick();
        return waitForRun(activity, start, earlier);
    }

    /** Threads inside SocketCommander (a transfer under way). */
    static Set<Thread> transferThreads() {
        // A thread is a transfer thread if any frame of its stack is in SocketCommander; the set
        // adds it once even with several such frames.
        Set<Thread> threads = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("com.zalvania.xgate.network.SocketCommander")) {
                    threads.add(e.getKey());
                }
            }
        }
        return threads;
    }

    /** Waits for the run started after the earlier transfer threads (left by others) to end. */
    static String waitForRun(ConnectionActivity activity, int start, Set<Thread> earlier) {
        // Each pass idles the main looper so log and progress-bar updates posted by the run reach
        // the views; the limit is 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the text added since start is checked; start must not exceed the log's current
            // length.
            String log = log(activity).substring(start);
            Set<Thread> running = transferThreads();
            // Threads that were already transferring before the click belong to earlier runs and
            // must not hold up this one.
            running.removeAll(earlier);
            // a cancelled task shows no more progress: its end is seen on the threads
            if ((log.contains("disconnected") || log.contains("Canceled operation"))
                    && activity.findViewById(R.id.progressbar).getVisibility() == View.GONE
                    && running.isEmpty()) {
                return log;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt stops the wait and falls through to the failure.
                break;
            }
        }
        fail("the run did not end:\n" + log(activity));
        // fail throws, so this return is never reached.
        return null;
    }
}
