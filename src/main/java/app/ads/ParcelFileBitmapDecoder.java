package app.ads;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.DecodeFormat;

import java.io.IOException;

/**
 * Decodes a video file's representative frame through MediaMetadataRetriever; answers null when
 * the file has none. The frame is converted to the DecodeFormat's config.
 */
public class ParcelFileBitmapDecoder implements DataDecoder<ParcelFileDescriptor, Bitmap> {
    private final DecoderContext context;
    private final DecodeFormat format;

    ParcelFileBitmapDecoder(DecoderContext context, DecodeFormat format) {
        this.context = context;
        this.format = format;
    }

    @Override
    public Bitmap decode(ParcelFileDescriptor source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.getFileDescriptor());
            Bitmap frame = retriever.getFrameAtTime();
            Bitmap.Config config = context.getConfig(format);
            return frame == null || frame.getConfig() == config ? frame : frame.copy(config, false);
        } finally {
            retriever.release();
        }
    }
}
