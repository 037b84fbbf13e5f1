/*
 * Shows, updates and removes two floating views added directly to the window manager: a top view
 * with a text label and a bottom view with an image. All state is static, so at most one of each
 * exists per process. A show call does nothing while its view exists, and a hide call clears the
 * field so the next show builds a fresh view. The layout params are built once, on the first show,
 * and reused after that, so their screen-derived position keeps the display size of that first
 * call. The WindowManager is cached from the first context passed in.
 */
package app.ads;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

public class OverlayManager {
    private static TopFloatView topView;
    private static FloatWindowView bottomView;
    private static WindowManager.LayoutParams topParams;
    private static WindowManager.LayoutParams bottomParams;
    private static WindowManager windowManager;

    public static void showTop(final Context context, final String title) {
        final WindowManager wm = getWindowManager(context);
        // Width and height are read from the default display on every call, but they only matter
        // when the params are first built.
        final int height = wm.getDefaultDisplay().getHeight();
        final int width = wm.getDefaultDisplay().getWidth();
        if (topView == null) {
            topView = new TopFloatView(context, title);

            if (topParams == null) {
                topParams = new WindowManager.LayoutParams();
                topParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                topParams.format = PixelFormat.RGBA_8888;
                // Not focusable and not touch-modal, so the overlay takes no key input and touches
                // outside it still reach the windows beneath. Those outside touches are also
                // reported to the overlay.
                topParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                topParams.gravity = Gravity.TOP | Gravity.START;
                topParams.width = TopFloatView.viewWidth;
                topParams.height = TopFloatView.viewHeight;
                // Centred horizontally and placed a ninth of the way down. For example, a
                // 1080-wide screen and a 400-wide view give x = 540 - 200 = 340.
                topParams.x = width / 2 - TopFloatView.viewWidth / 2;
                topParams.y = height / 9;
            }
            topView.setParams(topParams);

            wm.addView(topView, topParams);
        }
    }

    public static void hideTop(final Context context) {
        if (topView != null) {

            final WindowManager wm = getWindowManager(context);

            wm.removeView(topView);

            // Clearing the field after removal lets the next showTop build and add a new view.
            topView = null;
        }
    }

    public static void showBottom(final Context context, final String imagePath) {
        final WindowManager wm = getWindowManager(context);
        final int height = wm.getDefaultDisplay().getHeight();
        if (bottomView == null) {
            bottomView = new FloatWindowView(context, imagePath);

            if (bottomParams == null) {
                bottomParams = new WindowManager.LayoutParams();
                bottomParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                bottomParams.format = PixelFormat.RGBA_8888;
                bottomParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                bottomParams.gravity = Gravity.TOP | Gravity.START;
                bottomParams.width = FloatWindowView.windowWidth;
                bottomParams.height = FloatWindowView.windowHeight;
                bottomParams.x = 0;
                // Pinned to the left edge a quarter of the way down. For example, a 2000-high
                // display gives y = 500.
                bottomParams.y = height / 4;
            }
            bottomView.setParams(bottomParams);

            wm.addView(bottomView, bottomParams);
        }
    }

    public static void hideBottom(final Context context) {
        if (bottomView != null) {

            final WindowManager wm = getWindowManager(context);

            wm.removeView(bottomView);

            bottomView = null;
        }
    }

    public static void updateTop(Context context, String label) {
        if (topView != null) {
            topView.updateText(label);
        }
    }

    public static boolean isTopShown() {
        // False when there is no view, or when the view reports that it is not shown.
        return topView != null ? topView.isShown() : false;
    }

    public static void updateBottom(Context context, String imagePath) {
        if (bottomView != null) {
            bottomView.loadImage(imagePath);
        }
    }

    public static boolean isBottomShown() {
        return bottomView != null ? bottomView.isShown() : false;
    }

    public static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            // The first context's WindowManager is kept and reused from then on.
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }
}
