package app.ads;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The drawable a drawable-path load delivers; one per delivery, so views never share its state.
 */
public class ImageDrawable extends BitmapDrawable {
    ImageDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
