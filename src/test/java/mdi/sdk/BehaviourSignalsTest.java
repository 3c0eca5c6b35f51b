/*
 * Exercises the behaviour trackers: ScreenStateTracker's foreground and background events,
 * InputTracker's text, focus, paste and autofill records, how DeviceInfoCollector.collectAll
 * copies them into the profile, and TouchDetector's timing helpers. InputTracker.getInstance()
 * hands out one shared tracker, so tests clear its lists first. withoutTimes strips the times so
 * that only the rest of each entry is compared.
 */
package mdi.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.caltenor.ai.mdisdk.DeviceInfoCollector;
import com.caltenor.ai.mdisdk.DeviceSetup;
import com.caltenor.ai.mdisdk.InitFollowUpTask;
import com.caltenor.ai.mdisdk.Options;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BehaviourSignalsTest {
    private Application app;

    @Before
    public void setUp() {
        app = DeviceSetup.device();
    }

    @Test
    public void screenStateRecordsForegroundAndBackgroundOnly() {
        // Two activities start and both stop, yet only two events are expected, true then false,
        // so moving between the app's own activities adds none.
        ScreenStateTracker tracker = new ScreenStateTracker(app);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        second.pause().stop();

        assertEquals(2, tracker.screenEvents.size());
        assertTrue(tracker.screenEvents.get(0).endsWith("|true"));
        assertTrue(tracker.screenEvents.get(1).endsWith("|false"));
    }

    @Test
    public void inputEventsReachTheProfileWhenBehaviourBiometricsIsOn() {
        InputTracker tracker = InputTracker.getInstance();
        tracker.trackedFields.clear();
        tracker.textEvents.clear();
        tracker.focusEvents.clear();
        tracker.pasteEvents.clear();
        Options options = new Options();
        options.enableBehaviorBiometrics = true;
        OptionsStore.saveOptions(app, options);
        DeviceInfoCollector collector = DeviceInfoCollector.instance;
        collector.context = app;
        collector.deviceInfo = new TreeMap<>();
        collector.future = CompletableFuture.completedFuture(CheckResult.defaultResult());
        // Runs init's follow-up step directly, with saved options that turn behaviour biometrics
        // on and an already completed check.
        new InitFollowUpTask(collector).run();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        EditText email = new EditText(activity);
        email.setId(android.R.id.edit);
        layout.addView(email);
        activity.setContentView(layout);
        // Scanning registers the EditText, which gives it the focus listener fired below.
        tracker.scanActivityFields(activity);

        email.getOnFocusChangeListener().onFocusChange(email, true);
        email.setText("hello");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "world"));
        email.append("world");
        email.setText("");
        clipboard.setPrimaryClip(ClipData.newPlainText("cut", "helloworld"));
        email.setText("a@b.co");
        ReflectionHelpers.callInstanceMethod(email, "setAutofilled",
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));

        assertEquals(Arrays.asList("0,5,edit", "0,5,edit", "0,-10,edit", "0,6,edit"), withoutTimes(tracker.textEvents));
        assertEquals(Arrays.asList("0,f," + android.R.id.edit), withoutTimes(tracker.focusEvents));
        List<String> paste = tracker.pasteEvents;
        // Setting the clip to world is logged as cp with the field id and 5. Appending that text
        // is logged as p with 5. Setting the clip to the cleared helloworld is logged as mv with
        // 10.
        assertEquals(3, paste.size());
        assertTrue(paste.get(0), paste.get(0).startsWith("cp|") && paste.get(0).endsWith("|" + android.R.id.edit + "|5"));
        assertTrue(paste.get(1), paste.get(1).startsWith("p|") && paste.get(1).endsWith("|edit|5"));
        assertTrue(paste.get(2), paste.get(2).startsWith("mv|") && paste.get(2).endsWith("|10"));

        // collectAll puts the joined text and focus lists, the autofill summary of name and
        // length, and the touch log into the profile.
        DeviceInfoCollector.collectAll(collector);
        assertEquals(MapUtils.join("|", tracker.textEvents), collector.deviceInfo.get("TTEXTINPUT"));
        assertEquals(MapUtils.join("|", tracker.focusEvents), collector.deviceInfo.get("TINPUTFOCUS"));
        assertEquals("0,edit,6", collector.deviceInfo.get("TAUTOFILL"));
        assertEquals(TouchDetector.instance.timeLog.toString(), collector.deviceInfo.get("TTOUCH"));
    }

    @Test
    public void rescansTrackARecreatedActivityAndRuntimeIdsAndTheSummarySkipsCollectedViews() {
        InputTracker tracker = InputTracker.getInstance();
        tracker.trackedFields.clear();
        tracker.textEvents.clear();
        Activity before = Robolectric.buildActivity(Activity.class).setup().get();
        EditText old = new EditText(before);
        old.setId(android.R.id.edit);
        before.setContentView(old);
        tracker.scanActivityFields(before);

        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(recreated);
        EditText email = new EditText(recreated);
        email.setId(android.R.id.edit);
        EditText generated = new EditText(recreated);
        generated.setId(View.generateViewId());
        layout.addView(email);
        layout.addView(generated);
        recreated.setContentView(layout);
        tracker.scanActivityFields(recreated);
        email.setText("abc");
        generated.setText("xy");
        tracker.trackedFields.add(new InputTracker.TrackedField(Activity.class.getName(), "gone", null));
        ReflectionHelpers.callInstanceMethod(email, "setAutofilled",
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));

        List<String> events = withoutTimes(tracker.textEvents);
        // The reused id edit now names the recreated activity's field, whose change is logged
        // first.
        assertEquals("0,3,edit", events.get(0));
        // A generated id has no entry name, so that field is named by a view path ending in
        // /LinearLayout/EditText.
        assertTrue(events.get(1), events.get(1).startsWith("0,2,/") && events.get(1).endsWith("/LinearLayout/EditText"));
        // Only the autofilled email appears, with its length 3; the entry added without a view is
        // left out.
        assertEquals("0,edit,3", tracker.getAutofillSummary());
    }

    /**
     * Drops the first entry (the start time) and zeroes each delta.
     */
    private static List<String> withoutTimes(List<String> events) {
        String[] rest = events.subList(1, events.size()).toArray(new String[0]);
        for (int i = 0; i < rest.length; i++) {
            // Keeps the text from the first comma on, so 1234,5,edit becomes 0,5,edit; an entry
            // without a comma would make substring throw, as an empty list would in subList.
            rest[i] = "0" + rest[i].substring(rest[i].indexOf(','));
        }
        return Arrays.asList(rest);
    }

    @Test
    public void touchHelpersMeasureElapsedTimeAndFindTheListener() {
        TouchDetector detector = new TouchDetector();
        detector.lastTimestamp = 1_000L;
        // elapsedSince returns the given time minus lastTimestamp and stores the given time: 1,500
        // - 1,000 = 500.
        assertEquals(500L, TouchDetector.elapsedSince(detector, 1_500L));
        assertEquals(1_500L, detector.lastTimestamp);
        long before = System.currentTimeMillis();
        // 1,200 is earlier than the stored 1,500, so the current time is used for both the result
        // and lastTimestamp.
        long elapsed = TouchDetector.elapsedSince(detector, 1_200L);
        assertTrue(elapsed >= before - 1_500L);
        assertTrue(detector.lastTimestamp >= before);

        View view = new View(app);
        // Null before any listener is set, then the very instance that was set.
        assertNull(detector.getTouchListener(view));
        View.OnTouchListener listener = (v, event) -> false;
        view.setOnTouchListener(listener);
        assertSame(listener, detector.getTouchListener(view));
    }
}
