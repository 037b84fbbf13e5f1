/*
 * A draggable floating view shows an image file as a circle and moves itself by rewriting its
 * WindowManager layout params. The constructor reads the screen size and the window size and
 * starts an asynchronous image load, and loadImage later swaps the picture with a fade. setParams
 * must be called before any touch, because onTouchEvent, dragWindow and updateLayout all write to
 * the static layoutParams. On release the window snaps to the nearer side edge and is held inside
 * a vertical band, and a touch that never moved past the threshold launches PhotoVaultActivity
 * instead.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.video.vault.two.R;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Small floating window that shows a round image and can be dragged on screen.
 */
public class FloatWindowView extends RelativeLayout {

    /**
     * window width
     */
    public static int windowWidth;

    /**
     * window height
     */
    public static int windowHeight;

    /**
     * window view
     */
    public static RelativeLayout smallWindowLayout;
    /**
     * window's params to control
     */
    public static WindowManager.LayoutParams layoutParams;
    /**
     * Shared by all instances; zero means not yet read or the lookup failed, so a failed lookup is
     * retried on every call.
     */
    private static int cachedStatusBarHeight;
    /**
     * ImageView, to show the image
     */
    private ImageView imageView;
    /**
     * coordinate x, y
     */
    private float rawX, rawY;

    /**
     * is there any touch on screen ?
     */
    private boolean isTouching;

    private Handler handler = new Handler();
    /**
     * android api window manager
     */
    private WindowManager windowManager;
    /**
     * Pixel size of the default display, read once in the constructor.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * touch inner offset of X,Y
     */
    private float touchOffsetX;
    private float touchOffsetY;

    /**
     * raw position where the touch went down
     */
    private float downRawX;
    /**
     * Down position with the status bar height subtracted, so it matches the rawY values computed
     * in ACTION_MOVE.
     */
    private float downRawY;

    /**
     * Set once a move passes the 8 px threshold; ACTION_UP uses it to tell a tap from a drag, and
     * only the next ACTION_DOWN clears it.
     */
    private boolean isDragging;

    /**
     * constructor
     *
     * @param context  context
     * @param imagePath path of the image file
     */
    public FloatWindowView(final Context context, final String imagePath) {
        super(context);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
        imageView = (ImageView) findViewById(R.id.imgv_pic);

        // These fields are static, so the most recently constructed view sets the size used for
        // edge snapping.
        smallWindowLayout = (RelativeLayout) findViewById(R.id.small_window);
        windowWidth = smallWindowLayout.getLayoutParams().width;
        windowHeight = smallWindowLayout.getLayoutParams().height;


        // The bitmap arrives asynchronously; onBitmapReady wraps it in a circular drawable before
        // showing it.
        ImageLoader.with(getContext())
                .load(Uri.fromFile(new File(imagePath)))
                .centerCrop()
                .fitCenter()
                .into(new BitmapTarget(imageView) {

                    @Override
                    protected void onBitmapReady(Bitmap bitmap) {
                        RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(FloatWindowView.this.getResources(), bitmap);
                        bitmapDrawable.setCircular(true);
                        FloatWindowView.this.imageView.setImageDrawable(bitmapDrawable);
                    }
                });

    }

    /**
     * Same pipeline as the constructor plus a fade-in, so the image of an existing window can be
     * replaced.
     */
    public void loadImage(final String imagePath){
        ImageLoader.with(getContext())
                .load(Uri.fromFile(new File(imagePath)))
                .centerCrop()
                .fitCenter()
                .animate(R.anim.fade_in)
                .into(new BitmapTarget(imageView) {

                    @Override
                    protected void onBitmapReady(Bitmap bitmap) {
                        RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(FloatWindowView.this.getResources(), bitmap);
                        bitmapDrawable.setCircular(true);
                        FloatWindowView.this.imageView.setImageDrawable(bitmapDrawable);
                    }
                });
    }

    /**
     * Moves the window while dragging, snaps it to a side edge on release
     * and opens the main activity on a plain tap.
     *
     * @return the result of the parent's handling
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                isTouching = true;
                // touch on start
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                downRawX = event.getRawX();
                // Only this Y has the status bar subtracted; rawY here stays unadjusted until the
                // first ACTION_MOVE recomputes it.
                downRawY = event.getRawY() - getStatusBarHeight();
                rawX = event.getRawX();
                rawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                isTouching = false;
                // Snaps to whichever side is nearer, e.g. screenWidth 1080 and windowWidth 150: x
                // 500 becomes 0, x 600 becomes 930.
                if (layoutParams.x < screenWidth / 2) {
                    layoutParams.x = 0;
                    updateLayout();
                } else {

                    layoutParams.x = screenWidth - windowWidth;
                    updateLayout();
                }

                // Keeps y between one and two status bar heights from the edges, e.g. status bar
                // 72 and height 1920 give 72 to 1776.
                if (layoutParams.y < getStatusBarHeight()) {
                    layoutParams.y = getStatusBarHeight();
                    updateLayout();
                }

                if (layoutParams.y > (screenHeight - getStatusBarHeight() * 2)) {
                    layoutParams.y = screenHeight - getStatusBarHeight() * 2;
                    updateLayout();
                }

                // The snap above runs even for a tap, before the activity is started.
                if(!isDragging){
                    openMainActivity();
                }

                // when leaving, check is it closer to the left or the right
                // edge
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY() - getStatusBarHeight();
                // when move, dragging the view
                if (Math.abs(downRawX-rawX)>8||Math.abs(downRawY-rawY)>8){
                    dragWindow();
                    isDragging = true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Stored statically, so every instance shares the last params set here.
     */
    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    public void openMainActivity() {
        // Hides the bottom overlay before launching; FLAG_ACTIVITY_NEW_TASK is needed when the
        // context is not an activity.
        OverlayManager.hideBottom(getContext());
        Intent intent = new Intent(getContext(), PhotoVaultActivity.class);
        // Tells the launched activity where it was opened from.
        intent.putExtra("from","from_new_photo");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("\u60ac\u6d6e","\u70b9\u51fb","\u8fdb\u5165\u4e3b\u7a0b\u5e8f");
    }

    /**
     * get the status bar height
     *
     * @return the height（pixel）
     */
    private int getStatusBarHeight() {
        if (cachedStatusBarHeight == 0) {
            try {
                // Reads the platform's internal status_bar_height resource id by reflection; any
                // exception leaves the height at 0, so callers clamp and offset with 0.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                cachedStatusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedStatusBarHeight;
    }

    /**
     * drag on screen
     */
    private void dragWindow() {
        // Subtracting the touch offset inside the view keeps the grabbed point under the finger;
        // rawY is already status-bar-adjusted.
        layoutParams.x = (int) (rawX - touchOffsetX);
        layoutParams.y = (int) (rawY - touchOffsetY);
        updateLayout();
    }

    /**
     * update the window layout
     */
    public void updateLayout() {
        try {
            // From KitKat on, the update is skipped when the view is not attached, since
            // updateViewLayout throws for a view the window manager does not hold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (windowManager != null && this.isAttachedToWindow())
                    windowManager.updateViewLayout(FloatWindowView.this,
                            layoutParams);
            } else {
                if (windowManager != null)
                    windowManager.updateViewLayout(FloatWindowView.this,
                            layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
