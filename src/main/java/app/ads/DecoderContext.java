package app.ads;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DecodeFormat;

/**
 * What the loader's decoders share: the bitmap config a DecodeFormat asks for.
 */
public class DecoderContext {
    /**
     * PREFER_RGB_565 halves the memory of opaque images (BitmapFactory still keeps the alpha of
     * images that have it); the other formats decode to ARGB_8888.
     */
    Bitmap.Config getConfig(DecodeFormat format) {
        return format == DecodeFormat.PREFER_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    }
}
