/*
 * Wraps one private SharedPreferences file, named after the package plus "_preferences" (the name
 * PreferenceManager's default preferences use), with typed getters and putters. It also hashes
 * unlock secrets with PBKDF2, using a per-install salt stored in the same file. Writes use apply,
 * so they return before the data reaches disk.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The typical simple shared preferences helper class.
 */

public class AppPreferences {
    private static AppPreferences instance = null;

    /**
     * Static and set only once, from the application context, so it never holds on to an activity.
     */
    private static SharedPreferences prefs = null;

    public static AppPreferences getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    private AppPreferences(@NonNull Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext()
                    .getSharedPreferences(
                            context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }

    public String getString(String key) {
        // A missing key reads as an empty string, and hashSecret relies on that to detect a
        // missing salt.
        return prefs.getString(key, "");
    }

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

    /**
     * The unlock pattern and PIN are stored only as this salted PBKDF2 hash. The salt is made
     * once per install and kept beside them.
     */
    public String hashSecret(String secret) {
        String salt = getString("secret_salt");
        // On the first call there is no salt yet, so 16 random bytes are made and stored
        // Base64-encoded as a 24-character string. Every later call reuses that salt, and
        // replacing it would make every stored hash stop matching.
        if (salt.isEmpty()) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
            putString("secret_salt", salt);
        }
        try {
            // 10000 iterations and a 256-bit key length yield 32 bytes, which encode to a
            // 44-character string; changing either value changes every hash, so stored ones would
            // no longer compare equal.
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wrapped as an unchecked exception so callers need no checked-exception handling.
            throw new IllegalStateException(e);
        }
    }
}
