package mdi.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Reads the device's memory and storage figures, in bytes.
 */
public class MemoryInspector {

    /**
     * Null when the activity service is not there.
     */
    public ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the object that is passed in.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public Long getTotalInternalStorage(StatFs statFs) {
        // Block count times block size, for example 1,000,000 × 4096 = 4,096,000,000 bytes.
        return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
    }

    public Long getUnusedInternalStorage(StatFs statFs) {
        // This counts only blocks available to apps, so it is at most the total.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    /**
     * Null when there is no file or its storage is not mounted.
     */
    public StatFs getExternalStorageStatFs(Context context, File file) {
        if (file == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(file))) {
            return null;
        }
        return new StatFs(file.getPath());
    }

    public Long getTotalExternalStorage(StatFs statFs) {
        // External storage uses the same arithmetic, applied to the external StatFs.
        return getTotalInternalStorage(statFs);
    }

    public Long getUnusedExternalStorage(StatFs statFs) {
        return getUnusedInternalStorage(statFs);
    }
}
