package mdi.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.caltenor.ai.mdisdk.sentry.SentryReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens to one sensor and keeps each reading as formatted by the subclass, until stopped.
 */
public abstract class SensorBase implements SensorEventListener {
    /**
     * Readings arrive on the sensor thread while other threads read or copy the list, hence the
     * synchronized list.
     */
    public final List<String> readings = Collections.synchronizedList(new ArrayList<String>());
    private final Context context;
    private final SentryReporter reporter;
    private final int sensorType;
    private final int samplingPeriodMs;

    /**
     * @param samplingPeriodMs time between readings in ms; 200 is SENSOR_DELAY_NORMAL
     */
    public SensorBase(Context context, SentryReporter reporter, int sensorType, int samplingPeriodMs) {
        this.context = context;
        this.reporter = reporter;
        this.sensorType = sensorType;
        this.samplingPeriodMs = samplingPeriodMs;
    }

    public abstract String formatValues(float[] values);

    /**
     * Registers for readings; a device without the sensor gives none.
     */
    public void start() {
        try {
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = manager.getDefaultSensor(sensorType);
            if (sensor != null) {
                // registerListener takes microseconds, so 200 ms becomes 200000.
                manager.registerListener(this, sensor, samplingPeriodMs * 1000);
            }
        } catch (Exception e) {
            // Failures are reported, never thrown, so a broken sensor cannot stop collection. A
            // missing sensor service also ends up here.
            reporter.report(e);
        }
    }

    public void stop() {
        try {
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // After this no new readings are added, but those already kept stay.
            manager.unregisterListener(this);
        } catch (Exception e) {
            reporter.report(e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            readings.add(formatValues(event.values));
        } catch (Exception e) {
            // A reading that fails to format is reported and skipped.
            reporter.report(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
