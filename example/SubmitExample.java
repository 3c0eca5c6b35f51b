import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.caltenor.ai.mdisdk.DeviceInfoCollector;
import com.caltenor.ai.mdisdk.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mdi.sdk.CheckResult;
import mdi.sdk.OptionsStore;

/**
 * Plays an app that uses the SDK: saves its options, sets up the device, collects the profile and
 * submits it to the stand-in API server from stubs/, then prints the token that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitExample {
    @Test
    public void run() throws Exception {
        // The server is started with the argument "0" and reports its port as its first line of
        // output. Stderr is merged into stdout so one reader sees both.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/api-server/ApiServer.java", "0").redirectErrorStream(true).start();
        try {
            BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // This depends on the server's first line being exactly "listening on port " followed
            // by the number.
            String port = serverOut.readLine().replace("listening on port ", "");

            Application app = RuntimeEnvironment.getApplication();
            Options options = new Options();
            options.apiUrl = "http://127.0.0.1:" + port + "/";
            options.userId = "example-user";
            // The options are saved before init because getOptions reads them back from storage on
            // every call.
            OptionsStore.saveOptions(app, options);
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
            battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
            // A sticky broadcast stays available, so the battery status can be read later without
            // waiting for a new event.
            app.sendStickyBroadcast(battery);
            Settings.Secure.putString(app.getContentResolver(), "default_input_method", "com.example/.Keyboard");

            // An already-completed default result leaves netstat off and lets init go on without
            // waiting.
            DeviceInfoCollector.init(app, CompletableFuture.completedFuture(CheckResult.defaultResult()));
            CountDownLatch done = new CountDownLatch(1);
            DeviceInfoCollector.instance.submit(Collections.singletonMap("orderId", "A-1001"), response -> {
                System.out.println("token from the API: " + response.token);
                done.countDown();
            });
            // The await result is ignored, so after 60 s the run carries on even if no token came
            // back.
            done.await(60, TimeUnit.SECONDS);
            System.out.println("stand-in server: " + serverOut.readLine());
        } finally {
            // The server process is destroyed in finally so that it does not outlive a failed run.
            server.destroy();
        }
    }
}
