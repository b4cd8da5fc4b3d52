package com.zalvania.xgate.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvania.xgate.ui.TopLevelActivity;
import com.zalvania.xgate.util.IniProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import standin.devices.AtModem;
import standin.devices.CcpBox;
import standin.devices.MaxwellBox;
import standin.devices.WxaBox;
import standin.mailserver.MailServer;

/**
 * The start: runs the app as its host does, with Robolectric as the host. It starts the stand-in
 * mail server (127.0.0.1:443, domain vendor.example) and one device stand-in per router of the
 * shipped INI (on the router's ipdialno/ipdialport), builds the launcher activity of the manifest
 * (the manifest's application, XGateApplication, is created first), runs the main looper, follows
 * the screens the app starts (and the services it starts) until nothing changes for a few
 * seconds, then prints every text on the screen in front and writes a PNG of it to
 * target/start-screen.png.
 *
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (the name does not end in Test, so a plain "mvn test" skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** How long the screen must stay unchanged before it counts as shown. */
    private static final long QUIET_MS = 4000;
    private static final long MAX_MS = 60000;

    private final List<Runnable> stops = new ArrayList<>();

    @Test
    public void start() throws Exception {
        try {
            startServers();
            Activity shown = runApp();
            printScreen(shown);
            writePng(shown, new File("target", "start-screen.png"));
        } finally {
            for (Runnable stop : stops) {
                stop.run();
            }
        }
    }

    private void startServers() throws Exception {
        File dataDir = new File("target", "start-mailserver");
        dataDir.mkdirs();
        MailServer mailServer = new MailServer(dataDir, "vendor.example");
        mailServer.start("127.0.0.1", 443);
        stops.add(mailServer::stop);
        System.out.println("START: mail server on 127.0.0.1:443, domain vendor.example");

        IniProperties ini = new IniProperties();
        try (InputStream is = RuntimeEnvironment.getApplication().getAssets().open("xgate.ini")) {
            ini.load(is);
        }
        for (String key : ini.getOrderedListForSection("ISPS")) {
            String router = ini.getProperty("ISPS", key);
            String proto = ini.getProperty(router, "ipproto");
            String host = ini.getProperty(router, "ipdialno");
            int port = Integer.parseInt(ini.getProperty(router, "ipdialport").trim());
            if ("at".equals(proto)) {
                AtModem device = new AtModem(host, port);
                device.start();
                stops.add(device::stop);
            } else if ("wxa".equals(proto)) {
                WxaBox device = new WxaBox(host, port);
                device.start();
                stops.add(device::stop);
            } else if ("ccp".equals(proto)) {
                CcpBox device = new CcpBox(host, port);
                device.start();
                stops.add(device::stop);
            } else if ("maxwell".equals(proto)) {
                MaxwellBox device = new MaxwellBox(host, port);
                device.start();
                stops.add(device::stop);
            } else {
                continue;
            }
            System.out.println("START: " + proto + " device for '" + router + "' on " + host + ":" + port);
        }
    }

    /**
     * Builds the launcher and follows the app: a started screen of the app is built on top of the
     * one that started it (which is paused and stopped), a screen that finishes is destroyed and
     * the one below comes back (restart, resume), a started service of the app is created and
     * started. Returns the screen in front once nothing changed for QUIET_MS.
     */
    private Activity runApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("START: application " + app.getClass().getName());
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        screens.push(Robolectric.buildActivity(TopLevelActivity.class).setup());
        System.out.println("START: screen " + TopLevelActivity.class.getName());

        long begin = System.currentTimeMillis();
        long changed = begin;
        int serviceStarts = 0;
        while (System.currentTimeMillis() - changed < QUIET_MS && System.currentTimeMillis() - begin < MAX_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Class<?> cls = appClass(app, service);
                if (cls != null && Service.class.isAssignableFrom(cls)) {
                    Robolectric.buildService(cls.asSubclass(Service.class), service).create().startCommand(0, ++serviceStarts);
                    System.out.println("START: service " + cls.getName());
                }
                changed = System.currentTimeMillis();
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Class<?> cls = appClass(app, next);
                if (cls != null && Activity.class.isAssignableFrom(cls)) {
                    screens.peek().pause().stop();
                    screens.push(build(cls.asSubclass(Activity.class), next));
                    System.out.println("START: screen " + cls.getName());
                } else {
                    System.out.println("START: handed to another app: " + next);
                }
                changed = System.currentTimeMillis();
                continue;
            }
            if (screens.size() > 1 && screens.peek().get().isFinishing()) {
                ActivityController<? extends Activity> done = screens.pop();
                done.pause().stop().destroy();
                screens.peek().restart().resume();
                System.out.println("START: finished " + done.get().getClass().getName()
                        + ", back to " + screens.peek().get().getClass().getName());
                changed = System.currentTimeMillis();
                continue;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screens.peek().get();
    }

    private static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The class an intent names when it is one of the app's own, else null. */
    private static Class<?> appClass(Application app, Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        return Class.forName(intent.getComponent().getClassName(), false, StartApp.class.getClassLoader());
    }

    private static void printScreen(Activity activity) {
        System.out.println("SCREEN: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("DIALOG:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Every text of the shown views, in view order; an empty field shows its hint in brackets. */
    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            if (text.isEmpty() && view instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (!text.isEmpty() || view instanceof EditText) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        if (width == 0 || height == 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
            height = activity.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + file.getAbsolutePath() + " (" + width + "x" + height + ")");
    }
}
