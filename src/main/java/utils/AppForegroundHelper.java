package utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Tells whether this app's process is the one the user is looking at.
 */
public class AppForegroundHelper {

    /**
     * Holds no state; the check itself is the static isAppInForeground.
     */
    public AppForegroundHelper(Context context) {
    }

    /**
     * True when the running process named after this package has foreground importance. A null
     * process list, which ActivityManager returns when nothing is running, counts as background.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
