/*
 * Contract for touch handlers that are fed MotionEvents and given a TransformListener.
 */
package app.ads;

import android.view.MotionEvent;

public interface GestureHandler {
    boolean isInProgress();

    boolean isTracking();

    boolean onTouchEvent(MotionEvent motionEvent);

    void setListener(TransformListener listener);
}
