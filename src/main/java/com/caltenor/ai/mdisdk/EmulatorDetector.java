package com.caltenor.ai.mdisdk;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mdi.sdk.MapUtils;

/**
 * Checks Build fields and files that emulators leave; the signals name what matched.
 */
public class EmulatorDetector {
    static final String[] EMULATOR_FILES = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd"
    };

    public interface Callback {
        void onResult(boolean isEmulator, String signals);
    }

    /**
     * The checks read only Build fields and files, so the context is not kept.
     */
    public EmulatorDetector(Context context) {
    }

    /**
     * Calls back once with whether anything matched and the matches joined by ",".
     */
    public void detect(Callback callback) {
        // Signals keep the order of the checks. A generic fingerprint plus ranchu hardware gives
        // "fingerprint,hardware".
        List<String> signals = new ArrayList<>();
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) {
            signals.add("fingerprint");
        }
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")) {
            signals.add("model");
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            signals.add("manufacturer");
        }
        // Both the brand and the device must start with "generic"; one alone does not count.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            signals.add("brand");
        }
        if (Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("emulator")) {
            signals.add("product");
        }
        if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")) {
            signals.add("hardware");
        }
        // Each path that exists becomes its own signal under its full path.
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                signals.add(path);
            }
        }
        // With no matches the result is false with "".
        callback.onResult(!signals.isEmpty(), MapUtils.join(",", signals));
    }
}
