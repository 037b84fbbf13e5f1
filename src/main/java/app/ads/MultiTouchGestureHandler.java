package app.ads;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Like SingleTouchGestureHandler, but follows the active pointer: when that finger lifts while
 * another stays down, the drag goes on with the other finger without a jump.
 */
public class MultiTouchGestureHandler extends SingleTouchGestureHandler {
    private static final int INVALID_POINTER_ID = -1;
    private int activePointerId = INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    public MultiTouchGestureHandler(Context context) {
        super(context);
    }

    @Override
    protected float getActiveX(MotionEvent ev) {
        return ev.getX(activePointerIndex);
    }

    @Override
    protected float getActiveY(MotionEvent ev) {
        return ev.getY(activePointerIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int index = ev.getActionIndex();
                if (ev.getPointerId(index) == activePointerId) {
                    // The active finger lifted: go on with another one from where it is.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newIndex);
                    lastTouchX = ev.getX(newIndex);
                    lastTouchY = ev.getY(newIndex);
                }
                break;
        }
        activePointerIndex = Math.max(0, ev.findPointerIndex(activePointerId));
        return super.onTouchEvent(ev);
    }
}
