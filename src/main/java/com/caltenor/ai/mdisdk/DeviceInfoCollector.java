/*
 * Gathers device, network, app and runtime attributes into one shared sorted map held by a
 * singleton collector, then submits a snapshot of it. init resets that map on the singleton and
 * starts two background tasks. submit merges caller entries and, on a new thread, runs
 * collectBasicInfo (guarded to run once) and collectAll, adds the user id and a CRC32 checksum,
 * copies the map and hands the copy to ApiClient. Collectors and callbacks write from different
 * threads, so writes take the collector's monitor. Failures go to MobileIntelligence.reportError
 * instead of being thrown, and collectPortInfo blocks on the check result future given to init.
 */
package com.caltenor.ai.mdisdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.input.InputManager;
import android.location.Location;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.InputDevice;

import com.caltenor.ai.mdisdk.sentry.android.core.Installation;
import com.caltenor.ai.mdisdk.sentry.core.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.CRC32;

import mdi.sdk.InputTracker;
import mdi.sdk.TouchDetector;
import mdi.sdk.DeviceIdProvider;
import mdi.sdk.Logger;
import mdi.sdk.MapUtils;
import mdi.sdk.MemoryInspector;
import mdi.sdk.RootDetector;
import mdi.sdk.ApiException;
import mdi.sdk.CheckResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods each collect a few keys into deviceInfo; the static entry points take the
 * collector explicitly as an argument.
 */
public class DeviceInfoCollector {
    /**
     * Set by the first collectBasicInfo call so that method's body runs at most once per
     * collector; it is set before the work starts, so a failure partway through does not cause a
     * rerun.
     */
    public boolean initialized = false;
    /**
     * Shared collector that init configures by writing its fields directly.
     */
    public static final DeviceInfoCollector instance = new DeviceInfoCollector();
    /**
     * Replaced with a new TreeMap by init, so keys stay in sorted order and the copy sent by
     * submit is sorted too. TreeMap is not thread-safe, which is why the writes below are wrapped
     * in synchronized blocks on the collector.
     */
    public Map<String, String> deviceInfo;
    /**
     * Remote check result passed to init; collectPortInfo blocks on it and reads its
     * netstatEnabled flag.
     */
    public Future<CheckResult> future;
    public Context context;
    /**
     * Holds the last known location read by isMockLocationEnabled; startLocationTracking starts it
     * with a callback that merges its entries into deviceInfo.
     */
    public LocationTracker locationTracker;
    public DeviceInfoCollector() {
    }

    /**
     * Must run before any collector, since it sets the context, future and map they use; calling
     * it again swaps in a fresh empty map and drops earlier values. The two tasks each get their
     * own new thread, so they may run in either order and alongside the caller.
     */
    public static void init(final Context context, final Future<CheckResult> future) {
        DeviceInfoCollector.instance.locationTracker = new LocationTracker();
        DeviceInfoCollector.instance.context = context;
        DeviceInfoCollector.instance.future = future;
        DeviceInfoCollector.instance.deviceInfo = new TreeMap<>();
        // Recorded first so it is present in every later snapshot and in the checksum input.
        DeviceInfoCollector.instance.deviceInfo.put("sdkInitializedAt", MapUtils.now().toString());

        instance.runAsync(new InitTask(instance));

        instance.runAsync(new InitFollowUpTask(instance));

    }

    /**
     * Builds a CRC32 over seventeen values joined by commas and stores it as "sdDt". Missing keys
     * contribute empty strings, so each value keeps its position; for example, with no "ipv6" and
     * "debuggable" set to "false", the joined text starts ",false,". submit calls this under the
     * collector's lock right before copying the map, so the checksum matches the copy that is
     * sent.
     */
    public static void computeChecksum(DeviceInfoCollector deviceInfoCollector) {
        // Written first because requestTime is itself one of the hashed values.
        deviceInfoCollector.deviceInfo.put("requestTime", MapUtils.now().toString());
        // The old checksum is removed before the map size is read into keys[8], so it is not
        // counted, and it stays absent if hashing fails.
        deviceInfoCollector.deviceInfo.remove("sdDt");
        try {
            String[] keys = new String[17];

            String ipv6 = deviceInfoCollector.deviceInfo.get("ipv6");
            if (ipv6 == null) {
                ipv6 = "";
            }
            keys[0] = ipv6;

            String debuggable = deviceInfoCollector.deviceInfo.get("debuggable");
            if (debuggable == null) {
                debuggable = "";
            }
            keys[1] = debuggable;

            String isRooted = deviceInfoCollector.deviceInfo.get("isRooted");
            if (isRooted == null) {
                isRooted = "";
            }
            keys[2] = isRooted;

            String detectDebugger = deviceInfoCollector.deviceInfo.get("detectDebugger");
            if (detectDebugger == null) {
                detectDebugger = "";
            }
            keys[3] = detectDebugger;

            String country = deviceInfoCollector.deviceInfo.get("country");
            if (country == null) {
                country = "";
            }
            keys[4] = country;
            String isEmulator  = deviceInfoCollector.deviceInfo.get("isEmulator");
            if (isEmulator == null) {
                isEmulator = "";
            }
            keys[5] = isEmulator;

            String vpnDetectorSignals = deviceInfoCollector.deviceInfo.get("vpn");
            if (vpnDetectorSignals == null) {
                vpnDetectorSignals = "";
            }
            keys[6] = vpnDetectorSignals;
            String proxyDetectorSignals = deviceInfoCollector.deviceInfo.get("proxy");
            if (proxyDetectorSignals == null) {
                proxyDetectorSignals = "";
            }
            keys[7] = proxyDetectorSignals;

            // The entry count is part of the input, so adding or removing any key changes the
            // checksum; a map holding 40 keys at this point contributes "40".
            keys[8] = String.valueOf(deviceInfoCollector.deviceInfo.size());

            String model = deviceInfoCollector.deviceInfo.get("model");
            if (model == null) {
                model = "";
            }
            keys[9] = model;

            String detectDebuggerSlowedThread = deviceInfoCollector.deviceInfo.get("detectDebuggerSlowedThread");
            if (detectDebuggerSlowedThread == null) {
                detectDebuggerSlowedThread = "";
            }
            keys[10] = detectDebuggerSlowedThread;

            String mockgps = deviceInfoCollector.deviceInfo.get("mockgps");
            if (mockgps == null) {
                mockgps = "";
            }
            keys[11] = mockgps;

            String ipv4 = deviceInfoCollector.deviceInfo.get("ipv4");
            if (ipv4 == null) {
                ipv4 = "";
            }
            keys[12] = ipv4;

            String sdkInitializedAt = deviceInfoCollector.deviceInfo.get("sdkInitializedAt");
            if (sdkInitializedAt == null) {
                sdkInitializedAt = "";
            }
            keys[13] = sdkInitializedAt;

            String appName = deviceInfoCollector.deviceInfo.get("appName");
            if (appName == null) {
                appName = "";
            }
            keys[14] = appName;

            String signatures = deviceInfoCollector.deviceInfo.get("signatures");
            if (signatures == null) {
                signatures = "";
            }
            keys[15] = signatures;

            String requestTime = deviceInfoCollector.deviceInfo.get("requestTime");
            if (requestTime == null) {
                requestTime = "";
            }
            keys[16] = requestTime;

            // CRC32 over the selected values, stored as "sdDt"
            String joinedValue = TextUtils.join(",", keys);
            CRC32 crc = new CRC32();
            crc.update(joinedValue.getBytes());
            // CRC32.getValue() stays within 0 to 4294967295.
            long result = crc.getValue();

            // Monitors are reentrant, so taking this lock while submit already holds it on the
            // same object does not block.
            synchronized (deviceInfoCollector) {
                MapUtils.put("sdDt", result, deviceInfoCollector.deviceInfo);
            }
        } catch (Throwable e) {
            MobileIntelligence.reportError(e);
        }
    }

    /**
     * Stores under "vpn" a JSON string whose "d" and "g" arrays are always empty and whose "n"
     * holds the interface kind from getVpnInterfaceName.
     */
    public final void collectVpnInfo () {
        JSONObject vpnDetectorSignals = new JSONObject();
        try {
            vpnDetectorSignals.put("d", new JSONArray());
            vpnDetectorSignals.put("g", new JSONArray());
            // When getVpnInterfaceName returns null, org.json's put removes "n" instead of storing
            // null, so the JSON then has only "d" and "g".
            vpnDetectorSignals.put("n", getVpnInterfaceName());
        } catch (JSONException e) {
            MobileIntelligence.reportError(e);
        }
        putJsonObject("vpn", vpnDetectorSignals);

    }

    /**
     * Runs only with the wifi state permission; without it none of "ssid", "bssid" or "mac" is
     * written. The MAC is read from the wlan0 network interface rather than from WifiInfo.
     */
    public final void collectWifiInfo() {

        if (MapUtils.hasPermission(this.context, "android.permission.ACCESS_WIFI_STATE")) {

            WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // The platform wraps SSIDs in double quotes; trimming and removing every quote turns
            // "\"HomeNet\"" into HomeNet.
            String ssid = wifiInfo.getSSID().trim().replace("\"", "");
            synchronized (this) {
                MapUtils.put("ssid", ssid, deviceInfo);
            }
            String bssid = wifiInfo.getBSSID();
            synchronized (this) {
                MapUtils.put("bssid", bssid, deviceInfo);
            }
            String mac = "";
            // set when wlan0 has no hardware address or a real (non-placeholder) one
            boolean searchEnded = false;

            try {
                List<NetworkInterface> allNetworkInterface = Collections.list(NetworkInterface.getNetworkInterfaces());
                Iterator<NetworkInterface> interfaceIterator = allNetworkInterface.iterator();

                while (interfaceIterator.hasNext()) {
                    NetworkInterface networkInterface = interfaceIterator.next();
                    // Only interfaces named wlan0, in any letter case, are examined.
                    if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    // An interface with no hardware address ends the search, leaving mac as it is.
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress == null) {
                        searchEnded = true;
                        break;
                    }

                    StringBuilder res = new StringBuilder();
                    int length = hardwareAddress.length;

                    for (int i = 0; i < length; ++i) {
                        byte b = hardwareAddress[i];
                        // Bytes are written as unpadded hex, each followed by a colon, so 0x0A
                        // becomes "a" and the placeholder address comes out as "2:0:0:0:0:0",
                        // which is why that spelling is tested below.
                        res.append(Integer.toHexString(b & 255) + ":");
                    }

                    // Drops the trailing colon; an empty address leaves the builder empty and
                    // nothing is deleted.
                    if (res.length() > 0) {
                        res.deleteCharAt(res.length() - 1);
                    }

                    mac = res.toString();
                    // A placeholder address keeps the loop going, so a later wlan0 entry can still
                    // supply a value.
                    if (!mac.equals("02:00:00:00:00:00")) {
                        if (!mac.equals("2:0:0:0:0:0")) {
                            searchEnded = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                MobileIntelligence.reportError(e);
            }
            // When no wlan0 interface ended the search, including when the last one seen held a
            // placeholder, an empty string is stored.
            if (!searchEnded) {
                mac = "";
            }
            synchronized (this) {
                MapUtils.put("mac", mac, deviceInfo);
            }
        }
    }

    /**
     * Stores the processor count and every non-blank line of /proc/cpuinfo as a JSON array; if the
     * file cannot be opened the array stays empty but is still stored.
     */
    public final void collectCpuInfo() {

        Integer availableProc = Runtime.getRuntime().availableProcessors();
        synchronized (this) {
            MapUtils.put("availableProcessors", availableProc, deviceInfo);
        }
        JSONArray cpuInfo = new JSONArray();

        try {
            Scanner s = new Scanner(new File("/proc/cpuinfo"));

            while (s.hasNextLine()) {
                String line = s.nextLine();
                // The first group is greedy, so only the last whitespace-then-colon pair is
                // collapsed and only one whitespace character goes: "BogoMIPS\t: 38.40" becomes
                // "BogoMIPS: 38.40", while "model name\t\t: x" keeps one tab. Lines without the
                // pattern pass through unchanged.
                String formatted = line.replaceAll("^(.*)(\\s:)(.*)$", "$1:$3");
                if (!formatted.isEmpty()) {
                    cpuInfo.put(formatted);
                }
            }
            s.close();
        } catch (FileNotFoundException e) {
            MobileIntelligence.reportError(e);
        }

        synchronized (this) {
            MapUtils.put("cpuInfo", cpuInfo, deviceInfo);
        }
    }

    /**
     * Returns host, port and exclusion list of the system default proxy, or null when there is no
     * context, no proxy, or the lookup fails. From API 23 the public getDefaultProxy is used;
     * older releases reach a hidden ConnectivityManager method and the ProxyProperties class by
     * reflection.
     */
    public final JSONObject getSystemProxy() {
        if (context == null) {
            return null;
        } else {
            JSONObject proxy = new JSONObject();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    ProxyInfo proxyInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getDefaultProxy();
                    if (proxyInfo == null) {
                        return null;
                    } else {
                        proxy.put("host", proxyInfo.getHost());
                        // The port is stored as an int here, while the reflective branch below
                        // stores it as a string, so its JSON type depends on the OS level.
                        proxy.put("port", proxyInfo.getPort());
                        proxy.put("exclusionList", proxyInfo.getExclusionList());
                        return proxy;
                    }
                } catch (Exception e) {
                    MobileIntelligence.reportError(e);
                    return null;
                }
            } else {
                try {
                    Method getProxyMethod = ConnectivityManager.class.getMethod("getProxy");
                    Object proxyProperties = getProxyMethod.invoke(context.getSystemService(Context.CONNECTIVITY_SERVICE));
                    if (proxyProperties != null) {
                        Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
                        Method method = proxyPropertiesClass.getMethod("getHost");
                        String host = (String) method.invoke(proxyProperties);
                        proxy.put("host", host);
                        // With a null host the method falls through to return null and the partly
                        // filled object is discarded.
                        if (host != null) {
                            method = proxyPropertiesClass.getMethod("getPort");
                            Integer port = (Integer) method.invoke(proxyProperties);
                            proxy.put("port", String.valueOf(port));
                            method = proxyPropertiesClass.getMethod("getExclusionList");
                            proxy.put("exclusionList", method.invoke(proxyProperties));
                            return proxy;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // A missing hidden method is treated as no proxy and, unlike other reflection
                    // failures, is not reported.
                    return null;
                } catch (Exception e) {
                    MobileIntelligence.reportError(e);
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Scans interfaces that are up, in enumeration order, and returns the first whose name
     * contains "tun", "ppp" or "pptp", tested in that order per interface; returns null when none
     * match or enumeration throws. For example "tun0" gives "tun" and "pptp1" gives "pptp".
     */
    public final String getVpnInterfaceName() {
        try {
            List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            Iterator<NetworkInterface> interfaceIterator = interfaceList.iterator();

            while (interfaceIterator.hasNext()) {
                NetworkInterface intf = interfaceIterator.next();
                if (intf.isUp()) {
                    String intfName = intf.getName();
                    if (intfName.contains("tun")) {
                        return "tun";
                    }

                    if (intfName.contains("ppp")) {
                        return "ppp";
                    }

                    if (intfName.contains("pptp")) {
                        return "pptp";
                    }
                }
            }
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }
        return null;
    }
    /**
     * Returns false without a context. From API 18 the answer depends on locationTracker having
     * received a location; until one arrives it stays false. Older releases read the
     * "mock_location" secure setting, where any value other than "0" counts as enabled.
     */
    public final boolean isMockLocationEnabled() {
        if (this.context == null) {
            return false;
        } else {
            boolean res = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (locationTracker != null) {
                    Location currLoc = locationTracker.lastLocation;
                    if (currLoc != null) {
                        res = currLoc.isFromMockProvider();
                    }
                }
            } else {
                String mockProvider = Settings.Secure.getString(this.context.getContentResolver(), "mock_location");

                res = !mockProvider.equals("0");
            }
            return res;
        }
    }
    /**
     * Passes the singleton's context, and the callback hands each delivered map to putAllEntries,
     * so location keys are added whenever the tracker invokes it. A failure to start is reported
     * and collection continues.
     */
    public final void startLocationTracking() {
        try {
            locationTracker.start(instance.context, this::putAllEntries);
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }
    }

    /**
     * Stores the total codec count, which includes decoders, and under "mediaCodecsSupported" the
     * MIME types of encoders only; a type offered by several encoders appears once per encoder.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void collectMediaCodecs() {
        int codecCount = MediaCodecList.getCodecCount();
        synchronized (this) {
            MapUtils.put("mediaCodecsCount", codecCount, deviceInfo);
        }

        JSONArray mediaCodecsSupported = new JSONArray();
        for(int i = 0; i < codecCount; ++i) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] supportedTypes = codecInfo.getSupportedTypes();

                for(int j = 0; j < supportedTypes.length; ++j) {
                    mediaCodecsSupported.put(supportedTypes[j]);
                }
            }
        }
        synchronized (this) {
            MapUtils.put("mediaCodecsSupported", mediaCodecsSupported, deviceInfo);
        }
    }

    /**
     * Writes "memoryInfoStatus" as "Available" or "Not Available" depending on whether
     * MemoryInspector returned memory info, and adds memory and storage figures only in the
     * available case.
     */
    public final void collectMemoryInfo() {
        MemoryInspector memoryInspector = new MemoryInspector();

        final ActivityManager.MemoryInfo memoryInfo = memoryInspector.getMemoryInfo(context);
        if (memoryInfo != null) {

            synchronized (this) {
                MapUtils.put("memoryInfoStatus", "Available", deviceInfo);
            }

            Long totalMemory = memoryInfo.totalMem;
            synchronized (this) {
                MapUtils.put("totalMemory", totalMemory, deviceInfo);
            }


            Long availableMemory = memoryInfo.availMem;
            synchronized (this) {
                MapUtils.put("availableMemory", availableMemory, deviceInfo);
            }

            Boolean isLowMemory = memoryInfo.lowMemory;
            synchronized (this) {
                MapUtils.put("lowMemory", isLowMemory, deviceInfo);
            }

            // The keys named for internal storage are computed from the app's external files
            // directory; when that directory is null they are skipped, and the same null is passed
            // to getExternalStorageStatFs.
            File fileInternal = context.getExternalFilesDir(null);
            if (fileInternal != null) {
                StatFs statFsInternal = new StatFs(fileInternal.getPath());

                Long totalInternalStorage = memoryInspector.getTotalInternalStorage(statFsInternal);
                synchronized (this) {
                    MapUtils.put("totalInternalStorage", totalInternalStorage, deviceInfo);
                }

                Long unusedInternalStorage = memoryInspector.getUnusedInternalStorage(statFsInternal);
                synchronized (this) {
                    MapUtils.put("unusedInternalStorage", unusedInternalStorage, deviceInfo);
                }
            }

            StatFs statFsExternal = memoryInspector.getExternalStorageStatFs(context, fileInternal);
            if (statFsExternal != null) {
                Long totalExternalStorage = memoryInspector.getTotalExternalStorage(statFsExternal);
                synchronized (this) {
                    MapUtils.put("totalExternalStorage", totalExternalStorage, deviceInfo);
                }

                Long unusedExternalStorage = memoryInspector.getUnusedExternalStorage(statFsExternal);
                synchronized (this) {
                    MapUtils.put("unusedExternalStorage", unusedExternalStorage, deviceInfo);
                }
            }
        } else {
            synchronized (this) {
                MapUtils.put("memoryInfoStatus", "Not Available", deviceInfo);
            }
        }
    }

    /**
     * Stores under "mockgps" a JSON string whose "i", "r" and permission-named arrays are always
     * empty; only "isAllowMockLocation" carries a collected value.
     */
    public final void collectMockGpsInfo() {
        JSONObject mockgps = new JSONObject();
        try {
            mockgps.put("i", new JSONArray());
            mockgps.put("r", new JSONArray());
            mockgps.put("isAllowMockLocation", this.isMockLocationEnabled());
            mockgps.put("android.permission.ACCESS_MOCK_LOCATION", new JSONArray());
        } catch (JSONException e) {
            MobileIntelligence.reportError(e);
        }
        putJsonObject("mockgps", mockgps);
    }
    /**
     * Stores under "proxy" a JSON string with empty "d" and "g" arrays and the getSystemProxy
     * result under "detectUserProxy". A null result makes org.json drop that key, so its absence
     * means no proxy or a failed lookup.
     */
    public final void collectProxyInfo () {
        JSONObject proxyDetectorSignals = new JSONObject();
        try {
            proxyDetectorSignals.put("d", new JSONArray());
            proxyDetectorSignals.put("g", new JSONArray());
            proxyDetectorSignals.put("detectUserProxy", getSystemProxy());
        } catch (JSONException e) {
            MobileIntelligence.reportError(e);
        }
        putJsonObject("proxy", proxyDetectorSignals);

        // joinStrings returns an empty string for any arguments, so "iProxy" and "rProxy" are
        // always empty strings.
        String iProxyDetectorSignals = joinStrings(",", null);
        synchronized (this) {
            MapUtils.put("iProxy", iProxyDetectorSignals, deviceInfo);
        }

        String rProxyDetectorSignals = joinStrings(",", null);
        synchronized (this) {
            MapUtils.put("rProxy", rProxyDetectorSignals, deviceInfo);
        }
    }
    /**
     * Reports whether each port in a fixed list is in use and stores the result twice: inside the
     * "remote" JSON and on its own under "ports". It blocks until the future given to init
     * completes.
     */
    public final void collectPortInfo () {
        JSONObject remotePorts = new JSONObject();
        HashMap<String, String> ports = new HashMap<>();
        List<String> lines = new ArrayList<>();

        CheckResult result;
        try {
            // There is no timeout, so this waits as long as the check takes; on an execution
            // failure or interrupt the default result decides whether netstat runs, while a
            // cancelled future's CancellationException is not caught here.
            result = future.get();
        } catch (ExecutionException | InterruptedException ignored) {
            result = CheckResult.defaultResult();
        }

        boolean shouldExtractNetstat = result.netstatEnabled;

        if (shouldExtractNetstat) {
            try {
                // netstat runs only below API 29; from then on lines stays empty and each result
                // comes from the bind test alone, so ports below 1024 always read "unused".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String command = "netstat -an";
                    Process netStat = Runtime.getRuntime().exec(command);
                    // Closing the process's input tells it no input will follow.
                    netStat.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(netStat.getInputStream()));
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        lines.add(line);
                    }
                    reader.close();
                    netStat.destroy();
                }
            } catch (IOException e) {
                MobileIntelligence.reportError(e);
            }
        }

        int[] interestedPorts = new int[]{80, 443, 500, 1701, 1723, 3389, 5938, 6568, 7070};
        for (int interestedPort : interestedPorts) {
            boolean isPortInUse = false;
            for (String line : lines) {
                // netstat marks a port used only when one line contains a colon followed by the
                // number and also the word ESTABLISHED; a listening-only line does not count.
                if (line.contains(String.format(":%d", interestedPort))) {
                    if (line.contains("ESTABLISHED")) {
                        isPortInUse = true;
                        break;
                    }
                }
            }
            // If netstat did not show the port in use, a local bind is tried as well. Binding below
            // 1024 needs a privilege that apps lack, so those ports are left to netstat.
            if (!isPortInUse && interestedPort >= 1024) {
                isPortInUse = isPortInUse(interestedPort);
            }

            // Example: 3389 with no matching line and a failed bind gives "used"; 443 with no
            // matching line gives "unused" without any bind attempt.
            String portStatus = isPortInUse ? "used" : "unused";

            // No lock is taken because ports is local to this call.
            MapUtils.put(String.valueOf(interestedPort), portStatus, ports);
        }

        try {
            remotePorts.put("asp", "");
            remotePorts.put("d", new JSONArray());
            remotePorts.put("g", new JSONArray());
            remotePorts.put("ports", new JSONObject(ports));
        } catch (JSONException e) {
            MobileIntelligence.reportError(e);
        }
        putJsonObject("remote", remotePorts);
        // "ports" holds the same map as the "ports" field inside "remote", serialized separately.
        putJsonObject("ports", new JSONObject(ports));
        String iRemotePort = joinStrings(",", null);
        synchronized (this) {
            MapUtils.put("iRS", iRemotePort, deviceInfo);
        }

        String rRemotePort = joinStrings(",", null);
        synchronized (this) {
            MapUtils.put("rRS", rRemotePort, deviceInfo);
        }
    }
    /**
     * Stores the title of the default ringtone. A SecurityException never stores a value and is
     * reported only when its message exists and lacks WRITE_SETTINGS; any other exception is
     * reported and stores an empty string.
     */
    public final void collectRingtone() {
        try {
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this.context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            Ringtone ringtone = RingtoneManager.getRingtone(this.context, ringtoneUri);
            String ringtoneName = ringtone.getTitle(this.context);
            synchronized (this) {
                MapUtils.put("ringtone", ringtoneName, deviceInfo);
            }
        } catch (SecurityException se) {
            if (se.getMessage() != null && !se.getMessage().contains("WRITE_SETTINGS")) {
                MobileIntelligence.reportError(se);
            }
        } catch (Exception e) {
            MobileIntelligence.reportError(e);

            synchronized (this) {
                MapUtils.put("ringtone", "", deviceInfo);
            }
        }
    }

    /**
     * Runs at most once per map: if "isRooted" is already present it returns at once. Otherwise it
     * stores RootDetector's verdict and copies each of its signal entries into deviceInfo under
     * its own key.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void collectRootInfo() {
        try {
            if(this.deviceInfo.containsKey("isRooted")) {
                return;
            }
            RootDetector rootDetector = new RootDetector(this.context);
            Boolean isRooted = rootDetector.isRooted();
            synchronized (this) {
                MapUtils.put("isRooted", isRooted, deviceInfo);
            }
            // A signal key equal to an existing key, "isRooted" included, overwrites that value.
            Map<String, Object> rootInfo = rootDetector.getRootSignals();

            for (Map.Entry<String, Object> entry : rootInfo.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                synchronized (this) {
                    MapUtils.put(key, value, deviceInfo);
                }
            }

        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }
    }

    /**
     * Width and height come from the current display metrics, so they follow the orientation at
     * call time; the string puts height first, giving 2400x1080 for a 1080-pixel-wide portrait
     * screen.
     */
    public final void collectScreenResolution() {
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
        String screenResolution = screenHeight + "x" + screenWidth;
        synchronized (this) {
            MapUtils.put("screenResolution", screenResolution, deviceInfo);
        }
    }

    /**
     * Each sensor becomes "name, vendor"; sorting makes the array independent of the order in
     * which the platform lists sensors.
     */
    public final void collectSensors() {
        SensorManager manager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
        List<String> sensorData = new ArrayList<String>();
        List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ALL);
        Iterator<Sensor> sensorIterator = sensors.iterator();

        while(sensorIterator.hasNext()) {
            Sensor sensor = sensorIterator.next();
            sensorData.add(sensor.getName() + ", " + sensor.getVendor());
        }

        Collections.sort(sensorData);


        JSONArray sensorsArr = new JSONArray();
        Iterator<String> nameIterator = sensorData.iterator();
        while (nameIterator.hasNext()) {
            String name = nameIterator.next();
            sensorsArr.put(name);
        }

        synchronized (this) {
            MapUtils.put("sensors", sensorsArr, deviceInfo);
        }
    }

    /**
     * Reads a fixed set of system and secure settings into one JSON object and stores its text
     * under "setting". A setting that reads as null is left out, because org.json removes keys put
     * with a null value.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final void collectSettingsInfo() {

        JSONObject settings = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                settings.put("http_proxy", this.getSystemSetting("http_proxy"));
                settings.put("stay_on_while_plugged_in", this.getSystemSetting("stay_on_while_plugged_in"));
                settings.put("use_google_mail", this.getSystemSetting("use_google_mail"));
                settings.put("wait_for_debugger", this.getSystemSetting("wait_for_debugger"));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                settings.put("device_name", this.getSystemSetting("device_name"));
            }

            // These keys are read at any API level; the getters return an empty string only when
            // their own read throws.
            settings.put("install_non_market_apps", this.getSecureSetting("install_non_market_apps"));
            settings.put("bluetooth_name", this.getSecureSetting("bluetooth_name"));
            settings.put("adb_enabled", this.getSystemSetting("adb_enabled"));
            settings.put("transition_animation_scale", this.getSystemSetting("transition_animation_scale"));
            settings.put("development_settings_enabled", this.getSystemSetting("development_settings_enabled"));
            settings.put("data_roaming", this.getSystemSetting("data_roaming"));
            settings.put("accessibility_enabled", this.getSecureSetting("accessibility_enabled"));
            settings.put("default_input_method", this.getSecureSetting("default_input_method"));
            settings.put("rtt_calling_mode", this.getSecureSetting("rtt_calling_mode"));
            settings.put("font_scale", this.getSystemSetting("font_scale"));
            settings.put("screen_off_timeout", this.getSystemSetting("screen_off_timeout"));
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }

        String setting = settings.toString();
        synchronized (this) {
            MapUtils.put("setting", setting, deviceInfo);
        }
    }


    /**
     * Stores the storage encryption status as a word, whether the keyguard is secure, and the
     * installed security providers as "name, info" strings. A status code outside the five listed
     * leaves "deviceStorageEncryptionStatus" unset.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void collectSecurityInfo() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        switch (devicePolicyManager.getStorageEncryptionStatus()) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                synchronized (this) {
                    MapUtils.put("deviceStorageEncryptionStatus", "unsupported", deviceInfo);
                }
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                synchronized (this) {
                    MapUtils.put("deviceStorageEncryptionStatus", "inactive", deviceInfo);
                }
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                synchronized (this) {
                    MapUtils.put("deviceStorageEncryptionStatus", "activating", deviceInfo);
                }
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                synchronized (this) {
                    MapUtils.put("deviceStorageEncryptionStatus", "active", deviceInfo);
                }
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
                synchronized (this) {
                    MapUtils.put("deviceStorageEncryptionStatus", "activePerUser", deviceInfo);
                }
                break;
        }

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        Boolean isKeyguardSecure = keyguardManager.isKeyguardSecure();
        synchronized (this) {
            MapUtils.put("isKeyguardSecure", isKeyguardSecure, deviceInfo);
        }

        JSONArray securityProviders = new JSONArray();
        // Security.getProviders returns providers in preference order, and the array keeps that
        // order.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            securityProviders.put(provider.getName() + ", " + provider.getInfo());
        }
        synchronized (this) {
            MapUtils.put("securityProviders", securityProviders, deviceInfo);
        }
    }

    /**
     * Writes "fingerPrintSensor" from FingerprintManager on API 23 and above and
     * "biometricSensorSupported" from BiometricManager on API 29 and above, each set to "old_os"
     * on earlier releases. A missing fingerprint service counts as "not supported".
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void collectFingerprintInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (manager != null && manager.isHardwareDetected()) {
                if (!manager.hasEnrolledFingerprints()) {
                    synchronized (this) {
                        MapUtils.put("fingerPrintSensor", "none enrolled", deviceInfo);
                    }
                } else {
                    synchronized (this) {
                        MapUtils.put("fingerPrintSensor", "supported", deviceInfo);
                    }
                }
            } else {
                synchronized (this) {
                    MapUtils.put("fingerPrintSensor", "not supported", deviceInfo);
                }
            }
        } else {
            synchronized (this) {
                MapUtils.put("fingerPrintSensor", "old_os", deviceInfo);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager biometricManager = (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);
            // A code other than the four compared here leaves "biometricSensorSupported" unset.
            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                synchronized (this) {
                    MapUtils.put("biometricSensorSupported", "supported", deviceInfo);
                }
            } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                synchronized (this) {
                    MapUtils.put("biometricSensorSupported", "no hardware", deviceInfo);
                }
            } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                synchronized (this) {
                    MapUtils.put("biometricSensorSupported", "hardware not available", deviceInfo);
                }
            } else if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                synchronized (this) {
                    MapUtils.put("biometricSensorSupported", "none enrolled", deviceInfo);
                }
            }
        } else {
            synchronized (this) {
                MapUtils.put("biometricSensorSupported", "old_os", deviceInfo);
            }
        }
    }

    /**
     * Marks an emulator when the stored SSID equals one specific name, which relies on
     * collectWifiInfo having run first, as collectBasicInfo arranges. EmulatorDetector's callback
     * then writes "isEmulator" again, replacing that value with its own when invoked.
     */
    public final void collectEmulatorInfo() {
        try {
            if (deviceInfo.containsKey("ssid") && deviceInfo.get("ssid").equals("BlueStacks")) {
                synchronized (this) {
                    MapUtils.put("isEmulator", true, deviceInfo);
                }

            }

            EmulatorDetector emulatorDetector = new EmulatorDetector(this.context);
            emulatorDetector.detect(this::setEmulatorSignals);
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }
    }

    /**
     * Target of the EmulatorDetector callback; it takes the collector's lock like every other
     * writer to deviceInfo.
     */
    private void setEmulatorSignals(boolean isEmulatorInfo, String emulatorDetectorSignals) {
        synchronized (this) {
            MapUtils.put("isEmulator", isEmulatorInfo, deviceInfo);
        }

        synchronized (this) {
            MapUtils.put("emulatorDetectorSignals", emulatorDetectorSignals, deviceInfo);
        }
    }
    /**
     * Queries the services content provider for its android_id row and stores the second column in
     * hexadecimal under "gsfId". A null cursor, no row or fewer than two columns store nothing.
     */
    public final void collectGsfId() {
        try {
            Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
            String ID_KEY = "android_id";
            String[] params = { ID_KEY };
            Cursor c = instance.context.getContentResolver().query(URI, null, null, params, null);
            if (c == null) {
                return;
            } else if (!c.moveToFirst() || c.getColumnCount() < 2) {
                c.close();
                return;
            }

            try {
                // The value is parsed as a decimal long, so "255" becomes "ff" and -1 becomes
                // sixteen f digits; a non-numeric value is reported and nothing is stored.
                Long gsfId = Long.parseLong(c.getString(1));
                String gsfIdHex = Long.toHexString(gsfId);
                c.close();
                synchronized (this) {
                    MapUtils.put("gsfId", gsfIdHex, deviceInfo);
                }
            } catch (NumberFormatException e) {
                MobileIntelligence.reportError(e);
                c.close();
            }
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }
    }

    /**
     * Maps each input device name to its vendor id as a string, or to "NA" below API 19. Devices
     * sharing a name collapse into one entry, the last one read winning.
     */
    public final void collectInputDevices() {
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);

        int[] deviceIds = inputManager.getInputDeviceIds();
        Map<String, String> inputDevices = new HashMap<>();

        for (int deviceId : deviceIds) {
            InputDevice inputDevice = inputManager.getInputDevice(deviceId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                inputDevices.put(inputDevice.getName(), "" + inputDevice.getVendorId());
            } else {
                inputDevices.put(inputDevice.getName(), "NA");
            }
        }

        JSONObject inputDevicesJsonObject = new JSONObject(inputDevices);

        synchronized (this) {
            MapUtils.put("inputDevices", inputDevicesJsonObject, deviceInfo);
        }
    }

    /**
     * Runs the remaining collectors in a fixed order on the calling thread. A single catch wraps
     * the sequence, so a throw from any step skips every later one, while collectors that catch
     * their own errors let it continue.
     */
    public static void collectAll(DeviceInfoCollector deviceInfoCollector) {
        try {
            // Started first so location updates can arrive while the slower steps below, including
            // collectPortInfo waiting on the future, run.
            deviceInfoCollector.startLocationTracking();
            deviceInfoCollector.collectProxyInfo();
            deviceInfoCollector.collectVpnInfo();
            deviceInfoCollector.collectMockGpsInfo();
            deviceInfoCollector.collectPortInfo();
            deviceInfoCollector.collectSettingsInfo();
            String ime = Settings.Secure.getString(deviceInfoCollector.context.getContentResolver(), "default_input_method");
            // Keeps only the text after the last dot, so "pkg.name/.SomeIme" becomes "SomeIme"; a
            // string with no dot, or ending in one, is stored unchanged.
            int pos = ime.lastIndexOf(".");
            if (pos >= 0) {
                int afterPos = pos + 1;
                if (afterPos < ime.length()) {
                    ime = ime.substring(afterPos);
                }
            }
            synchronized (deviceInfoCollector) {
                MapUtils.put("ime", ime, deviceInfoCollector.deviceInfo);
            }

            // Behavior data is added only when options exist and enable it. Each tracker field is
            // read under the tracker's lock and then written under the collector's lock, so the
            // two locks are not held together here.
            boolean enableBehaviorBiometrics = MobileIntelligence.getOptions() != null && MobileIntelligence.getOptions().enableBehaviorBiometrics;
            if (enableBehaviorBiometrics) {
                InputTracker tracker;
                synchronized (InputTracker.class) {
                    tracker = InputTracker.instance;
                }
                String keyboard;
                synchronized (tracker) {
                    keyboard = MapUtils.join("|", tracker.textEvents);
                }
                synchronized (deviceInfoCollector) {
                    MapUtils.put("TTEXTINPUT", keyboard, deviceInfoCollector.deviceInfo);
                }
                String focus;
                synchronized (tracker) {
                    focus = MapUtils.join("|", tracker.focusEvents);
                }
                synchronized (deviceInfoCollector) {
                    MapUtils.put("TINPUTFOCUS", focus, deviceInfoCollector.deviceInfo);
                }
                deviceInfoCollector.collectTouchInfo();
                String autofill = tracker.getAutofillSummary();
                synchronized (deviceInfoCollector) {
                    MapUtils.put("TAUTOFILL", autofill, deviceInfoCollector.deviceInfo);
                }
            }
            deviceInfoCollector.collectGsfId();
            deviceInfoCollector.collectCameras();

            ActivityManager am = (ActivityManager) deviceInfoCollector.context.getSystemService(Context.ACTIVITY_SERVICE);
            // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the
            // lower, so 196610 is stored as "30002" for version 3.2.
            String version = Integer.toHexString(am.getDeviceConfigurationInfo().reqGlEsVersion);
            synchronized (deviceInfoCollector) {
                MapUtils.put("OpenGLESVersion", version, deviceInfoCollector.deviceInfo);
            }
            deviceInfoCollector.collectFingerprintInfo();
            deviceInfoCollector.collectMediaCodecs();
            deviceInfoCollector.collectSecurityInfo();
            deviceInfoCollector.collectSensors();
            deviceInfoCollector.collectCpuInfo();
            deviceInfoCollector.collectRingtone();
            deviceInfoCollector.collectMemoryInfo();
            deviceInfoCollector.collectInputDevices();
            deviceInfoCollector.collectScreenResolution();
            deviceInfoCollector.collectBuildInfo();
            deviceInfoCollector.collectBootTime();
        } catch (final Throwable e) {
            MobileIntelligence.reportError(e);
        }
    }

    /**
     * Copies nine Build constants into deviceInfo; they are fixed for the process, so repeated
     * calls write the same values.
     */
    public final void collectBuildInfo() {
        String product = Build.PRODUCT;
        synchronized (this) {
            MapUtils.put("product", product, deviceInfo);
        }
        String manufacturer = Build.MANUFACTURER;
        synchronized (this) {
            MapUtils.put("manufacturer", manufacturer, deviceInfo);
        }
        String brand = Build.BRAND;
        synchronized (this) {
            MapUtils.put("brand", brand, deviceInfo);
        }
        String device = Build.DEVICE;
        synchronized (this) {
            MapUtils.put("device", device, deviceInfo);
        }
        String model = Build.MODEL;
        synchronized (this) {
            MapUtils.put("model", model, deviceInfo);
        }
        String hardware = Build.HARDWARE;
        synchronized (this) {
            MapUtils.put("hardware", hardware, deviceInfo);
        }
        String fingerprint = Build.FINGERPRINT;
        synchronized (this) {
            MapUtils.put("build_fingerprint", fingerprint, deviceInfo);
        }
        String board = Build.BOARD;
        synchronized (this) {
            MapUtils.put("board", board, deviceInfo);
        }
        String bootloader = Build.BOOTLOADER;
        synchronized (this) {
            MapUtils.put("bootloader", bootloader, deviceInfo);
        }
    }

    /**
     * Called from collectBasicInfo; the stored list is the "signatures" value that computeChecksum
     * hashes.
     */
    public void collectSignatures() {
        List<String> signatures = new ArrayList<>();
        try {
            // GET_SIGNATURES requests signatures. Each one is hashed with SHA, Base64-encoded and
            // stripped of line breaks. The finally block stores the list even if hashing fails
            // partway through.
            for (Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signature.toByteArray());
                signatures.add(Base64.encodeToString(digest.digest(), Base64.DEFAULT).replaceAll("(\r\n|\n)", ""));
            }
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        } finally {
            synchronized (this) {
                MapUtils.put("signatures", signatures, deviceInfo);
            }
        }
    }

    /**
     * Reads the detector's timeLog reference under the detector's lock and stores it under
     * "TTOUCH" only when non-null, leaving the key unset otherwise.
     */
    public final void collectTouchInfo() {

        TouchDetector touchDetector;
        synchronized (TouchDetector.class) {
            touchDetector = TouchDetector.instance;
        }
        StringBuilder touchData;
        synchronized (touchDetector) {
            touchData = touchDetector.timeLog;
        }
        if (touchData != null) {
            synchronized (this) {
                MapUtils.put("TTOUCH", touchData, deviceInfo);
            }
        }
    }

    /**
     * Copies each caller entry into deviceInfo, overwriting any value under the same key, then
     * returns at once; collection and the API call run on a new thread and the outcome reaches
     * callback. Collectors that run afterwards can overwrite caller entries that share their keys.
     */
    public void submit(Map<String, String> deviceInfo, final MobileIntelligence.Callback<MobileIntelligence.SubmitResponse> callback) {
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            synchronized (this) {
                MapUtils.put(key, value, this.deviceInfo);
            }
        }
        runAsync(new Task() {
            @Override
            public void run() throws ApiException {
                try {
                    Logger.log("preparing to call api");

                    // Basic info runs only on the first submit for this collector; later submits
                    // repeat collectAll but keep the earlier basic values.
                    DeviceInfoCollector.collectBasicInfo(DeviceInfoCollector.this);
                    DeviceInfoCollector.collectAll(DeviceInfoCollector.this);

                    Logger.log("ready to call api");

                    // Callbacks still write to the map, so the user id, the checksum and the copy
                    // that is sent are made under its lock.
                    Map<String, String> sent;
                    synchronized (DeviceInfoCollector.this) {
                        // Both options write the same key, so when both are set userId wins
                        // because it is written second. A null options object throws here and
                        // lands in the catch below.
                        if (MobileIntelligence.getOptions().userIDHash != null && !MobileIntelligence.getOptions().userIDHash.isEmpty()) {
                            DeviceInfoCollector.this.deviceInfo.put("UserIdHash", MobileIntelligence.getOptions().userIDHash);
                        }
                        if (MobileIntelligence.getOptions().userId != null && !MobileIntelligence.getOptions().userId.isEmpty()) {
                            DeviceInfoCollector.this.deviceInfo.put("UserIdHash", MobileIntelligence.getOptions().userId);
                        }
                        DeviceInfoCollector.computeChecksum(DeviceInfoCollector.this);
                        // The copy keeps later writes by callbacks and other tasks out of the data
                        // being sent.
                        sent = new TreeMap<>(DeviceInfoCollector.this.deviceInfo);
                    }

                    ApiClient.submit(sent, callback);
                } catch (Throwable e) {
                    // Any failure, including one thrown by ApiClient.submit, still calls onSuccess
                    // with a newly constructed SubmitResponse before the error is reported and
                    // logged.
                    callback.onSuccess(new MobileIntelligence.SubmitResponse());
                    MobileIntelligence.reportError(e);
                    Logger.logException("callAPI error", e);
                }
            }
        });
    }
    /**
     * Collects locale, identifiers, app, storage, battery, network and debugger details, then
     * starts AsyncCollectionTask on a new thread. Order matters: collectWifiInfo runs before
     * collectEmulatorInfo, which reads the stored SSID, and checksum inputs such as country,
     * appName, ipv4, ipv6, debuggable and signatures are set here. A throw aborts the remaining
     * steps, which are not retried because initialized is already true.
     */
    public static void collectBasicInfo(DeviceInfoCollector deviceInfoCollector) {
        if (!deviceInfoCollector.initialized) {
            deviceInfoCollector.initialized = true;
            try {
                String country = Locale.getDefault().getCountry();

                synchronized (deviceInfoCollector) {
                    MapUtils.put("country", country, deviceInfoCollector.deviceInfo);
                }

                // From API 21 this gives a tag such as "en-US"; older releases store only the
                // language code, such as "en".
                String language =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Locale.getDefault().toLanguageTag()
                                : Locale.getDefault().getLanguage();
                synchronized (deviceInfoCollector) {
                    MapUtils.put("language", language, deviceInfoCollector.deviceInfo);
                }

                String timezone = TimeZone.getDefault().getID();
                synchronized (deviceInfoCollector) {
                    MapUtils.put("timezone", timezone, deviceInfoCollector.deviceInfo);
                }
                String androidId = getAndroidId(deviceInfoCollector.context);
                synchronized (deviceInfoCollector) {
                    MapUtils.put("androidId", androidId, deviceInfoCollector.deviceInfo);
                }

                String SDK_VERSION = "1.2.18";
                synchronized (deviceInfoCollector) {
                    MapUtils.put("sdkVersion", SDK_VERSION, deviceInfoCollector.deviceInfo);
                }

                String sdkType = "release";
                synchronized (deviceInfoCollector) {
                    MapUtils.put("sdkType", sdkType, deviceInfoCollector.deviceInfo);
                }

                String appVersion;
                try {
                    appVersion = deviceInfoCollector.context.getPackageManager().getPackageInfo(deviceInfoCollector.context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    MobileIntelligence.reportError(e);
                    appVersion = "";
                }
                synchronized (deviceInfoCollector) {
                    MapUtils.put("appVersion", appVersion, deviceInfoCollector.deviceInfo);
                }

                String packageName;
                try {
                    // The package name is stored under "appName" and is one of the checksum
                    // inputs.
                    packageName = deviceInfoCollector.context.getPackageManager().getPackageInfo(deviceInfoCollector.context.getPackageName(), 0).packageName;
                } catch (Exception e) {
                    MobileIntelligence.reportError(e);
                    packageName = "";
                }
                synchronized (deviceInfoCollector) {
                    MapUtils.put("appName", packageName, deviceInfoCollector.deviceInfo);
                }

                Integer osVersion = Build.VERSION.SDK_INT;
                synchronized (deviceInfoCollector) {
                    MapUtils.put("osVersion", osVersion, deviceInfoCollector.deviceInfo);
                }

                deviceInfoCollector.collectWifiInfo();
                deviceInfoCollector.collectEmulatorInfo();
                deviceInfoCollector.collectRootInfo();

                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long blockSize = statFs.getBlockSize();
                long blockCount = statFs.getBlockCount();
                // The value stored under "blockCount" is total bytes: block size times block
                // count, so 4096 × 1,000,000 gives 4,096,000,000. Both factors are long, so the
                // product does not overflow int.
                long totalBytes = blockSize * blockCount;
                synchronized (deviceInfoCollector) {
                    MapUtils.put("blockCount", totalBytes, deviceInfoCollector.deviceInfo);
                }

                // "sms" holds whether the device declares the telephony feature.
                Boolean isSms = deviceInfoCollector.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                synchronized (deviceInfoCollector) {
                    MapUtils.put("sms", isSms, deviceInfoCollector.deviceInfo);
                }

                deviceInfoCollector.collectBatteryInfo();

                IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                // A null receiver returns the sticky battery intent without registering anything;
                // a missing status extra defaults to -1, which counts as not charging.
                Intent batteryIntent = deviceInfoCollector.context.registerReceiver(null, batteryFilter);

                int status = batteryIntent.getIntExtra("status", -1);
                // Charging and full both count as charging.
                Boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                synchronized (deviceInfoCollector) {
                    MapUtils.put("isCharging", isCharging, deviceInfoCollector.deviceInfo);
                }

                String uuid = DeviceIdProvider.getUuid(deviceInfoCollector.context);
                synchronized (deviceInfoCollector) {
                    MapUtils.put("uuid", uuid, deviceInfoCollector.deviceInfo);
                }

                String userAgent = System.getProperty("http.agent");
                synchronized (deviceInfoCollector) {
                    MapUtils.put("userAgent", userAgent, deviceInfoCollector.deviceInfo);
                }

                // The installer name is null when the platform does not know which installer put
                // the app on the device.
                String installerPackageName = deviceInfoCollector.context.getPackageManager().getInstallerPackageName(deviceInfoCollector.context.getPackageName());
                synchronized (deviceInfoCollector) {
                    MapUtils.put("installerPackageName", installerPackageName, deviceInfoCollector.deviceInfo);
                }

                //ipv4
                String ipv4 = deviceInfoCollector.getIpAddress(false);
                synchronized (deviceInfoCollector) {
                    MapUtils.put("ipv4", ipv4, deviceInfoCollector.deviceInfo);
                }

                //ipv6
                String ipv6 = deviceInfoCollector.getIpAddress(true);
                synchronized (deviceInfoCollector) {
                    MapUtils.put("ipv6", ipv6, deviceInfoCollector.deviceInfo);
                }

                // Reads the debuggable flag from the app's own application info, not a device
                // setting.
                int flags = deviceInfoCollector.context.getApplicationContext().getApplicationInfo().flags;
                Boolean debuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                synchronized (deviceInfoCollector) {
                    MapUtils.put("debuggable", debuggable, deviceInfoCollector.deviceInfo);
                }

                // Reflects only whether a debugger is attached at this instant.
                boolean detectDebugger = Debug.isDebuggerConnected();
                synchronized (deviceInfoCollector) {
                    MapUtils.put("detectDebugger", detectDebugger, deviceInfoCollector.deviceInfo);
                }

                // a busy loop that takes noticeably more thread CPU time when a debugger slows the thread
                long start = Debug.threadCpuTimeNanos();
                for(int i=0; i<1000000; ++i);
                long stop = Debug.threadCpuTimeNanos();
                // The loop body is empty; the result is true when a million iterations take
                // 10,000,000 ns (10 ms) or more of this thread's CPU time.
                Boolean slowedThread = stop - start >=10000000;
                synchronized (deviceInfoCollector) {
                    MapUtils.put("detectDebuggerSlowedThread", slowedThread, deviceInfoCollector.deviceInfo);
                }

                // Collected here so "signatures" is present before any checksum is computed.
                deviceInfoCollector.collectSignatures();

                if (deviceInfoCollector.context != null) {
                    // The async task runs on its own thread, so its writes may land before or
                    // after submit takes its snapshot.
                    deviceInfoCollector.runAsync(new AsyncCollectionTask(deviceInfoCollector));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        // The two longs are the most and least significant halves of the DRM
                        // scheme UUID and are used as given.
                        UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
                        MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
                        // The device-unique property is read and the DRM object released before
                        // the bytes are formatted; any failure, including an unsupported scheme,
                        // is swallowed without a report and leaves "mediaDrm" unset.
                        byte[] wideVineId = mediaDrm.getPropertyByteArray("deviceUniqueId");
                        mediaDrm.release();
                        String wideVineIdStr ="";

                        int idLength = wideVineId.length;

                        for(int i = 0; i < idLength; ++i) {
                            byte b = wideVineId[i];
                            int unsignedB = b & 255;
                            // Each byte becomes two lowercase hex digits with zero padding, so
                            // 0x0A gives "0a" and a 32-byte id gives 64 characters.
                            if (Integer.toHexString(unsignedB).length() == 1) {
                                wideVineIdStr = wideVineIdStr + "0";
                            }
                            wideVineIdStr = wideVineIdStr + Integer.toHexString(unsignedB);
                        }
                        synchronized (deviceInfoCollector) {
                            MapUtils.put("mediaDrm", wideVineIdStr, deviceInfoCollector.deviceInfo);
                        }

                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable e) {
                MobileIntelligence.reportError(e);
            }
        }
    }

    /**
     * Returns the secure-settings Android ID unless it is null, empty or equal, ignoring case, to
     * one fixed value; in those cases it falls back to Installation.a and returns null if that
     * throws a RuntimeException.
     */
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()
                || androidId.toLowerCase(Locale.ROOT).contentEquals("9774d56d682e549c")) {
            try {
                androidId = Installation.a(context);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return androidId;
    }
    /**
     * Reads a Settings.System value; returns null when the key has no value and an empty string
     * when the read throws, so callers can tell the two apart.
     */
    public final String getSystemSetting(String key) {
        String res = "";
        try {
            res = Settings.System.getString(context.getContentResolver(), key);
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }
        return res;
    }
    /**
     * Derives boot time as wall-clock now minus milliseconds since boot, formats it as a UTC
     * ISO-8601 string with milliseconds and stores what DateUtils.a returns for that string. For
     * example, a clock at 1,000,000 ms with 400,000 ms since boot gives 600,000 ms after the
     * epoch. Changing the wall clock shifts the result, since elapsedRealtime does not follow
     * clock changes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final void collectBootTime() {
        long elapsedTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        Date d = new Date(elapsedTime);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        df.setTimeZone(tz);
        String bootTime = df.format(d);
        Date boot = DateUtils.a(bootTime);

        synchronized (this) {
            MapUtils.put("bootTime", boot, deviceInfo);
        }
    }

    /**
     * Stores the camera count and, when it is non-zero, one text entry per camera with its facing
     * and orientation in degrees, such as "Back Camera With 90 Deg. orientation", using the legacy
     * Camera API.
     */
    public final void collectCameras() {
        int numberOfCameras = Camera.getNumberOfCameras();
        synchronized (this) {
            MapUtils.put("numberOfCameras", numberOfCameras, deviceInfo);
        }
        if (numberOfCameras > 0) {

            JSONArray camerasDetails = new JSONArray();
            for (int i = 0; i < numberOfCameras; ++i) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                // Every facing other than front is recorded as back.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    String description = "Front Camera With " + info.orientation + " Deg. orientation";
                    camerasDetails.put(description);
                } else {
                    String description = "Back Camera With " + info.orientation + " Deg. orientation";
                    camerasDetails.put(description);
                }
            }

            synchronized (this) {
                MapUtils.put("CamerasDetails", camerasDetails, deviceInfo);
            }
        }
    }

    /**
     * Stores remaining charge in percent, a health word and a rated capacity. The percent comes
     * from BatteryManager on API 21 and above and from level and scale of the sticky battery
     * intent below that. The health read sits outside any try, so a null sticky intent there
     * throws to the caller.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void collectBatteryInfo() {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The remaining capacity in percent. Below API 21 it is computed as level/scale:
                // level 45 with scale 50 gives 90.
                Integer remainingCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                synchronized (this) {
                    MapUtils.put("batteryRemainingCapacityPercentage", remainingCapacity, deviceInfo);
                }
            } else {
                IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                Intent batteryIntent = context.registerReceiver(null, batteryFilter);
                int level = batteryIntent != null ? batteryIntent.getIntExtra("level", -1) : -1;
                int scale = batteryIntent != null ? batteryIntent.getIntExtra("scale", -1) : -1;
                // Without an intent, level and scale are both -1, so the ratio is 1.0 and 100 is
                // stored.
                double ratio = (double) level / (double) scale;
                Integer batteryRemainingCapacityPercentage = (int) (ratio * 100);
                synchronized (this) {
                    MapUtils.put("batteryRemainingCapacityPercentage", batteryRemainingCapacityPercentage, deviceInfo);
                }
            }
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }

        IntentFilter healthFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent healthIntent = context.registerReceiver(null, healthFilter);
        int batteryHealth = healthIntent.getIntExtra("health", -1);
        // A missing health extra (-1) writes nothing.
        if (batteryHealth != -1) {
            switch (batteryHealth) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    synchronized (this) {
                        MapUtils.put("batteryHealth", "good", deviceInfo);
                    }
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    synchronized (this) {
                        MapUtils.put("batteryHealth", "overheat", deviceInfo);
                    }
                    break;
                // 8 shares the default branch with every unlisted code, all stored as "unknown";
                // the order of case labels does not affect matching.
                case 8:
                default:
                    synchronized (this) {
                        MapUtils.put("batteryHealth", "unknown", deviceInfo);
                    }
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    synchronized (this) {
                        MapUtils.put("batteryHealth", "dead", deviceInfo);
                    }
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    synchronized (this) {
                        MapUtils.put("batteryHealth", "overVoltage", deviceInfo);
                    }
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    synchronized (this) {
                        MapUtils.put("batteryHealth", "unspecified faliure", deviceInfo);
                    }
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    synchronized (this) {
                        MapUtils.put("batteryHealth", "cold", deviceInfo);
                    }
            }
        }

        double batteryTotalCapacity = 0;
        try {
            // The capacity is read from a hidden internal class by reflection; if the constructor
            // or the method call fails, 0 is stored.
            Object powerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(context);
            batteryTotalCapacity = (Double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getBatteryCapacity").invoke(powerProfile);
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }
        // The double is truncated toward zero, so 3000.7 becomes 3000.
        Integer batteryCapacity = (int) batteryTotalCapacity;
        synchronized (this) {
            MapUtils.put("batteryTotalCapacity", batteryCapacity, deviceInfo);
        }
    }

    /**
     * Returns the first non-loopback address of the requested family, walking interfaces and their
     * addresses in enumeration order, or null when none exists or enumeration throws. Which
     * interface wins depends on that order.
     */
    public final String getIpAddress(boolean useIPv6) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress addr : addresses) {
                    if (!addr.isLoopbackAddress()) {
                        if (useIPv6 && addr instanceof Inet6Address) {
                            String sAddr = addr.getHostAddress();
                            String[] parts = sAddr.split("%"); // drop the IPv6 scope suffix
                            // The scope suffix is cut at the first percent sign, so
                            // "fe80::1%wlan0" becomes "fe80::1".
                            return parts.length > 0 ? parts[0] : sAddr;
                        }
                        if (!useIPv6 && addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.warn("IP Address: " + ex.toString());
        }
        return null;
    }

    /**
     * Returns a pair of advertising id and reason: the id with an empty reason on success,
     * otherwise an empty id with a short reason. Reflection keeps the ads library optional, so its
     * absence yields a reason instead of a crash.
     */
    public static Pair<String, String> getAdvertisingId(Context context) {
        try {
            Class<?> advertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object adInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class).invoke(advertisingIdClient, context);
            Boolean limitAdTracking = (Boolean) adInfo.getClass().getMethod("isLimitAdTrackingEnabled").invoke(adInfo);
            if (!limitAdTracking) {
                String advertisingId = (String) adInfo.getClass().getMethod("getId").invoke(adInfo);
                return Pair.create(advertisingId, "");
            } else {
                return Pair.create("", "LimitAdTrackingEnabled");
            }
        } catch (NoClassDefFoundError e) {
            return Pair.create("", "NoClassDefFound");
        } catch (InvocationTargetException e) {
            // The cause's text decides the reason; any cause other than the named one is passed
            // back verbatim.
            if (e.getCause().toString().contains("GooglePlayServiceNotAvailableException")) {
                return Pair.create("", "GooglePlayServiceNotAvailable");
            } else {
                return Pair.create("", e.getCause().toString());
            }
        } catch (ClassNotFoundException e) {
            return Pair.create("", "GMS Advertising Identifier dependency not available");
        } catch (NoSuchMethodException e) {
            return Pair.create("", "NoSuchMethod");
        } catch (IllegalAccessException e) {
            return Pair.create("", "IllegalAccess");
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
            return Pair.create("", "Exception");
        }
    }

    /**
     * Stores the JSON text, so later changes to object do not reach the map.
     */
    public final void putJsonObject(String key, JSONObject object) {
        String jsonString = object.toString();
        synchronized (this) {
            MapUtils.put(key, jsonString, deviceInfo);
        }
    }

    /**
     * Target of the location callback; each entry is written under its own lock, so a snapshot can
     * hold some entries of one update and not others.
     */
    private void putAllEntries(HashMap<String, Object> objectHashMap) {
        for (String key : objectHashMap.keySet()) {
            Object value = objectHashMap.get(key);
            synchronized (this) {
                MapUtils.put(key, value, deviceInfo);
            }
        }
    }
    /**
     * Ignores both arguments and returns an empty string on every call, including for a null list.
     */
    public static String joinStrings(String separator, List<String> list) {
        return "";
    }

    /**
     * Same as getSystemSetting but for Settings.Secure: null for an absent key, an empty string
     * when the read throws.
     */
    public final String getSecureSetting(String key) {
        String res = "";
        try {
            res = Settings.Secure.getString(context.getContentResolver(), key);
        } catch (Exception e) {
            MobileIntelligence.reportError(e);
        }
        return res;
    }

    /**
     * Treats a port as in use when binding a TCP server socket or a UDP socket to it throws; when
     * both binds succeed it returns false. The check itself occupies the port until finally closes
     * the sockets.
     */
    public static boolean isPortInUse(int port) {
        ServerSocket serverSocket = null;
        DatagramSocket dsocket = null;
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);
            dsocket = new DatagramSocket(port);
            dsocket.setReuseAddress(true);
            return false;
        } catch (IOException ignore) {
            return true;
        } finally {
            // The datagram socket is closed before the server socket, whose close may throw an
            // IOException that is ignored.
            if (dsocket != null) {
                dsocket.close();
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    /* should not be thrown */
                }
            }
        }
    }

    /**
     * Each call starts a new unpooled thread. Errors are reported and do not propagate.
     */
    public final void runAsync(final Task task) {
        // The thread is started immediately and not kept, so callers cannot join or cancel it.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (Throwable reason) {
                            MobileIntelligence.reportError(reason);
                        }
                    }
                })
                .start();
    }

    /**
     * Unit of work for runAsync; an ApiException it throws is reported by runAsync along with any
     * other Throwable.
     */
    public interface Task {
        void run() throws ApiException;

    }
}
