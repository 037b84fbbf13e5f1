package app.ads;

import android.app.Activity;
import android.content.Context;

/**
 * The life of the context loads were started from: once that activity is finishing, results that
 * arrive later are dropped instead of touching its views.
 */
public class LoadLifecycle {
    private final Context context;

    LoadLifecycle(Context context) {
        this.context = context;
    }

    boolean isActive() {
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }
}
