// Stand-in for androidx.core's ActivityCompat: hands on to the platform's permission calls.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Unlike androidx, this stub does not reject null or empty permission names.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
