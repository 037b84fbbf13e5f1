package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A small key-value cache kept in its own SharedPreferences file: strings, serialized objects
 * and strings that expire after a given number of seconds. A missing key gives null.
 */
public class CacheStore {

    private final SharedPreferences prefs;

    private CacheStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cache_store", Context.MODE_PRIVATE);
    }

    /**
     * The Android framework keeps one SharedPreferences object per file, so every instance sees
     * the same values.
     */
    public static CacheStore getInstance(Context context) {
        return new CacheStore(context);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Stores the object serialized, as Base64 text.
     */
    public void putObject(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives null when the key is missing or its value cannot be read back.
     */
    public Object getObject(String key) {
        String text = getString(key);
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the value with its deadline ("deadline millis,value"); get gives null after it.
     */
    public void put(String key, String value, int seconds) {
        putString(key, (System.currentTimeMillis() + seconds * 1000L) + "," + value);
    }

    public String get(String key) {
        String text = getString(key);
        if (text == null) {
            return null;
        }
        int comma = text.indexOf(',');
        if (System.currentTimeMillis() >= Long.parseLong(text.substring(0, comma))) {
            remove(key);
            return null;
        }
        return text.substring(comma + 1);
    }
}
