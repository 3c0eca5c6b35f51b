package mdi.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in the SDK's preferences.
 */
public class DeviceIdProvider {
    private static final String UUID_KEY = "uuid";

    /**
     * Synchronized so that concurrent first calls share one id. apply writes in the background,
     * but later reads already see the value.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OptionsStore.PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }
}
