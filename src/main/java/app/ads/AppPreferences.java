package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The typical simple shared preferences helper class.
 */

public class AppPreferences {
    private static AppPreferences instance = null;

    private static SharedPreferences prefs = null;

    public static AppPreferences getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * prefs is static and opened only once, from the application context. The file name package +
     * "_preferences" is the one PreferenceManager.getDefaultSharedPreferences uses, so
     * AnalyticsTracker's install flag lives in the same store.
     */
    private AppPreferences(@NonNull Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext()
                    .getSharedPreferences(
                            context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * A missing key returns "" rather than null.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    /**
     * apply writes to disk asynchronously, but reads through prefs see the new value at once.
     */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBooleanOrFalse(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        return prefs.getBoolean(key, defaultVal);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
