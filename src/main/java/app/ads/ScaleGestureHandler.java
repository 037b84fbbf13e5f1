/*
 * Adds pinch-zoom on top of MultiTouchGestureHandler. Each touch event goes first to a
 * ScaleGestureDetector, which passes each scale step and its focus point to the listener, and then
 * to the parent handler. isInProgress reflects only the scale detector.
 */
package app.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ScaleGestureHandler extends MultiTouchGestureHandler {
    protected final ScaleGestureDetector scaleDetector;

    public ScaleGestureHandler(Context context) {
        super(context);

        ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                boolean ret = false;
                // NaN or infinite factors are dropped and reported as unhandled, so the listener
                // only ever sees finite scales.
                if (!Float.isNaN(scale) && !Float.isInfinite(scale)) {
                    listener.onScale(scale, detector.getFocusX(), detector.getFocusY());
                    ret = true;
                }
                return ret;
            }

            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true lets the detector begin every scale gesture.
                return true;
            }

            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        };
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    @Override
    public boolean isInProgress() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The detector's return value is ignored. The caller gets the parent handler's result.
        scaleDetector.onTouchEvent(motionEvent);
        return super.onTouchEvent(motionEvent);
    }
}
