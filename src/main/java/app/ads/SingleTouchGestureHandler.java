package app.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * One-finger gestures: a move past the touch slop is a drag, reported step by step through
 * onPan; lifting the finger fast enough ends it with a fling, reported through
 * onScroll(x, y, velocityX, velocityY) in pixels per second.
 */
public class SingleTouchGestureHandler implements GestureHandler {
    protected TransformListener listener;
    protected float lastTouchX;
    protected float lastTouchY;
    private final float touchSlop;
    private final float minimumVelocity;
    private VelocityTracker velocityTracker;
    private boolean dragging;

    public SingleTouchGestureHandler(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /** Position of the finger this handler follows; the first one here. */
    protected float getActiveX(MotionEvent ev) {
        return ev.getX();
    }

    protected float getActiveY(MotionEvent ev) {
        return ev.getY();
    }

    @Override
    public boolean isInProgress() {
        return false;
    }

    @Override
    public boolean isTracking() {
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                lastTouchX = getActiveX(ev);
                lastTouchY = getActiveY(ev);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = getActiveX(ev);
                float y = getActiveY(ev);
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                if (!dragging) {
                    dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }
                if (dragging) {
                    // While a pinch is under way the scale handles the move.
                    if (!isInProgress()) {
                        listener.onPan(dx, dy);
                    }
                    lastTouchX = x;
                    lastTouchY = y;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float vy = velocityTracker.getYVelocity();
                    if (Math.max(Math.abs(vx), Math.abs(vy)) >= minimumVelocity) {
                        listener.onScroll(getActiveX(ev), getActiveY(ev), vx, vy);
                    }
                }
                // fall through: the gesture is over
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                dragging = false;
                break;
        }
        return true;
    }

    @Override
    public void setListener(TransformListener listener) {
        this.listener = listener;
    }
}
