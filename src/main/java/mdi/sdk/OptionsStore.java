/*
 * Saves Options as Gson JSON in the private mdisdk_preferences file, and reads it back under the
 * same key.
 */
package mdi.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltenor.ai.mdisdk.Options;
import com.google.gson.Gson;

public class OptionsStore {
    static final String PREFERENCES_NAME = "mdisdk_preferences";
    private static final String OPTION_KEY = "kdjdriMMMjdurIII";

    public static Options loadOptions(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String cachedOptions = prefs.getString(OPTION_KEY, null);

        if (cachedOptions != null) {
            // Returns null when nothing was saved yet, so callers must handle a missing value.
            return new Gson().fromJson(cachedOptions, Options.class);
        }
        return null;
    }

    /**
     * Stores the options as JSON under OPTION_KEY, where loadOptions reads them.
     */
    public static void saveOptions(Context context, Options options) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(OPTION_KEY, new Gson().toJson(options))
                .apply();
    }
}
