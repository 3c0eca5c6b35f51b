package mdi.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks for signs of a rooted device: su binaries on the usual paths, a test-keys build and
 * root-manager apps.
 */
public class RootDetector {
    static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"
    };

    static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.kingroot.kinguser"
    };

    private final Context context;
    private Map<String, Object> signals;

    public RootDetector(Context context) {
        this.context = context;
    }

    /**
     * True when any of the signals is present.
     */
    public boolean isRooted() {
        // The casts rely on getRootSignals storing the paths and packages as String and the
        // test-keys flag as Boolean.
        Map<String, Object> signals = getRootSignals();
        return !((String) signals.get("rootSuPaths")).isEmpty()
                || (Boolean) signals.get("rootTestKeys")
                || !((String) signals.get("rootPackages")).isEmpty();
    }

    /**
     * The su paths and root-manager packages found, each joined by "|", and whether the build is
     * signed with test keys. They are looked up once per detector.
     */
    public Map<String, Object> getRootSignals() {
        // The result is cached per detector, so a root change after the first call goes unseen
        // until a new detector is made.
        if (signals != null) {
            return signals;
        }
        List<String> suPaths = new ArrayList<>();
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                suPaths.add(path);
            }
        }

        List<String> packages = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an app that is not installed, so
                // only installed ones are added.
                packageManager.getPackageInfo(packageName, 0);
                packages.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }

        signals = new HashMap<>();
        // For example, two found paths give "/system/bin/su|/system/xbin/su". None found gives "".
        signals.put("rootSuPaths", MapUtils.join("|", suPaths));
        // Build.TAGS may be null, so it is checked before contains.
        signals.put("rootTestKeys", Build.TAGS != null && Build.TAGS.contains("test-keys"));
        signals.put("rootPackages", MapUtils.join("|", packages));
        return signals;
    }
}
