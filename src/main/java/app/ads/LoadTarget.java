package app.ads;

import android.widget.ImageView;

/**
 * Receives the result of a load on the main thread.
 */
public interface LoadTarget<R> {
    /**
     * The view that shows the result, or null. Its size, when known, is the size the result is
     * transformed to; placeholder and error images go to it.
     */
    ImageView getView();

    void onResourceReady(R resource, ResourceTransition<? super R> transition);
}
