package com.caltenor.ai.mdisdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.zip.CRC32;

import mdi.sdk.CheckResult;
import mdi.sdk.DeviceIdProvider;
import mdi.sdk.FloatSensorCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {
    private Application app;

    @Before
    public void setUp() {
        app = DeviceSetup.device();
    }

    @Test
    public void initAndCollectAllFillTheProfile() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setTime(System.currentTimeMillis());
        location.setMock(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4294967296 bytes, the value expected for totalMemory.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        DeviceInfoCollector.init(app, CompletableFuture.completedFuture(CheckResult.defaultResult()));
        // The pressure listener is registered on another thread, so this waits up to 500 × 20 ms =
        // 10 s for it.
        for (int i = 0; i < 500 && shadowSensors.getListeners().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The event must arrive after registration and before the 1000 ms window closes. Otherwise
        // readings stay empty and no pressure entry is written.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PRESSURE))
                .setValues(new float[]{1013.254f}).build());
        DeviceSetup.waitFor("pressure");
        DeviceInfoCollector.collectAll(DeviceInfoCollector.instance);

        Map<String, String> info = DeviceInfoCollector.instance.deviceInfo;
        assertEquals(DeviceIdProvider.getUuid(app), info.get("uuid"));
        assertNotNull(info.get("androidId"));
        assertEquals(String.valueOf(4L << 30), info.get("totalMemory"));
        assertNotNull(info.get("totalInternalStorage"));
        assertEquals("false", info.get("isRooted"));
        assertEquals("", info.get("rootPackages"));
        assertEquals("false", info.get("isEmulator"));
        assertEquals("", info.get("emulatorDetectorSignals"));
        assertEquals("52.5", info.get("latitude"));
        assertTrue(info.get("mockgps").contains("\"isAllowMockLocation\":true"));
        assertNotNull(info.get("bootTime"));
        assertEquals("GMS Advertising Identifier dependency not available", info.get("advertisingIdReason"));
        // 1013.254 is expected as "1013.25", matching the pressure reading format.
        assertEquals("1013.25", info.get("pressure"));
        assertEquals("LatinIme", info.get("ime"));
        assertEquals("true", info.get("isCharging"));
    }

    @Test
    public void checksumCoversTheListedFieldsInOrderAndTheMapSize() {
        DeviceInfoCollector collector = new DeviceInfoCollector();
        collector.deviceInfo = new TreeMap<>();
        collector.deviceInfo.put("model", "Pixel 8");
        collector.deviceInfo.put("ipv4", "10.0.0.2");
        collector.deviceInfo.put("sdDt", "123");

        DeviceInfoCollector.computeChecksum(collector);

        // Fields missing from the map join as empty strings. "3" is the map's size with model,
        // ipv4 and sdDt, and requestTime comes last.
        String joined = String.join(",", "", "", "", "", "", "", "", "", "3", "Pixel 8", "", "", "10.0.0.2",
                "", "", "", collector.deviceInfo.get("requestTime"));
        CRC32 crc = new CRC32();
        crc.update(joined.getBytes());
        // The CRC32 of that joined text replaces the sdDt value that was put in earlier.
        assertEquals(String.valueOf(crc.getValue()), collector.deviceInfo.get("sdDt"));
    }

    @Test
    public void rootAndEmulatorSignalsWhenPresent() {
        // Tags containing "test-keys" set the test-keys signal even alongside "release-keys".
        ShadowBuild.setTags("release-keys,test-keys");
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A.240806.005/1:user/release-keys");
        ShadowBuild.setHardware("ranchu");
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        DeviceInfoCollector collector = new DeviceInfoCollector();
        collector.context = app;
        collector.deviceInfo = new TreeMap<>();

        collector.collectRootInfo();
        collector.collectEmulatorInfo();

        assertEquals("true", collector.deviceInfo.get("isRooted"));
        assertEquals("true", collector.deviceInfo.get("rootTestKeys"));
        assertEquals("com.topjohnwu.magisk", collector.deviceInfo.get("rootPackages"));
        assertEquals("true", collector.deviceInfo.get("isEmulator"));
        // Only the fingerprint and hardware checks match here, and they keep the order in which
        // they are checked.
        assertEquals("fingerprint,hardware", collector.deviceInfo.get("emulatorDetectorSignals"));
    }

    @Test
    public void androidIdFallsBackToTheInstallationIdOnlyForMissingOrKnownBadIds() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d0b7e4455");
        assertEquals("3f2a9c1d0b7e4455", DeviceInfoCollector.getAndroidId(app));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774D56D682E549C");
        String installationId = DeviceInfoCollector.getAndroidId(app);
        // 36 is the length of a UUID's text form.
        assertEquals(36, installationId.length());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // An empty id gives the same fallback id as before, not a new one.
        assertEquals(installationId, DeviceInfoCollector.getAndroidId(app));
    }

    @Test
    public void pressureReadingsAreKeptUntilStopped() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        Sensor pressureSensor = sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
        FloatSensorCollector pressure = new FloatSensorCollector(app, MobileIntelligence.sentryReporter);

        pressure.start();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressureSensor).setValues(new float[]{1013.254f}).build());
        pressure.stop();
        // This event comes after stop, so it must not be kept.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressureSensor).setValues(new float[]{990f}).build());

        assertEquals(Collections.singletonList("1013.25"), pressure.readings);
    }
}
