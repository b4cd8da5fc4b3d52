/*
 * Starts a MaxwellBox with signal strength 3, opens the control screen on the Maxwell router and
 * waits for the registration text before checking the signal and registration icons. It then
 * changes the box's strength and registration and waits for "Registering". After the box is
 * stopped it waits for "No Wifi" and the no-signal icon. The screen has to update these views on
 * its own while the test only pumps the main looper through waitFor, for up to 30 s per wait.
 */
package com.zalvania.xgate.network;

import static org.junit.Assert.assertEquals;

import com.zalvania.xgate.R;
import com.zalvania.xgate.ui.common.ConnectionActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.devices.MaxwellBox;

/** The Maxwell status bar polls the box: signal bars, registration, and "No Wifi" without it. */
@RunWith(RobolectricTestRunner.class)
public class MaxwellStatusBarTest extends NetTestBase {

    @Test
    public void showsSignalRegistrationAndNoWifi() throws Exception {
        MaxwellBox box = new MaxwellBox("127.0.0.5", 80);
        box.setSignalStrength(3);
        box.start();
        try {
            use(router("Maxwell Router"));
            open(ConnectionActivity.CONTROL_MODE);
            waitForText("Idle");
            assertEquals(R.drawable.maxwell_ssi_3_bar, icon(R.id.maxwell_signal_strength));
            assertEquals(R.drawable.maxwell_iridium_registered, icon(R.id.maxwell_registration_status));

            box.setSignalStrength(5);
            box.setRegistration("not-registered-searching");
            waitForText("Registering");
            assertEquals(R.drawable.maxwell_ssi_5_bar, icon(R.id.maxwell_signal_strength));
            assertEquals(R.drawable.maxwell_iridium_not_registered, icon(R.id.maxwell_registration_status));
        } finally {
            box.stop();
        }
        // The box is stopped by now, so the screen must notice it no longer answers.
        waitForText("No Wifi");
        assertEquals(R.drawable.maxwell_ssi_no_signal, icon(R.id.maxwell_signal_strength));
        assertEquals(R.drawable.maxwell_iridium_not_registered, icon(R.id.maxwell_registration_status));
    }

    /**
     * Polls the registration text until it equals text; on timeout the test fails with the log.
     */
    private void waitForText(final String text) {
        waitFor("status text " + text, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return text.equals(text(R.id.maxwell_registration_status_text));
            }
        });
    }
}
