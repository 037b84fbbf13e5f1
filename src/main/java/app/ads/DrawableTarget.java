package app.ads;

import android.widget.ImageView;

/**
 * A target with no view: the subclass decides what to do with the resource. Without a view the
 * result has the override size, else the decoded size.
 */
public abstract class DrawableTarget<T> implements LoadTarget<T> {
    @Override
    public ImageView getView() {
        return null;
    }
}
