package mdi.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.caltenor.ai.mdisdk.MobileIntelligence;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Collects focus, text-change and clipboard events from tracked EditText fields as serialized
 * strings. The lists are unsynchronized ArrayLists, so they must not be touched from several
 * threads at once.
 */
public class InputTracker {

    /**
     * List of all {@code EditText} requested to be tracked.
     */
    public final List<TrackedField> trackedFields = new ArrayList<>();

    /**
     * List of info of focus event.
     */
    public final List<String> focusEvents = new ArrayList<>();

    /**
     * List of info of text change event.
     */
    public final List<String> textEvents = new ArrayList<>();

    /**
     * List of info of clipboard event.
     */
    public final List<String> pasteEvents = new ArrayList<>();

    public final HashMap<String, Integer> fieldCounts = new HashMap<>();

    /**
     * View id, as a decimal string, of the field that last gained focus. It stays empty until the
     * first focus event, and clipboard copies are attributed to it.
     */
    public String lastFocusedField = "";

    /**
     * Null until registerClipboardListener runs. The text watcher checks for null before it tries
     * to match a paste.
     */
    public ClipboardManager clipboardManager;

    /**
     * Times of the last recorded focus and text events. Each new event is stored as a delta from
     * these.
     */
    public long lastFocusEventTime;
    public long lastTextEventTime;

    /**
     * Latest time when more than two characters were removed from a tracked field at once.
     */
    public long lastCopyTime = 0;

    /**
     * Default to false, and set to true when a user has "mdisig" being written some time.
     */
    public Boolean signatureSeen = false;

    /**
     * Singleton used by the clipboard listener.
     */
    public static final InputTracker instance = new InputTracker();

    /**
     * The field is final and set when the class loads, so this always returns the same object.
     */
    public synchronized static InputTracker getInstance() {
        return instance;
    }

    /**
     * Records a copy or move event each time the primary clip changes. Each call adds a new
     * listener object, so calling this twice records each change twice.
     */
    public static void registerClipboardListener(final Context context) {
        InputTracker tracker = InputTracker.getInstance();
        tracker.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        tracker.clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {
                try {
                    InputTracker tracker = InputTracker.getInstance();

                    // Nothing to read when the clipboard holds no clip.
                    if (!tracker.clipboardManager.hasPrimaryClip()) {
                        return;
                    }

                    // getItemAt() fails on an empty clip, so check the item count first.
                    ClipData clipData = tracker.clipboardManager.getPrimaryClip();
                    if (clipData.getItemCount() == 0) {
                        Logger.logError("invalid clipboard status");
                        return;
                    }

                    // Get text data from clip data.
                    ClipData.Item item = clipData.getItemAt(0);

                    // A clip change shortly after a large deletion counts as a move (cut),
                    // otherwise as a copy.
                    int actionType = 1; // copy
                    long currentTime = System.currentTimeMillis();
                    // Pairs this clip change with a deletion of more than two characters that the
                    // text watcher stored in lastCopyTime. lastCopyTime starts at 0, so before any
                    // such deletion the action stays a copy.
                    if (currentTime - tracker.lastCopyTime < 1000) { // less than 1 seconds
                        actionType = 3; // move
                    }

                    // Clips whose first item has no text are not recorded.
                    CharSequence clipText = item.getText();
                    if (clipText != null) {
                        // The field here is the last focused view id, not a resource name. The
                        // length is the clip text length, so copying "hello" records 5.
                        recordPasteEvent(tracker, actionType, tracker.lastFocusedField, clipText.length());
                    }
                } catch (Exception ex) {
                    MobileIntelligence.reportError(ex);
                }
            }
        });
    }

    /**
     * Start track the given {@code EditText} with the activity and field name for logs.
     *
     * @param activity  Name of the activity that contains field {@code fieldName}.
     * @param fieldName Resource name of the given field as the identifier of tracked fields.
     * @param editText  View to be tracked.
     */
    public void trackField(final String activity,
                           final String fieldName,
                           EditText editText) {

        // Fields are keyed by activity class name plus field name. A repeat of the same view
        // returns before any listener is added, so each view gets one watcher and one wrapped
        // focus listener. A different EditText under the same pair, as in a recreated activity,
        // is tracked as well.
        int fieldIndex = -1;
        for (int i = 0; i < this.trackedFields.size(); i++) {
            TrackedField field = this.trackedFields.get(i);
            if (field.activityName.equals(activity) && field.resourceName.equals(fieldName) && field.viewRef.get() == editText) {
                fieldIndex = i;
                break;
            }
        }
        if (fieldIndex < 0) {
            // Only a weak reference to the view is kept, so tracking does not keep the view alive.
            this.trackedFields.add(new TrackedField(activity, fieldName, editText));
        } else {
            // already tracked, we don't need to track again
            return;
        }

        // get the original onFocusChangeListener
        final View.OnFocusChangeListener originOnFocusChange = editText.getOnFocusChangeListener();

        // add focus event
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Any listener that was already set runs first, then the event is recorded. A listener
            // set on the view later replaces this wrapper and ends focus recording.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // if original focus handler exists, we inherit it, otherwise we attach
                // our own onFocusChange handler.
                if (originOnFocusChange != null) {
                    originOnFocusChange.onFocusChange(v, hasFocus);
                }

                // Focus events use the numeric view id, while text events use fieldName. A view
                // without an id records View.NO_ID, which is -1.
                recordFocusEvent(v.getId() + "", hasFocus);
            }
        });

        // add field change event
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, int before, int count) {
                // diff is removed minus inserted characters, so -diff is the net length change.
                // Replacing 2 characters with 5 gives before=2, count=5 and -diff=3.
                int diff = before - count;
                try {
                    InputTracker.this.recordTextEvent(fieldName, -diff);
                    // Remember whether the text "mdisig" has been entered.
                    if (!InputTracker.this.signatureSeen && s.toString().equals("mdisig")) {
                        InputTracker.this.signatureSeen = true;
                    }

                    if (-diff > 2) // more than two characters inserted at once
                    {
                        // record a paste when the inserted text matches a clipboard item
                        if (InputTracker.this.clipboardManager != null) {
                            if (InputTracker.this.clipboardManager.hasPrimaryClip()) {
                                // The inserted span is s[start, start+count). A paste (code 2) is
                                // recorded once for every clip item whose text equals it exactly.
                                CharSequence cs = s.subSequence(start, count + start);
                                ClipData clipData = InputTracker.this.clipboardManager.getPrimaryClip();

                                // getItemAt() fails on an empty clip, so check the item count first.
                                if (clipData.getItemCount() > 0) {
                                    for (int i = 0; i < clipData.getItemCount(); i++) {
                                        ClipData.Item item = clipData.getItemAt(i);
                                        CharSequence clipText = item.getText();
                                        if (clipText == null) {
                                            continue;
                                        }
                                        String t = clipText.toString();
                                        if (t.equals(cs.toString())) {
                                            recordPasteEvent(InputTracker.this, 2, fieldName, t.length()); // paste
                                        }
                                    }
                                }
                            }
                        }
                    } else if (-diff < -2) {
                        // A large deletion may be a cut; remember when it happened.
                        InputTracker.this.lastCopyTime = System.currentTimeMillis();
                    }
                } catch (Exception ex) {
                    MobileIntelligence.reportError(ex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The first entry is the absolute start time in ms. Every later entry is "delta,f|b,fieldId",
     * with delta in ms since the previous event. Focusing view 12 and leaving it 1500 ms later
     * adds "<start ms>", "0,f,12" and "1500,b,12".
     */
    public void recordFocusEvent(String fieldId, boolean focus) {
        // record serialized event
        if (this.focusEvents.isEmpty()) {
            this.focusEvents.add(System.currentTimeMillis() + "");
            this.lastFocusEventTime = System.currentTimeMillis();
        }

        long delta = System.currentTimeMillis() - this.lastFocusEventTime;
        this.focusEvents.add(String.format(Locale.US, "%d,%s,%s", delta, focus ? "f" : "b", fieldId));
        this.lastFocusEventTime = System.currentTimeMillis();

        // Only gaining focus updates lastFocusedField. A blur leaves it on the field just left, so
        // a later copy is still attributed to that field.
        if (focus)
            this.lastFocusedField = fieldId;
    }

    /**
     * Same layout as focusEvents: an absolute start time, then "delta,lengthChange,fieldName"
     * entries. Typing one character 300 ms after the previous event adds "300,1,email".
     */
    public void recordTextEvent(String fieldName, int lengthChange) {
        // record serialized event
        if (this.textEvents.isEmpty()) {
            this.textEvents.add(System.currentTimeMillis() + "");
            this.lastTextEventTime = System.currentTimeMillis();
        }

        long delta = System.currentTimeMillis() - this.lastTextEventTime;
        this.textEvents.add(String.format(Locale.US, "%d,%d,%s", delta, lengthChange, fieldName));
        this.lastTextEventTime = System.currentTimeMillis();
    }

    /**
     * Produce a summary of autofilled fields, joined by "|", each in the format of:
     * 0,<resource name>,<filled length>
     *
     * @return summary of autofill fields, or an empty string when it cannot be determined
     */
    public String getAutofillSummary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // autofill state is only checked from API 28 on, return empty string
            return "";
        }

        final List<String> logs = new ArrayList<>();
        for (final TrackedField field : this.trackedFields) {
            try {
                // The method is looked up by reflection. If it is missing, the whole summary is
                // empty rather than partial. Fields whose view was collected are skipped.
                Method isAutofilledMethod = View.class.getMethod("isAutofilled");
                EditText view = field.viewRef.get();
                if (view != null && (boolean) isAutofilledMethod.invoke(view)) {
                    logs.add(String.format(Locale.US, "0,%s,%d", field.resourceName, view.getText().length()));
                }
            } catch (NoSuchMethodException e) {
                return "";
            } catch (Exception e) {
                MobileIntelligence.reportError(e);
                return "";
            }
        }
        // Two autofilled fields, "email" with 12 characters and "zip" with 5, give
        // "0,email,12|0,zip,5".
        return MapUtils.join("|", logs);
    }

    /**
     * Given an activity, scans for all EditText fields and adds them to the internal list of tracked fields.
     * Certain editor fields do not have resource names (custom-built fields, for example).
     * These are tracked under a name built from their position in the view hierarchy.
     */
    public void scanActivityFields(final Activity activity) {
        // Fields are keyed by the activity's fully qualified class name.
        final String activityName = activity.getClass().getName();

        View rootView = activity.getWindow().getDecorView().getRootView();
        if (!(rootView instanceof ViewGroup)) {
            MobileIntelligence.reportError(new Error(String.format("root view is not viewgroup: %s",
                    rootView.getClass().getName())));
            return;
        }

        // Start a breadth-first search at root view and traverse through entire UI hierarchy to find all EditText fields
        Queue<ViewGroup> queue = new LinkedList<>();
        queue.add((ViewGroup) rootView);
        while (!queue.isEmpty()) {
            ViewGroup parent = queue.poll();
            // EditText children are not searched further; only other ViewGroups are queued.
            // trackField skips fields it already has, so rescanning the same activity adds no
            // listeners.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof EditText) {
                    String fieldName;
                    try {
                        fieldName = child.getId() == View.NO_ID ? resolveFieldName(child) : child.getResources().getResourceEntryName(child.getId());
                    } catch (Resources.NotFoundException e) {
                        // An id generated at runtime has no resource name.
                        fieldName = resolveFieldName(child);
                    }
                    this.trackField(activityName, fieldName, (EditText) child);
                } else if (child instanceof ViewGroup) {
                    queue.add((ViewGroup) child);
                }
            }
        }
    }


    /**
     * If an editor field is missing a resource name, build a path from its ancestors,
     * separated by "/", using each ancestor's resource entry name or, when it has no id or one
     * generated at runtime, its simple class name, and ending with the field's simple class name.
     *
     * @param field The UI component, in this case a {@code EditText} field
     * @return The path built from the field and its ancestors.
     */
    private String resolveFieldName(final View field) {
        // The name is built by prepending, so the root comes first. For an attached view the top
        // parent is not a View, which leaves a leading "/", as in
        // "/DecorView/content/LinearLayout/EditText".
        StringBuilder components = new StringBuilder();
        components.insert(0, field.getClass().getSimpleName());
        View current = field;
        while (current.getParent() != null) {
            components.insert(0, "/");
            ViewParent candidate = current.getParent();
            if (!(candidate instanceof View)) {
                break;
            }

            current = (View) candidate;
            if (current.getId() == View.NO_ID) {
                components.insert(0, current.getClass().getSimpleName());
            } else {
                try {
                    components.insert(0, current.getResources().getResourceEntryName(current.getId()));
                } catch (Resources.NotFoundException e) {
                    components.insert(0, current.getClass().getSimpleName());
                }
            }
        }
        return components.toString();
    }

    /**
     * viewRef.get() returns null once the EditText is garbage collected, while both names remain.
     */
    public static final class TrackedField {
        public final WeakReference<EditText> viewRef;
        public final String activityName;
        public final String resourceName;

        public TrackedField(String activity, String field, final EditText view) {
            activityName = activity;
            resourceName = field;
            viewRef = new WeakReference<>(view);
        }
    }

    /**
     * Entries are "code|timestampMs|fieldName|length" with an absolute time, unlike the
     * delta-based lists. A 16-character paste into "card" gives "p|<now ms>|card|16".
     */
    public static void recordPasteEvent(InputTracker tracker, int clipboardAction, String fieldName, int fieldLength) {
        tracker.pasteEvents.add(String.format(Locale.US, "%s|%d|%s|%d", ClipActionCodes.actionCode(clipboardAction), System.currentTimeMillis(), fieldName, fieldLength));
    }
}
