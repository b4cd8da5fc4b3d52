package com.zalvania.xgate.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalvania.xgate.R;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.ConnectionActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.devices.AtModem;
import standin.devices.WxaBox;

/** A device that answers an error or nothing, and a connect the user cancels. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFailureTest extends NetTestBase {
    AtModem modem;

    @Before
    public void startModem() throws Exception {
        modem = new AtModem("127.0.0.2", 2101);
        modem.start();
    }

    @After
    public void stopModem() {
        modem.stop();
    }

    /**
     * The timeout goes to setIpconto; tests on a silent device pass 1 so the timeout comes well
     * within the 30 s wait of press.
     */
    private void openAt(int timeoutSeconds) {
        XGateRouter router = router("AT Modem");
        router.setIpconto(timeoutSeconds);
        use(router);
        open(ConnectionActivity.CONTROL_MODE);
        press();
        assertEquals(DOWN, status());
    }

    /**
     * Idle state: the status button enabled, and the cancel button and progress bar gone.
     */
    private void assertButtonsBack() {
        assertTrue(activity.findViewById(R.id.status_button).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.connect_cancel_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void errorAnswerIsLoggedAndScreenReturns() {
        openAt(10);
        modem.setAnswerErrors(true);
        assertTrue(press().contains("Recieved an error from the device"));
        assertFalse(modem.isLinkUp());
        assertEquals(DOWN, status());
        assertButtonsBack();
    }

    @Test
    public void silentDeviceTimesOutAndScreenReturns() {
        openAt(1);
        modem.setSilent(true);
        assertTrue(press().contains("connection timed out"));
        assertEquals(DOWN, status());
        assertButtonsBack();
    }

    @Test
    public void cancelDuringConnect() {
        openAt(20);
        modem.setSilent(true);
        // Clicks directly instead of calling press, because press would block until the task ends
        // and no cancel could be made; start keeps the log offset so waitRun returns only this
        // run's text.
        int start = log().length();
        activity.findViewById(R.id.status_button).performClick();
        final View cancel = activity.findViewById(R.id.connect_cancel_button);
        // Waits until the cancel button shows and ATZ has reached the modem, so the cancel comes
        // in the middle of the connect.
        waitFor("the cancel button", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return cancel.getVisibility() == View.VISIBLE && modem.getCommands().contains("ATZ");
            }
        });
        cancel.performClick();
        String log = waitRun(start);
        assertTrue(log, log.contains("Canceled operation"));
        assertEquals("Canceled operation", ShadowToast.getTextOfLatestToast());
        assertFalse(modem.isLinkUp());
        assertButtonsBack();
    }

    /**
     * A hang-up the modem refuses or leaves unanswered ends once with the link still up, a later
     * one takes it down, and a dial refused after that is reported once without a hang-up chat.
     */
    @Test
    public void failedHangUpEndsOnceAndCanBeRetried() {
        openAt(1);
        press();
        assertEquals(UP, status());

        modem.setAnswerErrors(true);
        String log = press();
        // split with limit -1 keeps trailing empty pieces, so the count is pieces minus one; one
        // message in the log gives two pieces and a count of 1.
        assertEquals(log, 1, log.split("Recieved an error from the device", -1).length - 1);
        assertEquals(UP, status());

        modem.setAnswerErrors(false);
        modem.setSilent(true);
        log = press();
        assertEquals(log, 1, log.split("connection timed out", -1).length - 1);
        // A hang-up that times out leaves the modem's link up, and the screen reports UP.
        assertTrue(modem.isLinkUp());
        assertEquals(UP, status());

        modem.setSilent(false);
        // With the modem answering again, the next hang-up takes the link down.
        press();
        assertFalse(modem.isLinkUp());
        assertEquals(DOWN, status());

        modem.setAnswerErrors(true);
        log = press();
        assertEquals(log, 1, log.split("Recieved an error from the device", -1).length - 1);
        // The refused dial stops after ATZ: no ATH follows it.
        assertEquals("ATZ", ControlScreenTest.last(modem.getCommands()));
        assertButtonsBack();
    }

    @Test
    public void silentWxaBoxTimesOutAndScreenReturns() throws Exception {
        WxaBox box = new WxaBox("127.0.0.3", 2102);
        box.start();
        try {
            XGateRouter router = router("WXA Router");
            // A 1 s timeout so the silent box's timeout comes well within the press wait.
            router.setIpconto(1);
            use(router);
            open(ConnectionActivity.CONTROL_MODE);
            press();
            assertEquals(DOWN, status());
            box.setSilent(true);
            assertTrue(press().contains("connection timed out"));
            assertEquals(DOWN, status());
            assertButtonsBack();
        } finally {
            box.stop();
        }
    }
}
