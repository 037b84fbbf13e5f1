/*
 * Picks a gesture handler by the running SDK level, gives it the caller's listener and returns it.
 */
package app.ads;

import android.content.Context;

public final class GestureHandlerFactory {
    public static GestureHandler create(Context context, TransformListener listener) {
        GestureHandler handler;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR)
            handler = new SingleTouchGestureHandler(context);
        else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
            handler = new MultiTouchGestureHandler(context);
        else
            handler = new ScaleGestureHandler(context);
        // Every branch's handler gets the listener here, so callers receive a handler that is
        // ready to use.
        handler.setListener(listener);
        return handler;
    }
}
