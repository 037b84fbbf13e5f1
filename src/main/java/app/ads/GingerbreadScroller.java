/*
 * Adapts OverScroller to the VersionedScroller contract for Gingerbread-level devices. Each call
 * forwards to the wrapped OverScroller, and computeScrollOffset is the only method that adds a
 * step of its own.
 */
package app.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GingerbreadScroller extends VersionedScroller {
    /**
     * Protected so that IcsScroller can call the same OverScroller directly.
     */
    protected final OverScroller scroller;
    private boolean needsReset = false;

    public GingerbreadScroller(Context context) {
        super();
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        if (needsReset) {
            scroller.computeScrollOffset();
            needsReset = false;
        }
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // All ten arguments pass through unchanged. In OverScroller, overX and overY give how far
        // the fling may travel past the min and max bounds.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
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
