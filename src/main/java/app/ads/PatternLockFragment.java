/*
 * Builds a 280 dp square pattern lock view in code, styles it, and connects it to the host
 * activity and to an optional start callback. onCreateView creates the view, applies the cell
 * drawables and path style, and lets the activity validate finished patterns when it implements
 * PasswordListener. Of the pattern events, only the start of a pattern is passed on, to mCallback.
 * showError and reset act on the view made in onCreateView, so they must not be called before it
 * has run.
 */
package app.ads;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.photo.vault.photovault.view.ThemeLockPatternView;
import com.brivanix.video.vault.two.R;

import java.util.List;

/**
 * Hosts a pattern lock view that is built in code rather than inflated. It reports the start of
 * each pattern to an optional InputStartListener.
 */
public class PatternLockFragment extends Fragment {

    /**
     * Created anew on each onCreateView; no layout is inflated, so the inflater and container
     * arguments go unused.
     */
    private ThemeLockPatternView mLockPatternView;

    private InputStartListener mCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is the view's context, so getActivity must be non-null when the view is
        // created.
        mLockPatternView = new ThemeLockPatternView(getActivity());
        applyStyle(mLockPatternView);
        FragmentActivity activity = getActivity();
        // A finished pattern is checked only if the activity implements PasswordListener;
        // otherwise no validation listener is set on the view.
        if(activity instanceof PasswordListener) {
            mLockPatternView.setOnValidatePasswordListener((PasswordListener) activity);
        }
        // Added cells, clears and detections are ignored here; only onPatternStart does anything.
        mLockPatternView.setOnPatternListener(new ThemeLockPatternView.OnPatternListener() {
            @Override
            public void onPatternCellAdded(List<ThemeLockPatternView.Cell> pattern) {

            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternDetected(List<ThemeLockPatternView.Cell> pattern) {

            }

            @Override
            public void onPatternStart() {
                // setCallback is optional, so the null check lets a pattern start before any
                // listener is registered.
                if(mCallback != null) {
                    mCallback.onInputStarted();
                }
            }
        });
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts 280 dp to pixels for the current density; at density 2.0 this is 560 px, and
        // the cast drops any fraction.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, metrics);
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, metrics);
        // Both sides use the same value, so the container gets a fixed square regardless of its
        // own size.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        mLockPatternView.setLayoutParams(lp);
        return mLockPatternView;
    }

    /**
     * Replaces any earlier listener; passing null stops start notifications.
     */
    public void setCallback(InputStartListener callback) {
        mCallback = callback;
    }

    /**
     * Input is off while the shake plays, so the user cannot draw over the wrong pattern.
     */
    public void showError() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLockPatternView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Input comes back and the wrong pattern is cleared only when the shake ends,
                // ready for a new attempt.
                mLockPatternView.setEnabled(true);
                mLockPatternView.clearPattern();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLockPatternView.startAnimation(shake);
        // Applied right after the animation starts, so the pattern shows as wrong while it shakes.
        mLockPatternView.setDisplayMode(ThemeLockPatternView.DisplayMode.Wrong);
    }

    public void reset() {
        mLockPatternView.clearPattern();
    }

    /**
     * Both cell drawables come from the activity's resources, so an attached activity is required.
     */
    private void applyStyle(ThemeLockPatternView lockPatternView) {
        Drawable unselected = getActivity().getResources().getDrawable(R.drawable.pattern_normal);
        Drawable selected = getActivity().getResources().getDrawable(R.drawable.pattern_select);
        lockPatternView.setNormalDrawable(unselected);
        lockPatternView.setSelectedDrawable(selected);
        // Fully opaque path color, alpha 255; the path width of 12 is in whatever unit the view
        // uses.
        int finalColor = Color.argb(255, 122, 119, 233);
        lockPatternView.setPathColor(finalColor);
        lockPatternView.setPathSize(12);
    }
}
