/*
 * Tracks when the app becomes visible or hidden by counting started activities, and appends
 * "millis|true" or "millis|false" to screenEvents. Events are skipped during configuration changes
 * and while the device is locked or not interactive. On API 24 and up, each stop of an activity in
 * multi-window mode adds "millis|true" to multiWindowEvents. If the context yields no Application,
 * no callbacks are registered and both lists stay empty.
 */
package mdi.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.caltenor.ai.mdisdk.MobileIntelligence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ScreenStateTracker tracks the screen state when app is present/visible, focus is handled by InputTracker
 */
public class ScreenStateTracker {

    // List of info of screen state events
    public final List<String> screenEvents = new ArrayList<>();

    // List of info of multi-window events
    public final List<String> multiWindowEvents = new ArrayList<>();

    // Basic counting over matching start and stop of activities
    public int startedCount = 0;

    // whether the activity is changing the configuration (orientation, screen size ...)
    public boolean configChanging = false;

    public ScreenStateTracker(final Context ctx) {
        final Application app;
        if (ctx instanceof Activity) {
            app = ((Activity) ctx).getApplication();
        } else if (ctx.getApplicationContext() instanceof Application) {
            app = (Application) ctx.getApplicationContext();
        } else {
            MobileIntelligence.reportError(new Error(String.format(Locale.US,
                    "context.getApplicationContext() is not application. %s %s",
                    ctx.getClass().getCanonicalName(),
                    ctx.getApplicationContext().getClass().getCanonicalName())));
            // No callbacks are registered, so no events are ever recorded by this instance.
            return;
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            // for check if the device is locked
            public KeyguardManager keyguardManager = (KeyguardManager) ctx.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

            // for check if the screen is on
            public PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

            // Treats the device as inactive when locked or when the screen is not interactive,
            // choosing the API available on each SDK level.
            public final boolean isInactive() {
                boolean isLock;
                boolean isInteractive;

                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    isLock = this.keyguardManager.isDeviceLocked();
                } else {
                    isLock = this.keyguardManager.inKeyguardRestrictedInputMode();
                }

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                    isInteractive = this.powerManager.isScreenOn();
                } else {
                    isInteractive = this.powerManager.isInteractive();
                }

                return isLock || !isInteractive;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: A starts (count 1, "true" added); A opens B, so B starts (count 2) and
                // A stops (count 1), and nothing is added.
                if (++startedCount == 1) {
                    if (!configChanging && !isInactive()) {
                        // only insert true when startedCount increased from 0 to 1
                        screenEvents.add(System.currentTimeMillis() + "|true");
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // determine whether the acitvity is multi windows in api >= 24
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    try {
                        // Recorded on every stop in multi-window mode, whatever startedCount is.
                        boolean isMultiWindow = activity.isInMultiWindowMode();
                        if (isMultiWindow) {
                            multiWindowEvents.add(System.currentTimeMillis() + "|true");
                        }
                    } catch (Exception ex) {
                        // Only logged, not reported through MobileIntelligence.
                        Logger.logError(ex.getLocalizedMessage());
                    }
                }

                // Read before decrementing. On rotation the stop brings the count to 0 with
                // configChanging true, so no "false" is added. The recreated activity's start then
                // sees the same flag and adds no "true". The flag changes only at the next stop.
                configChanging = activity.isChangingConfigurations();
                if (--startedCount == 0) {
                    if (!configChanging && !isInactive()) {
                        // only insert false when startedCount decreased from 1 to 0
                        screenEvents.add(System.currentTimeMillis() + "|false");
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
