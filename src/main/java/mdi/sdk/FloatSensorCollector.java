/*
 * Reads the pressure sensor through SensorBase and turns each reading's first value into text with
 * two decimals.
 */
package mdi.sdk;

import android.content.Context;
import android.hardware.Sensor;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.Locale;

/**
 * Collect data from device's float(1) sensors.
 * <p>
 * expected data format:
 * 1. "2.33"
 */
public class FloatSensorCollector extends SensorBase {

    public FloatSensorCollector(Context ctx, SentryReporter reporter) {
        super(ctx, reporter, Sensor.TYPE_PRESSURE, 200);
    }

    @Override
    public String formatValues(float[] values) {
        // Locale.US keeps the decimal separator a dot, and entries after values[0] are ignored;
        // e.g. 2.3 becomes "2.30".
        return String.format(Locale.US, "%.2f", values[0]);
    }
}
