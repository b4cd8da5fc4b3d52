package com.zalvania.xgate.ui.settings;

import static com.zalvania.xgate.ui.UiTests.clickStarts;
import static com.zalvania.xgate.ui.UiTests.configuredAccount;
import static com.zalvania.xgate.ui.UiTests.idle;
import static com.zalvania.xgate.ui.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import standin.devices.AtModem;
import standin.devices.WxaBox;

@RunWith(RobolectricTestRunner.class)
public class AutoDetectRouterTest {

    /**
     * Finds the router by name through ConnectionSettingsTest.indexOf, which fails the test with
     * an AssertionError for an unknown name.
     */
    private static XGateRouter router(String name) {
        return Config.ROUTERS_IN_ORDER.get(ConnectionSettingsTest.indexOf(name));
    }

    @Test
    public void findsTheRoutersThatListenAndHandsTheNamesBack() throws Exception {
        TestFiles.clear();
        configuredAccount();
        // the AT modem and the WXA box listen on their INI addresses; CCP, Maxwell and the network do not
        AtModem at = new AtModem(router("AT Modem").getIpdialno(), router("AT Modem").getIpdialport());
        WxaBox wxa = new WxaBox(router("WXA Router").getIpdialno(), router("WXA Router").getIpdialport());
        at.start();
        wxa.start();
        // Declared outside the try so the result can be checked after the devices have been
        // stopped.
        ShadowActivity detect;
        try {
            AutoDetectRouterActivity activity = Robolectric.buildActivity(AutoDetectRouterActivity.class).setup().get();
            // The detection activity finishes itself once done; waitFor polls it in real time for
            // up to 10 s.
            waitFor(activity::isFinishing);
            detect = shadowOf(activity);
        } finally {
            // The devices are stopped even if detection times out.
            at.stop();
            wxa.stop();
        }
        assertEquals(Activity.RESULT_OK, detect.getResultCode());
        Intent result = detect.getResultIntent();
        // Only the two listening routers are reported, AT Modem first and then WXA Router.
        assertEquals(Arrays.asList("AT Modem", "WXA Router"), result.getStringArrayListExtra("routers"));

        ConnectionSettingsActivity screen = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup().get();
        idle();
        Intent request = clickStarts(screen, R.id.autodetect_router_button);
        assertEquals(AutoDetectRouterActivity.class.getName(), request.getComponent().getClassName());
        // The captured detection result is delivered as the answer to the request the button
        // started.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("Found 2 routers, choose your router in the updated dropdown list",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Spinner routers = (Spinner) screen.findViewById(R.id.router_spinner);
        // The spinner now holds only the two found routers, so position 1 is WXA Router.
        assertEquals(2, routers.getCount());
        routers.setSelection(1);
        idle();
        assertEquals("WXA Router", Config.getCurrentRouter().getName());
    }

    @Test
    public void detectingFromARouterLaterInTheListSelectsTheFoundOne() {
        TestFiles.clear();
        configuredAccount();
        // AT Modem is the current router before the screen opens, and the result names only that
        // router.
        Config.setCurrentRouter(router("AT Modem"));
        ActivityController<ConnectionSettingsActivity> screen = Robolectric.buildActivity(ConnectionSettingsActivity.class).setup();
        idle();
        Intent request = clickStarts(screen.get(), R.id.autodetect_router_button);
        // The result is delivered while the screen is paused and is followed by a resume, the
        // order Android uses when an activity result comes back.
        screen.pause();
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("routers", new ArrayList<String>(Arrays.asList("AT Modem"))));
        screen.resume();
        idle();
        // The spinner shrinks to the one found router at position 0, and the current router stays
        // AT Modem.
        assertEquals(0, ((Spinner) screen.get().findViewById(R.id.router_spinner)).getSelectedItemPosition());
        assertEquals("AT Modem", Config.getCurrentRouter().getName());
    }
}
