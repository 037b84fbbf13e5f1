/*
 * Common scroller contract, with a factory that picks the implementation by SDK level.
 */
package app.ads;

import android.content.Context;
import android.os.Build;

public abstract class VersionedScroller {
    public static VersionedScroller create(Context context) {
        // Below Gingerbread this uses the plain Scroller, with no overscroll. From Gingerbread up
        // to ICS it uses the OverScroller wrapper. From ICS on it uses that wrapper without the
        // reset step.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? new LegacyScroller(context)
                : Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new GingerbreadScroller(context) : new IcsScroller(context);
    }

    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract int getCurrX();

    public abstract int getCurrY();

    public abstract boolean isFinished();
}
