/*
 * Shared test setup: device() prepares the Robolectric application and resets the static
 * DeviceInfoCollector.instance, and waitFor blocks until background collection has put a key into
 * that instance's deviceInfo.
 */
package com.caltenor.ai.mdisdk;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a real device always has and Robolectric does not: the sticky battery broadcast, an input
 * method, and the manifest's permissions granted. Also clears the shared collector's state.
 */
public final class DeviceSetup {
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        app.sendStickyBroadcast(battery);
        Settings.Secure.putString(app.getContentResolver(), "default_input_method",
                "com.example.keyboard/.LatinIme");
        shadowOf(app).grantPermissions("android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // The collector is a static singleton, so without these two resets the flag and
        // application left by an earlier test would carry into the next one.
        DeviceInfoCollector.instance.initialized = false;
        DeviceInfoCollector.instance.context = null;
        return app;
    }

    public static void waitFor(String key) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, then returns without failing; a key
        // that never appears shows up only in a later assertion.
        for (int i = 0; i < 200 && !DeviceInfoCollector.instance.deviceInfo.containsKey(key); i++) {
            Thread.sleep(50);
        }
    }
}
