package app.ads;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A target for an ImageView that hands the loaded image's bitmap to onBitmapReady, which shows it
 * in its own way, then plays the load's transition on the view.
 */
public abstract class BitmapTarget implements LoadTarget<ImageDrawable> {
    private final ImageView view;

    public BitmapTarget(ImageView view) {
        this.view = view;
    }

    protected abstract void onBitmapReady(Bitmap bitmap);

    @Override
    public ImageView getView() {
        return view;
    }

    @Override
    public void onResourceReady(ImageDrawable resource, ResourceTransition<? super ImageDrawable> transition) {
        onBitmapReady(resource.getBitmap());
        if (transition != null) {
            transition.apply(view);
        }
    }
}
