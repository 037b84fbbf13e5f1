/*
 * Gingerbread scroller for Ice Cream Sandwich and later. Its computeScrollOffset calls the
 * OverScroller directly, with no reset step.
 */
package app.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IcsScroller extends GingerbreadScroller {

    public IcsScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }
}
