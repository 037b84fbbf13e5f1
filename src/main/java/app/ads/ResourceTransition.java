package app.ads;

import android.view.View;

/**
 * How a delivered resource appears: the target applies it to its view after showing the resource.
 */
public interface ResourceTransition<R> {
    void apply(View view);
}
