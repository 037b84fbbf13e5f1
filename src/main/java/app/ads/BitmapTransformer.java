package app.ads;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Scales a bitmap for a target size, keeping its aspect ratio: centre-crop fills the size and
 * cuts off what sticks out equally on both sides; fit-centre fits the whole image inside it.
 */
public class BitmapTransformer implements ResourceTransform<Bitmap> {
    private final boolean crop;

    BitmapTransformer(boolean crop) {
        this.crop = crop;
    }

    @Override
    public Bitmap transform(Bitmap source, int width, int height) {
        if (width <= 0 || height <= 0) {
            return source;
        }
        float scaleX = width / (float) source.getWidth();
        float scaleY = height / (float) source.getHeight();
        float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        int outWidth = crop ? width : Math.round(source.getWidth() * scale);
        int outHeight = crop ? height : Math.round(source.getHeight() * scale);
        if (outWidth == source.getWidth() && outHeight == source.getHeight()) {
            return source;
        }
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight,
                source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((outWidth - source.getWidth() * scale) / 2f, (outHeight - source.getHeight() * scale) / 2f);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String getId() {
        return crop ? "centerCrop" : "fitCenter";
    }
}
