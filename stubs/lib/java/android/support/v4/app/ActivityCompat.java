/*
 * Stand-in for the Android support library's ActivityCompat (the served support jar is too old to
 * have it): only checkSelfPermission, which asks the Context whether this process holds the
 * permission.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
