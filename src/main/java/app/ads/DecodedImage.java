package app.ads;

import android.graphics.Bitmap;

/**
 * An image decoded for the drawable path: the still image (a GIF gives its first frame).
 */
public class DecodedImage {
    private final Bitmap bitmap;

    DecodedImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
