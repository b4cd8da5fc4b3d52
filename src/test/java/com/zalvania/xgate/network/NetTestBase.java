/*
 * Base class for the connection-screen tests. Before each test it clears the test files, reloads
 * the routers from the INI, clears firewallIsSet and saves an account with diagnostic messages on;
 * after each test it closes any open screen. A test takes a router copy, makes it current with
 * use, opens the screen and then presses. press and waitRun pump the Robolectric main looper while
 * the screen's AsyncTask, read by reflection, runs, and return the log text it added. open sets
 * controller and activity, which every view helper reads, so open must come first.
 */
package com.zalvania.xgate.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.TestFiles;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.data.XGateRouter;
import com.zalvania.xgate.ui.common.ConnectionActivity;
import com.zalvania.xgate.util.Config;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The connection screen on a router from the shipped INI, with its device stand-in on loopback. */
public abstract class NetTestBase {
    /**
     * The status button texts that status() is compared against.
     */
    static final String UP = "Connection is UP. Tap to disconnect.";
    static final String DOWN = "Connection is DOWN. Tap to connect.";
    static final String UNKNOWN = "Press here for connection state";

    ActivityController<ConnectionActivity> controller;
    ConnectionActivity activity;

    @Before
    public void setUpNet() {
        TestFiles.clear();
        // Must follow TestFiles.clear, which has just cleared the app's copy of the INI.
        Config.loadRouters(); // the app's INI copy was just cleared
        // A static flag, so it is reset here to keep one test's firewall state out of the next.
        XGateApplication.firewallIsSet = false;
        UserAccount account = new UserAccount();
        account.setUsername("alice");
        account.setPassword("secret");
        account.setShowDiagnosticMessages(true);
        account.save();
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** A copy of the INI's router, to change and then make current with use(). */
    static XGateRouter router(String name) {
        // Config.ROUTERS.get returns null for a name the INI lacks, and the clone call then
        // throws.
        return Config.ROUTERS.get(name).clone();
    }

    static void use(XGateRouter router) {
        Config.setCurrentRouter(router);
    }

    ConnectionActivity open(int mode) {
        Intent intent = new Intent(XGateApplication.CONTEXT, ConnectionActivity.class);
        intent.putExtra("MODE", mode);
        controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Presses the status button and waits for the run it starts. Returns that run's log. */
    String press() {
        // The log length before the click marks where this run's text begins.
        int start = log().length();
        activity.findViewById(R.id.status_button).performClick();
        return waitRun(start);
    }

    /** Waits until the screen's current task has ended and its end shown. */
    String waitRun(int start) {
        waitFor("the run to end", new BooleanSupplier() {
            public boolean getAsBoolean() {
                AsyncTask<?, ?, ?> task = task();
                // Until the first click the task field can be null, and then the wait goes on.
                return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // Assumes the log only grows during the run; if it became shorter than start, substring
        // would throw.
        return log().substring(start);
    }

    void waitFor(String what, BooleanSupplier condition) {
        // A 30 s deadline; an interrupt ends the loop early and the test fails with the log as
        // well.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-looper work, such as the task's completion callbacks, and idles
            // again after the condition holds so that what the end of the run posts is shown.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("waited in vain for " + what + "; log:\n" + log());
    }

    AsyncTask<?, ?, ?> task() {
        try {
            // Reads the activity's private task field by reflection; a renamed field fails the
            // test with an AssertionError.
            Field f = ConnectionActivity.class.getDeclaredField("task");
            f.setAccessible(true);
            return (AsyncTask<?, ?, ?>) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String log() {
        return text(R.id.log_text);
    }

    String status() {
        return text(R.id.status_button);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    int icon(int id) {
        // Robolectric's shadow records the resource id the drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
