package mdi.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;

/**
 * Helpers for the collected map, whose values are all text.
 */
public class MapUtils {
    /**
     * Current time in epoch milliseconds.
     */
    public static Long now() {
        return System.currentTimeMillis();
    }

    /**
     * Stores the value's string form; a null value is not stored.
     */
    public static void put(String key, Object value, Map<String, String> map) {
        // A value of "" is still stored; only null is skipped.
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    /**
     * This checks the calling process or this app itself.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty list gives "".
     */
    public static String join(String separator, List<String> list) {
        return String.join(separator, list);
    }
}
