/*
 * Exercises the ImageLoader request chain under Robolectric with native graphics, so pixel colours
 * can be asserted exactly. Each test makes a real PNG, a shadowed video frame, junk bytes or a
 * local HTTP server, starts a load into a view or a custom target, then uses await to spin the
 * main looper until the target or the Heard listener has an outcome. Heard records the resource,
 * the error, the memory-cache flag and whether delivery ran on the main thread. Sizes and colours
 * are then checked against the red, green and blue bands that png writes, so each crop or scale
 * traces to exact numbers.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivanix.video.vault.two.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Real PNG decoding needs the native graphics; the default mode decodes any bytes to a stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    /**
     * The test's application context; every test file is written into its files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records what a load's listener hears. */
    private static class Heard<R> implements ImageLoadListener<Object, R> {
        R resource;
        Exception error;
        boolean fromMemoryCache;
        /**
         * Set from Looper.myLooper() inside the callback, so it reflects the thread that actually
         * delivered the result.
         */
        boolean onMainThread;

        @Override
        public boolean onException(Exception e, Object model, LoadTarget<R> target, boolean isFirstResource) {
            error = e;
            // With false returned, the result still reaches the target:
            // fileLoadShowsTheImageAndTellsTheListener checks that the view shows the same bitmap
            // the listener saw.
            return false;
        }

        @Override
        public boolean onResourceReady(R resource, Object model, LoadTarget<R> target, boolean isFromMemoryCache, boolean isFirstResource) {
            this.resource = resource;
            fromMemoryCache = isFromMemoryCache;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            return false;
        }

        /**
         * True on either outcome, so await also ends on failed loads; both fields null means the
         * load is still pending.
         */
        boolean done() {
            return resource != null || error != null;
        }
    }

    /** A 200 x 100 PNG: red, green, blue bands 50, 100 and 50 pixels wide. */
    private File png(String name) throws IOException {
        // Columns 0 to 49 are red, 50 to 149 green and 150 to 199 blue; every row is the same.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, x < 50 ? Color.RED : x < 150 ? Color.GREEN : Color.BLUE);
            }
        }
        File file = new File(app.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so each decoded pixel equals the colour that was set.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private File junk(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // These bytes are neither an image nor a video, so they serve as a failing file and as the
        // .mp4 whose frame comes from the shadow retriever.
        Files.write(file.toPath(), "not an image".getBytes());
        return file;
    }

    /** Runs the main looper until done: the decode runs on the loader's worker threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, and idle() on each round runs the results
        // the loader posts back to the main looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("load did not end", done.getAsBoolean());
    }

    /** An ImageView of the test image's size: its fit-centre load needs no layout first. */
    private ImageView sized() {
        ImageView view = new ImageView(app);
        // 200 by 100 equals the PNG's size, so a fit-centre into this view scales by 1 and nothing
        // waits for layout.
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        return view;
    }

    private static Bitmap shown(ImageView view) {
        // Throws ClassCastException if the view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void imageFileReachesBitmapTargetCroppedToTheViewSize() throws Exception {
        ImageView view = new ImageView(app);
        // Centre crop into 40 by 40: scale 100 to 40 is 0.4, so the image becomes 80 by 40 and 20
        // pixels go from each side, leaving source columns 50 to 149, the green band; hence
        // columns 2 and 37 are both green.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        final Bitmap[] ready = new Bitmap[1];
        ImageLoader.with(app).load(Uri.fromFile(png("a.png"))).centerCrop().fitCenter().animate(R.anim.fade_in)
                .into(new BitmapTarget(view) {
                    @Override
                    protected void onBitmapReady(Bitmap bitmap) {
                        ready[0] = bitmap;
                    }
                });
        await(() -> ready[0] != null);

        assertEquals(40, ready[0].getWidth());
        assertEquals(40, ready[0].getHeight());
        // only the green middle band is left: the sides were cut off
        assertEquals(Color.GREEN, ready[0].getPixel(2, 20));
        assertEquals(Color.GREEN, ready[0].getPixel(37, 20));
        // BitmapTarget was given the view, so the fade_in animation chosen with animate() is
        // recorded on that view.
        assertFalse(shadowOf(view).getAnimations().isEmpty());
    }

    @Test
    public void videoFrameIsCroppedOnceTheViewIsLaidOut() throws Exception {
        File video = junk("clip.mp4");
        Bitmap frame = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // every file descriptor is this video; the shadow's getFrameAtTime() reads time 1
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        // An 80 by 60 all-blue frame; the junk file fails to decode as an image, so the load falls
        // through to this video frame.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), 1, frame);
        ImageView view = new ImageView(app);

        ImageLoader.with(app).load(Uri.fromFile(video)).toBitmap().centerCrop().into(view);
        // The view has no size yet, so after 100 ms and an idle() it still shows nothing: the
        // cropped load waits for layout.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        // Laying out at 64 by 64 gives the load its target size; the frame is uniformly blue, so
        // only the size and the centre colour are checked.
        view.layout(0, 0, 64, 64);
        await(() -> view.getDrawable() != null);

        assertEquals(64, shown(view).getWidth());
        assertEquals(64, shown(view).getHeight());
        assertEquals(Color.BLUE, shown(view).getPixel(32, 32));
    }

    @Test
    public void fileLoadShowsTheImageAndTellsTheListener() throws Exception {
        ImageView view = sized();
        Heard<Bitmap> heard = new Heard<>();
        // skipMemoryCache(true) keeps a cached copy from counting, so fromMemoryCache must be
        // false.
        ImageLoader.with(app).load(Uri.fromFile(png("b.png"))).toBitmap().skipMemoryCache(true).listener(heard).into(view);
        await(heard::done);

        assertEquals(200, heard.resource.getWidth());
        // The same Bitmap instance reaches the listener and the view.
        assertEquals(heard.resource, shown(view));
        assertFalse(heard.fromMemoryCache);
        assertTrue(heard.onMainThread);
    }

    @Test
    public void urlDownloadsToADrawableOnTheMainThread() throws Exception {
        HttpServer server = server(Files.readAllBytes(png("c.png").toPath()));
        try {
            Heard<ImageDrawable> heard = new Heard<>();
            final ImageDrawable[] ready = new ImageDrawable[1];
            // The port is read back from the server because it was bound to port 0.
            ImageLoader.with(app).load("http://127.0.0.1:" + server.getAddress().getPort() + "/ad.png")
                    .diskCacheStrategy(DiskCacheStrategy.RESULT).skipMemoryCache(true).listener(heard)
                    .into(new DrawableTarget<ImageDrawable>() {
                        @Override
                        public void onResourceReady(ImageDrawable drawable, ResourceTransition<? super ImageDrawable> transition) {
                            ready[0] = drawable;
                        }
                    });
            await(() -> ready[0] != null);

            assertEquals(200, ready[0].getBitmap().getWidth());
            // A DrawableTarget has no view size, so the full 200-pixel width arrives uncropped and
            // x 10 lies in the red band.
            assertEquals(Color.RED, ready[0].getBitmap().getPixel(10, 50));
            assertTrue(heard.onMainThread);
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop(0);
        }
    }

    /** Serves body at /ad.png, 404 for every other path. */
    private static HttpServer server(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/ad.png");
            // A length of -1 sends a 404 with no body; a 200 carries exactly the body's length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void failedLoadsCallOnExceptionWithTheCause() throws Exception {
        Heard<Bitmap> missing = new Heard<>();
        // gone.png is never created, so this load fails with FileNotFoundException.
        ImageLoader.with(app).load(Uri.fromFile(new File(app.getFilesDir(), "gone.png"))).toBitmap()
                .listener(missing).into(sized());
        Heard<Bitmap> badData = new Heard<>();
        ImageLoader.with(app).load(Uri.fromFile(junk("bad.png"))).toBitmap().listener(badData).into(sized());
        // The body is empty and /none.png is not served, so this request only ever gets a 404.
        HttpServer server = server(new byte[0]);
        Heard<ImageDrawable> notFound = new Heard<>();
        try {
            ImageLoader.with(app).load("http://127.0.0.1:" + server.getAddress().getPort() + "/none.png")
                    .listener(notFound).into(sized());
            // The three failing loads run at once; one wait covers all of them.
            await(() -> missing.done() && badData.done() && notFound.done());
        } finally {
            server.stop(0);
        }

        assertTrue(missing.error instanceof FileNotFoundException);
        assertTrue(badData.error.getMessage(), badData.error.getMessage().startsWith("Neither an image nor a video frame"));
        assertTrue(notFound.error.getMessage(), notFound.error.getMessage().startsWith("HTTP 404"));
    }

    @Test
    public void memoryCacheServesARepeatAtOnceUnlessSkipped() throws Exception {
        Uri uri = Uri.fromFile(png("d.png"));
        Heard<Bitmap> first = new Heard<>();
        // This first load, without skipping, puts the decoded bitmap into the memory cache.
        ImageLoader.with(app).load(uri).toBitmap().listener(first).into(sized());
        await(first::done);

        Heard<Bitmap> repeat = new Heard<>();
        ImageLoader.with(app).load(uri).toBitmap().listener(repeat).into(sized());
        // Checked without await: a memory-cache hit is delivered before into() returns, and it is
        // the same Bitmap object.
        assertTrue(repeat.fromMemoryCache);
        assertEquals(first.resource, repeat.resource);

        Heard<Bitmap> skipped = new Heard<>();
        ImageLoader.with(app).load(uri).toBitmap().skipMemoryCache(true).listener(skipped).into(sized());
        // With the cache skipped the bitmap is decoded again on a worker thread, so nothing has
        // arrived yet when into() returns.
        assertFalse(skipped.done());
        await(skipped::done);
        assertFalse(skipped.fromMemoryCache);
    }

    @Test
    public void fitCenterKeepsTheWholeImageInsideTheOverrideSize() throws Exception {
        final Bitmap[] ready = new Bitmap[1];
        // Fit-centre into 50 by 50 scales by min(50/200, 50/100) = 0.25, giving 50 by 25; x 2 maps
        // to source x 8 (red) and x 47 to source x 188 (blue).
        ImageLoader.with(app).load(Uri.fromFile(png("e.png"))).toBitmap().fitCenter().override(50, 50)
                .into(new DrawableTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, ResourceTransition<? super Bitmap> transition) {
                        ready[0] = bitmap;
                    }
                });
        await(() -> ready[0] != null);

        assertEquals(50, ready[0].getWidth());
        assertEquals(25, ready[0].getHeight());
        assertEquals(Color.RED, ready[0].getPixel(2, 12));
        assertEquals(Color.BLUE, ready[0].getPixel(47, 12));
    }
}
