/*
 * Wraps one private SharedPreferences file, so every caller reads and writes the same string keys,
 * such as the WeChat sign-in keys.
 */
package qfq.sdk.common.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's key-value store: one SharedPreferences file. */
public final class SpUtils {
    private static final String FILE = "qfq_sdk";

    private SpUtils() {
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory map at once and writes to disk later, so a getString right
        // after this already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /** Returns the saved value, or an empty string when none is saved. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
