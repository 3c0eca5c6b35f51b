package com.caltenor.ai.mdisdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import mdi.sdk.FloatSensorCollector;
import mdi.sdk.MapUtils;

/**
 * The slow collection: the advertising id, and the pressure sensor's readings over a short window.
 */
public class AsyncCollectionTask implements DeviceInfoCollector.Task {
    /**
     * The pressure sensor is sampled for this long, in milliseconds.
     */
    static final long SENSOR_WINDOW_MS = 1000;

    private final DeviceInfoCollector collector;

    public AsyncCollectionTask(DeviceInfoCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        Pair<String, String> advertisingId = DeviceInfoCollector.getAdvertisingId(collector.context);
        // All writes to deviceInfo are made under the collector's lock.
        synchronized (collector) {
            MapUtils.put("advertisingId", advertisingId.first, collector.deviceInfo);
            MapUtils.put("advertisingIdReason", advertisingId.second, collector.deviceInfo);
        }

        FloatSensorCollector pressure = new FloatSensorCollector(collector.context, MobileIntelligence.sentryReporter);
        pressure.start();
        try {
            Thread.sleep(SENSOR_WINDOW_MS);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interrupt visible. Readings taken so far are
            // still stored.
            Thread.currentThread().interrupt();
        }
        pressure.stop();
        // The readings are copied after stop. With no readings, for example on a device without
        // the sensor, no pressure entry is written.
        List<String> readings = new ArrayList<>(pressure.readings);
        if (!readings.isEmpty()) {
            synchronized (collector) {
                MapUtils.put("pressure", MapUtils.join("|", readings), collector.deviceInfo);
            }
        }
    }
}
