/*
 * Estimates free space in megabytes on the volume holding the app. It first decides from the
 * package's external-storage flag whether the app is installed on an SD card, guessing from the
 * files directory path when package info is missing, and then reads free space from either
 * external storage or the data directory.
 */
package prinelor.com.ys_utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

public class DiskspaceUtil {
    public static boolean isInstalledOnSdCard(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            return (pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } catch (PackageManager.NameNotFoundException e) {
            // Package info unavailable: guess from where the files directory lives
            try {
                String path = activity.getFilesDir().getAbsolutePath();
                // A path under /data/ is judged internal before the /mnt/ and /sdcard/ checks run.
                if (path.startsWith("/data/")) {
                    return false;
                }
                return path.contains("/mnt/") || path.contains("/sdcard/");
            } catch (Throwable ignore) {
                return false;
            }
        }
    }

    /**
     * Returns free megabytes, or -1 when any lookup throws.
     */
    public static int getFreeDiskspace(Activity activity) {
        try {
            if (isInstalledOnSdCard(activity)) {
                // Bytes are divided by 1024 twice, e.g. 5368709120 bytes gives 5120 MB.
                return (int) (Environment.getExternalStorageDirectory().getFreeSpace() / 1024 / 1024);
            } else {
                return (int) (Environment.getDataDirectory().getFreeSpace() / 1024 / 1024);
            }
        } catch (Throwable ignore) {
        }
        return -1;
    }
}
