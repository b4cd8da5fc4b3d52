/*
 * Static helpers shared by the home and settings screen tests: saving a configured account,
 * running the main looper, clicking a view and reading the intent the click started, registering
 * installed packages, and reading the outgoing mail queue. Each click idles the main looper
 * afterwards, so work the click posted has run before the test looks at the screen.
 */
package com.zalvania.xgate.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the home and settings screen tests. */
public final class UiTests {
    /**
     * A private constructor means no instances; every member is static.
     */
    private UiTests() {
    }

    /**
     * Saves an account with name, username and password, so screens that need a configured account
     * open normally; it is returned for tests that read its fields, such as the domain.
     */
    public static UserAccount configuredAccount() {
        UserAccount account = new UserAccount();
        account.setName("Ann Sailor");
        account.setUsername("ann");
        account.setPassword("pw1");
        account.save();
        return account;
    }

    /**
     * Runs the tasks already due on Robolectric's main looper without moving its clock forward.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post to it), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time because background threads run in real time; each 20 ms
        // sleep gives them time to post to the looper before the next idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so one that turned true right at the deadline still
        // passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the view and returns the activity it started. */
    public static Intent clickStarts(Activity activity, int id) {
        click(activity, id);
        // Returns null when the click started nothing, which tests check with assertNull.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Texts of the mails queued in the outbox. */
    public static List<String> queuedMails() throws Exception {
        List<String> mails = new ArrayList<>();
        // listFiles returns null when the queue directory does not exist, and that counts as an
        // empty queue; ISO-8859-1 maps every byte to one character, so no file fails to decode.
        File[] files = new File(Config.OUTGOING_MAIL_QUEUE_DIR).listFiles((d, n) -> n.endsWith(".eml"));
        for (File f : files == null ? new File[0] : files) {
            mails.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        }
        return mails;
    }
}
