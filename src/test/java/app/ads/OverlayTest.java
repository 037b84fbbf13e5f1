/*
 * Drives the static OverlayManager and PromoNotifier through the test's application context: a top
 * text overlay, a draggable bottom bubble and a promo notification. Their views and window
 * parameters live in static fields such as topView, bottomView and FloatWindowView.layoutParams,
 * which the tests read by reflection or directly. tearDown hides both overlays and cancels the
 * notification after every test, so no state carries into the next one. The bubble test sends raw
 * touch sequences and checks where the window coordinates end up, measured against the screen size
 * and the status bar height.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Overlay state is static, so it would otherwise outlive this test.
        OverlayManager.hideBottom(app);
        OverlayManager.hideTop(app);
        PromoNotifier.cancelNotification(app);
    }

    @Test
    public void topOverlayShowsAndUpdatesItsText() {
        OverlayManager.showTop(app, "1 new video");
        assertTrue(OverlayManager.isTopShown());
        // topView is read by reflection to reach the overlay's text view.
        TopFloatView top = ReflectionHelpers.getStaticField(OverlayManager.class, "topView");
        TextView text = (TextView) top.findViewById(R.id.tv_top_text);
        assertEquals("1 new video", text.getText().toString());
        assertEquals(TopFloatView.viewWidth, top.getLayoutParams().width);
        // The width is 240 density-independent pixels converted to pixels and truncated to int.
        assertEquals((int) (240 * app.getResources().getDisplayMetrics().density), TopFloatView.viewWidth);

        OverlayManager.updateTop(app, "2 new videos");
        assertEquals("2 new videos", text.getText().toString());
        OverlayManager.hideTop(app);
        assertFalse(OverlayManager.isTopShown());
    }

    private void drag(FloatWindowView bubble, float fromX, float fromY, float toX, float toY) {
        // One drag is down, move and up at times 0, 10 and 20 ms, with the up at the move's point.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void releasedBubbleSnapsToNearerSideAndStaysClearOfStatusBar() {
        OverlayManager.showBottom(app, "/none.mp4");
        FloatWindowView bubble = ReflectionHelpers.getStaticField(OverlayManager.class, "bottomView");
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Resources res = Resources.getSystem();
        int bar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        // A bar taller than 10 pixels keeps the expected positions below apart from 0 and from the
        // touch offsets.
        assertTrue(bar > 10);

        drag(bubble, 10, 10, width - 10, height - 5);
        assertEquals(width - FloatWindowView.windowWidth, FloatWindowView.layoutParams.x);
        // Released near the bottom right, the bubble ends flush with the right edge and its y is
        // held at twice the bar height above the bottom.
        assertEquals(height - 2 * bar, FloatWindowView.layoutParams.y);
        drag(bubble, 40, 200, width / 2 + 20, 20);
        assertEquals(0, FloatWindowView.layoutParams.x);
        // Dragged up to y 20, the bubble's y is held at the bar height and x ends at the left
        // edge, 0.
        assertEquals(bar, FloatWindowView.layoutParams.y);
        // A drag is no tap: the bubble stays and nothing opens.
        assertTrue(OverlayManager.isBottomShown());
        // No activity starts after a drag, so a drag is not treated as a tap.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Straight down: the touched point stays under the finger.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 30, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 330, 0));
        // Touched at y 30 and moved to 330, the window y becomes 330 - bar - 30, so the touched
        // point stays under the finger.
        assertEquals(330 - bar - 30, FloatWindowView.layoutParams.y);
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 20, 330, 0));
        assertTrue(OverlayManager.isBottomShown());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void soundOnlyWhenNoNotificationShowsAndSettingIsOn() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PromoNotifier.showNotification(app);
        // The first notification, shown while none is present, gets DEFAULT_ALL; showing again
        // with it still present gets defaults 0.
        assertEquals(Notification.DEFAULT_ALL, shadowOf(nm).getNotification(700).defaults);
        PromoNotifier.showNotification(app);
        assertEquals(0, shadowOf(nm).getNotification(700).defaults);

        PromoNotifier.cancelNotification(app);
        // With notification_sound off, even a fresh notification after cancelling gets no
        // defaults; turning it back on restores DEFAULT_ALL.
        AppPreferences.getInstance(app).putBoolean("notification_sound", false);
        PromoNotifier.showNotification(app);
        assertEquals(0, shadowOf(nm).getNotification(700).defaults);

        PromoNotifier.cancelNotification(app);
        AppPreferences.getInstance(app).putBoolean("notification_sound", true);
        PromoNotifier.showNotification(app);
        assertEquals(Notification.DEFAULT_ALL, shadowOf(nm).getNotification(700).defaults);
    }
}
