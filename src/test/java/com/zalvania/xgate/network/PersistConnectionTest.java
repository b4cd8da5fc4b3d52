package com.zalvania.xgate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.ConnectionActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.devices.AtModem;

/** With persist-connection on, a mail run that fails is retried up to the set count. */
@RunWith(RobolectricTestRunner.class)
public class PersistConnectionTest extends NetTestBase {

    /**
     * Attempt 1 is the click itself, so only attempts 2 and 3 are counted as retries in the log
     * text "#n/3".
     */
    @Test
    public void failedMailRunIsRetriedUpToTheSetCount() {
        // The count and the wait are stored as strings, the same keys the settings screen writes;
        // commit writes them synchronously, before the activity is opened.
        PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit()
                .putBoolean("persist_connection", true)
                .putString("max_connection_attemp", "3")
                .putString("wait_seconds_connection_attemp", "5").commit();
        use(router("Network Connection")); // no mail server listens
        open(ConnectionActivity.MAIL_MODE);
        activity.findViewById(R.id.send_receive_button).performClick();
        // For each retry the wait message must already be logged while the numbered attempt is
        // not, and the attempt may appear only after the looper clock has moved the full 5 s.
        for (int attempt = 2; attempt <= 3; attempt++) {
            waitRun(0);
            assertTrue(log().contains("waiting for 5 seconds before making a new connection attempt"));
            assertFalse(log().contains("new connection attempt #" + attempt + "/3"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(log().contains("new connection attempt #" + attempt + "/3"));
        }
        waitRun(0);
        // Sixty more seconds of looper time would bring out a fourth attempt if one had been
        // scheduled after the third failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        String log = log();
        // A split limit of -1 keeps trailing empty pieces, so pieces minus one is the exact number
        // of occurrences even at the end of the log; three failures give two waits, because no
        // wait follows the last attempt.
        assertEquals(log, 3, log.split("could not connect to network", -1).length - 1);
        assertEquals(2, log.split("waiting for 5 seconds", -1).length - 1);
        assertFalse(log.contains("#4/3"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    /** On the control screen a connect to a device that is off is retried as a connect, and once it is up no more. */
    @Test
    public void failedConnectIsRetriedAsAConnect() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).edit()
                .putBoolean("persist_connection", true)
                .putString("max_connection_attemp", "3")
                .putString("wait_seconds_connection_attemp", "5").commit();
        // The modem listens during the first press, which must leave the status DOWN; it is then
        // stopped so the second press fails and schedules a retry.
        AtModem modem = new AtModem("127.0.0.2", 2101);
        modem.start();
        try {
            use(router("AT Modem"));
            open(ConnectionActivity.CONTROL_MODE);
            press();
            assertEquals(DOWN, status());
            modem.stop();
            String first = press();
            assertTrue(first, first.contains("waiting for 5 seconds before making a new connection attempt"));
            // Restarting the modem during the five-second wait lets the scheduled retry reach it.
            modem.start();
            // Two rounds of five seconds and a finished run give the retry time to run, and any
            // further retry too, before the status is checked.
            for (int i = 0; i < 2; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                waitRun(0);
            }
            assertEquals(UP, status());
            // The modem's received commands are the failure message, so a failed check shows what
            // the app sent.
            assertTrue(modem.getCommands().toString(), modem.isLinkUp());
            assertFalse(log().contains("#3/3"));
        } finally {
            // Runs even when an assertion fails, so the modem never stays listening after the
            // test.
            modem.stop();
        }
    }
}
