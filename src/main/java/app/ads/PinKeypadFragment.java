/*
 * Builds a PIN keypad view in code, gives it its key, delete and indicator drawables, and reports
 * key input to the host's InputStartListener. onCreateView creates the view, runs setupKeypad,
 * registers this fragment as the key listener and lets the activity validate finished PINs when it
 * implements PasswordListener. showError shakes the keypad with input disabled and then empties it
 * through reset. onKeyInput calls mCallback with no null check, so setCallback must run before the
 * first key press.
 */
package app.ads;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.photo.vault.photovault.view.PasswordKeypadView;
import com.brivanix.photo.vault.photovault.view.ThemePasswordKeypadView;
import com.brivanix.video.vault.two.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing OnKeyInputListener lets the fragment register itself for key presses instead of
 * using an anonymous listener.
 */
public class PinKeypadFragment extends Fragment implements PasswordKeypadView.OnKeyInputListener {

    private ThemePasswordKeypadView mKeypadView;

    /**
     * Set through setCallback and read on every key press.
     */
    private InputStartListener mCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view each time; its drawables are set before any listener is attached.
        mKeypadView = new ThemePasswordKeypadView(getActivity());
        setupKeypad(mKeypadView);
        mKeypadView.setOnKeyInputListener(this);
        FragmentActivity activity = getActivity();
        // PIN validation goes to the activity only when it implements PasswordListener; otherwise
        // no validation listener is set.
        if(activity instanceof PasswordListener) {
            mKeypadView.setOnValidatePasswordListener((PasswordListener) activity);
        }
        return mKeypadView;
    }

    /**
     * Replaces any earlier listener; it should be set before the view gets input, since onKeyInput
     * uses it directly.
     */
    public void setCallback(InputStartListener callback) {
        mCallback = callback;
    }

    /**
     * Plays the shake animation and clears the entered digits when it ends.
     */
    public void showError() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Keys are disabled while the shake plays, so no digit can be added to the wrong
                // PIN.
                mKeypadView.setKeypadEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mKeypadView.setKeypadEnabled(true);
                // Clears only after the animation ends, so the wrong entry stays visible while it
                // shakes.
                reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mKeypadView.startAnimation(shake);
    }

    /**
     * Empties the entered digits; it needs the view from onCreateView.
     */
    public void reset() {
        mKeypadView.clearPassword();
    }

    @Override
    public void onKeyInput() {
        // Called for each key press, so the host is told on every key, not only the first.
        mCallback.onInputStarted();
    }

    /**
     * Installs a delete key pair, four indicator pairs and ten number key pairs, each pair holding
     * a normal and a selected or pressed drawable.
     */
    private void setupKeypad(ThemePasswordKeypadView keypadView) {
        keypadView.setDeleteImage(DrawablePairFactory.create(getResources().getDrawable(R.drawable.del_normal), getResources().getDrawable(R.drawable.del_press)));
        List<DrawablePairFactory.DrawablePair> passwordImages = new ArrayList<DrawablePairFactory.DrawablePair>();
        Drawable passwordNormal = getResources().getDrawable(R.drawable.password_bg);
        Drawable passwordSelect = getResources().getDrawable(R.drawable.password_selected);
        // All four indicator slots reuse the same two Drawable objects.
        for(int ii=0; ii<4; ++ii) {
            passwordImages.add(DrawablePairFactory.create(passwordNormal, passwordSelect));
        }
        keypadView.setPasswordImages(passwordImages);

        List<DrawablePairFactory.DrawablePair> numberImages = new ArrayList<DrawablePairFactory.DrawablePair>();
        // Normal key faces in keypad order 1 to 9, then 0; the order must match sResIds.
        int[] resIds = new int[] {
                R.drawable.num_1_bg, R.drawable.num_2_bg, R.drawable.num_3_bg,
                R.drawable.num_4_bg, R.drawable.num_5_bg, R.drawable.num_6_bg,
                R.drawable.num_7_bg, R.drawable.num_8_bg, R.drawable.num_9_bg,
                R.drawable.num_0_bg
        };
        int[] sResIds = new int[] {
                R.drawable.num_select_1, R.drawable.num_select_2, R.drawable.num_select_3,
                R.drawable.num_select_4, R.drawable.num_select_5, R.drawable.num_select_6,
                R.drawable.num_select_7, R.drawable.num_select_8, R.drawable.num_select_9,
                R.drawable.num_select_0
        };
        // Bounded by resIds.length only, so sResIds needs at least as many entries; each pass
        // pairs the entries at the same index, ten in all.
        for(int ii=0; ii<resIds.length; ++ii) {
            numberImages.add(DrawablePairFactory.create(getResources().getDrawable(resIds[ii]), getResources().getDrawable(sResIds[ii])));
        }
        keypadView.setNumberImages(numberImages);
    }
}
