/*
 * Runs a two-entry PIN setup step in a wizard: the user enters a PIN, then enters it again, and
 * only a second entry that matches is kept as the step's password. The keypad passes each finished
 * entry to onPasswordEntered, and firstPin holds the phase: null means waiting for the first
 * entry, non-null means waiting for the confirmation. A match stores confirmedPin, resets firstPin
 * and tells a WizardHost activity the step is done. A mismatch shakes the keypad but keeps
 * firstPin, so only the confirmation has to be retried. The reset button goes back to the first
 * entry, and the switch button replaces this step with a pattern setup step.
 */
package app.ads;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.view.PasswordKeypadView;
import com.brivanix.photo.vault.photovault.view.ThemePasswordKeypadView;
import com.brivanix.video.vault.two.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own key and validation listener, and as a PasswordStep it gives the wizard
 * its password and title.
 */
public class PinSetupFragment extends Fragment implements PasswordKeypadView.OnKeyInputListener, PasswordStep, PasswordListener {

    private ThemePasswordKeypadView keypad;
    private TextView promptView;
    private Button resetButton;
    private Button switchButton;

    /**
     * The first entry while waiting for confirmation; null when a new entry is expected.
     */
    private String firstPin;
    /**
     * Set only when a confirmation matches.
     */
    private String confirmedPin;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain password_view, password_prompt, reset_password and
        // switch_password, since all four are looked up with no null check.
        View v = inflater.inflate(R.layout.fragment_number, container, false);

        keypad = (ThemePasswordKeypadView) v.findViewById(R.id.password_view);
        setupKeypad(keypad);

        promptView = (TextView) v.findViewById(R.id.password_prompt);
        resetButton = (Button) v.findViewById(R.id.reset_password);
        switchButton = (Button) v.findViewById(R.id.switch_password);

        // Listeners are bound after setupKeypad has skinned the keypad, and the prompt is set
        // before the buttons can be used.
        bindKeypad();
        showFirstPrompt();
        bindResetButton();
        bindSwitchButton();

        return v;
    }

    @Override
    public String getPassword() {
        // Null until a confirmation matches; a new first entry or the reset button leaves it
        // unchanged, so it keeps the last confirmed PIN.
        return confirmedPin;
    }

    /**
     * Writes a fresh arguments Bundle, replacing any earlier arguments; call it before the
     * fragment is added, as the switch handler does for its new step.
     */
    public void setTitleRes(@StringRes int titleRes) {
        Bundle args = new Bundle();
        args.putInt("wizard:title", titleRes);
        setArguments(args);
    }

    @Override
    public int getTitleRes() {
        // Reads the key that setTitleRes writes; if setTitleRes was never called, getArguments
        // returns null and this throws.
        return getArguments().getInt("wizard:title");
    }

    private void bindKeypad() {
        // Finished entries come back to onPasswordEntered here, not to the activity.
        keypad.setOnValidatePasswordListener(this);
        keypad.setOnKeyInputListener(this);
    }

    @Override
    public void onPasswordEntered(String password) {
        // A null firstPin means this entry is a new PIN to confirm.
        if(firstPin == null) {
            firstPin = password;
            // The clear is held back 200 ms so the full entry stays visible for a moment before
            // the indicators empty; it needs getView to be non-null.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    keypad.clearPassword();
                }
            }, 200);
            promptView.setText(R.string.confirm_pin);
            AnalyticsTracker.getInstance(getContext()).logEvent("数字引导", "新密码");
        } else if(firstPin.equals(password)) {
            showFirstPrompt();
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    keypad.clearPassword();
                }
            }, 200);
            // Resetting firstPin returns to the first-entry phase, so any further PIN starts a new
            // round.
            firstPin = null;
            confirmedPin = password;

            FragmentActivity activity = getActivity();
            // Only a WizardHost activity is told the step is done; otherwise the PIN is just kept
            // for getPassword.
            if(activity instanceof WizardHost) {
                ((WizardHost)activity).onStepCompleted(this);
            }
            AnalyticsTracker.getInstance(getContext()).logEvent("数字引导", "确认密码");
        } else {
            // firstPin stays set, so the next entry is checked again as a confirmation; the error
            // text remains until a key press makes onKeyInput show the confirm prompt again.
            promptView.setText(R.string.error_wrong_pin);
            shakeKeypad();
            AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("数字引导","验证数字密码","失败");
        }
    }

    private void showFirstPrompt() {
        promptView.setText(R.string.first_pin);
    }

    /**
     * Keys are disabled while the shake plays and re-enabled with an empty entry when it ends.
     */
    public void shakeKeypad() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                keypad.setKeypadEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                keypad.setKeypadEnabled(true);
                keypad.clearPassword();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        keypad.startAnimation(shake);
    }

    private void bindResetButton() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the first entry: the prompt, the digits shown and the stored first
                // PIN are all reset.
                showFirstPrompt();
                keypad.clearPassword();
                // confirmedPin is left as it is.
                firstPin = null;
            }
        });
    }

    private void bindSwitchButton() {
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new step gets its title before it is added, because getTitleRes reads it
                // from the arguments.
                PatternSetupFragment fragment = new PatternSetupFragment();
                fragment.setTitleRes(R.string.wizard_step_1);
                // Replaces whatever is in R.id.container, which must be in the activity's layout;
                // commitAllowingStateLoss lets this run even after the state has been saved, and
                // the change may then be lost on restore.
                getFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view each time the step comes back into view.
        AnalyticsTracker.getInstance(getContext()).trackScreen("数字引导");
    }

    @Override
    public void onKeyInput() {
        // Each key press shows the prompt for the current phase again, which overwrites an error
        // message left by a mismatch.
        if(firstPin == null) {
            promptView.setText(R.string.first_pin);
        } else {
            promptView.setText(R.string.confirm_pin);
        }
    }

    /**
     * The same drawable setup as the unlock keypad: one delete pair, four indicators sharing one
     * pair, and ten keys in the order 1 to 9, then 0, with the normal and selected arrays aligned
     * by index.
     */
    private void setupKeypad(ThemePasswordKeypadView keypadView) {
        keypadView.setDeleteImage(DrawablePairFactory.create(getResources().getDrawable(R.drawable.del_normal), getResources().getDrawable(R.drawable.del_press)));
        List<DrawablePairFactory.DrawablePair> passwordImages = new ArrayList<DrawablePairFactory.DrawablePair>();
        Drawable passwordNormal = getResources().getDrawable(R.drawable.password_bg);
        Drawable passwordSelect = getResources().getDrawable(R.drawable.password_selected);
        for(int ii=0; ii<4; ++ii) {
            passwordImages.add(DrawablePairFactory.create(passwordNormal, passwordSelect));
        }
        keypadView.setPasswordImages(passwordImages);

        List<DrawablePairFactory.DrawablePair> numberImages = new ArrayList<DrawablePairFactory.DrawablePair>();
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
        for(int ii=0; ii<resIds.length; ++ii) {
            numberImages.add(DrawablePairFactory.create(getResources().getDrawable(resIds[ii]), getResources().getDrawable(sResIds[ii])));
        }
        keypadView.setNumberImages(numberImages);
    }
}
