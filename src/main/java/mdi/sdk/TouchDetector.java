package mdi.sdk;

import android.view.View;

import com.caltenor.ai.mdisdk.MobileIntelligence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Holds touch counters and a timestamp log that starts with the creation time in ms.
 */
public class TouchDetector {

    /**
     * Seeds lastTimestamp with the creation time, so the first elapsedSince call measures from
     * construction.
     */
    public TouchDetector() {
        this.lastTimestamp = Calendar.getInstance().getTime().getTime();
        timeLog.append(String.format("%d", this.lastTimestamp));
    }

    public static final TouchDetector instance = new TouchDetector();

    public int pressCount = 0;

    public int releaseCount = 0;

    public long lastTimestamp;

    public final StringBuilder timeLog = new StringBuilder();

    /**
     * Computes the difference between two timestamps and updates {@code touchDetector.lastTimestamp}.
     *
     * @param touchDetector    detector whose last timestamp is compared and updated
     * @param currentTimestamp new timestamp; the current time is used when it is not later than the last one
     * @return The diff in milliseconds between {@code currentTimestamp} and {@code touchDetector.lastTimestamp}
     */
    public static long elapsedSince(TouchDetector touchDetector, Long currentTimestamp) {
        long cTime;
        // currentTimestamp is unboxed, so it must not be null. A timestamp equal to or older than
        // the last one is replaced by the current time, which keeps elapsed from going negative
        // unless the clock moves back.
        if (currentTimestamp > touchDetector.lastTimestamp) {
            cTime = currentTimestamp;
        } else {
            cTime = Calendar.getInstance().getTime().getTime();
        }
        long elapsed = cTime - touchDetector.lastTimestamp;
        touchDetector.lastTimestamp = cTime;
        return elapsed;
    }

    /**
     * Looks up the OnTouchListener currently assigned to a view via reflection.
     *
     * @param view view whose listener is looked up
     * @return OnTouchListener, or null when it cannot be read
     */
    public final View.OnTouchListener getTouchListener(View view) {
        try {
            // Get view class
            Class<?> viewClass = view.getClass();
            int maxAttempts = 10;
            int attempts = 0;

            // Find class that declared android.view.View method getListenerInfo
            Method getListenerInfoMethod = null;
            // getDeclaredMethod only sees methods declared on the class itself, so the search
            // climbs to android.view.View. It gives up after 10 superclasses and returns null.
            while (viewClass != null && attempts < maxAttempts) {
                if (viewClass.getName().equals("android.view.View")) {
                    getListenerInfoMethod = viewClass.getDeclaredMethod("getListenerInfo");
                    break;
                }
                viewClass = viewClass.getSuperclass();
                attempts++;
            }

            if (getListenerInfoMethod == null) {
                MobileIntelligence.reportError(new Exception("Couldn't get any assigned touch listeners for this view: " + view.getClass()));
                return null;
            }

            // Get object that stores android.view.OnTouchListener
            getListenerInfoMethod.setAccessible(true);
            Object listenerInfo = getListenerInfoMethod.invoke(view);

            // Get android.view.OnTouchListener
            Field listenerField = listenerInfo.getClass().getDeclaredField("mOnTouchListener");
            listenerField.setAccessible(true);
            return (View.OnTouchListener) listenerField.get(listenerInfo);
        } catch (Exception ex) {
            MobileIntelligence.reportError(ex);
        }
        return null;
    }
}
