/*
 * Logger that writes to Android's logcat and returns Log's written-byte count.
 */
package app.ads;

import android.util.Log;

public class LogcatLogger implements Logger {
    public int debug(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public int info(String tag, String msg) {
        return Log.i(tag, msg);
    }
}
