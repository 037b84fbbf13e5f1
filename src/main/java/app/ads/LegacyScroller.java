/*
 * Wraps the plain android.widget.Scroller for devices below Gingerbread and forwards each
 * VersionedScroller call to it.
 */
package app.ads;

import android.content.Context;
import android.widget.Scroller;

public class LegacyScroller extends VersionedScroller {
    private final Scroller scroller;

    public LegacyScroller(Context context) {
        super();
        scroller = new Scroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    /**
     * overX and overY are taken only to match the shared signature and are then dropped, so the
     * fling ends at the min and max bounds.
     */
    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // The plain Scroller has no overscroll range
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }
}
