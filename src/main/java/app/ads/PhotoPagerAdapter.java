/*
 * Builds one ZoomView page per file in the list and loads that file into it through ImageLoader,
 * fitted to the page. A ZoomView keeps its own Matrix: fit() resets it to the fitted, centred
 * position and records that scale as the minimum zoom. Pinch, drag and fling from the gesture
 * handler arrive as onScale, onPan and onScroll. A fling then moves the matrix in 16 ms steps
 * through run(). Every change ends in keepOnScreen, which pulls the image back into view.
 */
package app.ads;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivanix.photo.vault.photovault.entity.FileInfo;

import java.io.File;
import java.util.List;

/**
 * One zoomable page per file.
 */
public class PhotoPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<FileInfo> files;

    public PhotoPagerAdapter(Context context, List<FileInfo> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object instantiateItem returns.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZoomView page = new ZoomView(context);
        // The list entry's path is turned into a file Uri and loaded into the page, which acts as
        // the load's target.
        ImageLoader.with(context).load(Uri.fromFile(new File(files.get(position).getPath())))
                .toBitmap().fitCenter().into(page);
        // The page fills the pager; its first layout calls onSizeChanged, which fits the image.
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ZoomView that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    /**
     * Shows the image fitted and centred; pinch zooms (up to MAX_ZOOM times the fitted size),
     * drag pans and fling scrolls, through the handler of GestureHandlerFactory, this
     * TransformListener and a VersionedScroller. The image is kept on screen.
     */
    static class ZoomView extends ImageView implements TransformListener, Runnable {
        /**
         * Maximum zoom is relative to the fitted scale, not to the image's own pixels.
         */
        private static final float MAX_ZOOM = 4f;
        private final GestureHandler gestureHandler;
        private final VersionedScroller scroller;
        private final Matrix matrix = new Matrix();
        /**
         * The scale at the fitted position, which is also the lowest zoom onScale allows.
         */
        private float fitScale = 1f;
        /**
         * Scroller position at the previous fling step; each step pans by the difference.
         */
        private int lastFlingX;
        private int lastFlingY;

        ZoomView(Context context) {
            super(context);
            // MATRIX scale type is needed for setImageMatrix to take effect.
            setScaleType(ScaleType.MATRIX);
            gestureHandler = GestureHandlerFactory.create(context, this);
            scroller = VersionedScroller.create(context);
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            fit();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fit();
        }

        private void fit() {
            Drawable drawable = getDrawable();
            // Before layout the width is 0, so fitting waits for onSizeChanged; without a drawable
            // there is nothing to fit.
            if (drawable != null && getWidth() > 0) {
                // Example: a 2000x1000 image in a 1000x1000 view gets scale 0.5 and a vertical
                // offset of 250, which centres it.
                matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                        new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
                fitScale = scale();
                setImageMatrix(matrix);
            }
        }

        float scale() {
            // Only the X scale is read: every scale here is uniform, so X and Y are equal.
            float[] values = new float[9];
            matrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A new touch stops a running fling so the finger takes over.
                scroller.forceFinished(true);
            }
            // A pinch, or any move on a zoomed image, stays with this page instead of swiping
            // the pager.
            getParent().requestDisallowInterceptTouchEvent(ev.getPointerCount() > 1 || scale() > fitScale * 1.01f);
            return gestureHandler.onTouchEvent(ev);
        }

        @Override
        public void onScale(float factor, float focusX, float focusY) {
            // Clamps the new scale between fit and MAX_ZOOM times fit. Example: fitScale 0.5,
            // scale 1.8 and factor 1.5 give 2.7, which is clamped to 2.0.
            float target = Math.max(fitScale, Math.min(scale() * factor, fitScale * MAX_ZOOM));
            // postScale multiplies the current scale, so it needs the ratio; in the example that
            // is 2.0 / 1.8, about 1.11.
            float step = target / scale();
            matrix.postScale(step, step, focusX, focusY);
            keepOnScreen();
        }

        @Override
        public void onPan(float dx, float dy) {
            matrix.postTranslate(dx, dy);
            keepOnScreen();
        }

        @Override
        public void onScroll(float x, float y, float velocityX, float velocityY) {
            // The fling starts from the origin, so the previous position is reset to match.
            lastFlingX = 0;
            lastFlingY = 0;
            // Unbounded limits: the scroller never stops at an edge itself, because keepOnScreen
            // in onPan does the clamping.
            scroller.fling(0, 0, (int) velocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            // About one step per 60 Hz frame.
            postDelayed(this, 16);
        }

        /** One fling step: pans by what the scroller moved since the last step. */
        @Override
        public void run() {
            // Stops posting itself once the scroller has finished or been stopped.
            if (scroller.computeScrollOffset()) {
                onPan(scroller.getCurrX() - lastFlingX, scroller.getCurrY() - lastFlingY);
                lastFlingX = scroller.getCurrX();
                lastFlingY = scroller.getCurrY();
                postDelayed(this, 16);
            }
        }

        /** Centres the image along a side where it is smaller than the view, else closes gaps at its edges. */
        private void keepOnScreen() {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                matrix.mapRect(rect);
                // The image's current on-screen bounds give the shift for each axis.
                matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
            }
            setImageMatrix(matrix);
        }

        private static float offset(float start, float end, int size) {
            if (end - start <= size) {
                // Centres the image: start 100, end 500 and size 1000 give (1000 - 500 - 100) / 2
                // = 200, which moves the image to 300..700.
                return (size - end - start) / 2;
            }
            // Larger than the view: a gap at the start is closed by moving back, and a gap at the
            // end by moving forward. Example: start 50, end 1200, size 1000 gives -50.
            return start > 0 ? -start : end < size ? size - end : 0;
        }
    }
}
