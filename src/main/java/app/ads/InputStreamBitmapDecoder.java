/*
 * Decodes an InputStream into a Bitmap with BitmapFactory, using the config the DecoderContext
 * gives for the loader's DecodeFormat.
 */
package app.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.DecodeFormat;

import java.io.InputStream;

/**
 * Decodes an image stream with BitmapFactory; answers null when the data is no image.
 */
public class InputStreamBitmapDecoder implements DataDecoder<InputStream, Bitmap> {
    private final DecoderContext context;
    private final DecodeFormat format;

    InputStreamBitmapDecoder(DecoderContext context, DecodeFormat format) {
        this.context = context;
        this.format = format;
    }

    @Override
    public Bitmap decode(InputStream source) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This is only a preference: BitmapFactory may still pick another config.
        options.inPreferredConfig = context.getConfig(format);
        // Answers null, not an exception, for data that is no image; the stream is not closed
        // here.
        return BitmapFactory.decodeStream(source, null, options);
    }
}
