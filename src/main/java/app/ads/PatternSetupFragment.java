/*
 * A wizard step in which the user sets an unlock pattern by drawing it twice. onCreateView finds
 * the pattern view, prompt and buttons, styles the view and registers this fragment as its
 * password listener. onPasswordEntered keeps the first valid entry in firstPattern and compares
 * the next entry with it. On a match, the pattern moves to confirmedPattern, which getPassword
 * returns, and a WizardHost activity is told the step is done. Errors play a shake that blocks
 * input until it ends, and the switch button swaps this step for a PIN setup step in the same
 * container.
 */
package app.ads;

import android.graphics.Color;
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

import com.brivanix.photo.vault.photovault.view.ThemeLockPatternView;
import com.brivanix.video.vault.two.R;

import java.util.List;

public class PatternSetupFragment extends Fragment implements PasswordStep, PasswordListener {
    private TextView promptView;
    private ThemeLockPatternView patternView;
    private Button resetButton;
    /**
     * Holds the first drawing while the confirmation is pending. It is null when the next entry
     * starts a new pair.
     */
    private String firstPattern;
    /**
     * Stays null until a matching pair has been drawn.
     */
    private String confirmedPattern;
    private Button switchButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pattern, container, false);
        patternView = (ThemeLockPatternView) root.findViewById(R.id.password_view);
        stylePatternView(patternView);
        promptView = (TextView) root.findViewById(R.id.password_prompt);
        resetButton = (Button) root.findViewById(R.id.reset_password);
        switchButton = (Button) root.findViewById(R.id.switch_password);
        setupPatternListener();
        // promptView must already be assigned here, because showFirstPrompt writes to it.
        showFirstPrompt();
        setupResetButton();
        setupSwitchButton();
        return root;
    }

    /**
     * Builds a fresh Bundle, so any earlier arguments are replaced. It must run before
     * getTitleRes, and before the fragment is added.
     */
    public void setTitleRes(@StringRes int titleRes) {
        Bundle args = new Bundle();
        args.putInt("wizard:title", titleRes);
        setArguments(args);
    }

    @Override
    public int getTitleRes() {
        return getArguments().getInt("wizard:title");
    }

    private void setupPatternListener() {
        patternView.setOnValidatePasswordListener(this);
        patternView.setOnPatternListener(new ThemeLockPatternView.OnPatternListener(){
            @Override
            public void onPatternStart() {
                // Only onPatternStart updates the prompt; the other three callbacks do nothing.
                promptView.setText(R.string.release_finger);
            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternCellAdded(List<ThemeLockPatternView.Cell> pattern) {

            }

            @Override
            public void onPatternDetected(List<ThemeLockPatternView.Cell> pattern) {

            }
        });
    }

    /**
     * The pattern has to be drawn twice; the second entry must match the first.
     */
    @Override
    public void onPasswordEntered(String pattern) {
        // Entries shorter than four characters are rejected without touching firstPattern. A
        // too-short confirmation therefore leaves the first drawing in place.
        if (pattern.length() < 4) {
            showErrorShake();
            promptView.setText(R.string.error_at_least_4);
            AnalyticsTracker.getInstance(getContext()).logEvent("手势引导", "长度错误");
            return;
        }

        // A null firstPattern means this is the first drawing of a pair, so it is stored and the
        // view cleared for the confirmation.
        if (firstPattern == null) {
            firstPattern = pattern;
            patternView.clearPattern();
            promptView.setText(R.string.confirm_pattern);
            AnalyticsTracker.getInstance(getContext()).logEvent("手势引导", "新密码");

        } else {
            // confirmedPattern is set before the host is told, so the host can read getPassword in
            // onStepCompleted. Resetting firstPattern makes any later entry start a new pair.
            if (firstPattern.equals(pattern)) {
                patternView.clearPattern();
                firstPattern = null;
                confirmedPattern = pattern;
                FragmentActivity activity = getActivity();
                if (activity instanceof WizardHost) {
                    ((WizardHost) activity).onStepCompleted(this);
                }
                AnalyticsTracker.getInstance(getContext()).logEvent("手势引导", "确认密码");

            } else {
                // On a mismatch, firstPattern is kept, so the user only has to redraw the
                // confirmation. The reset button is the way to start over.
                showErrorShake();
                promptView.setText(R.string.try_again);
                AnalyticsTracker.getInstance(getContext()).logEvent("手势引导", "验证错误");
            }
        }
    }

    private void showFirstPrompt() {
        promptView.setText(R.string.first_pattern);
    }

    public void showErrorShake() {
        // The pattern view is disabled for the length of the shake and cleared when it ends, so no
        // entry can arrive mid-animation.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                patternView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                patternView.setEnabled(true);
                patternView.clearPattern();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        patternView.startAnimation(animation);
        // Set right after the animation starts, so the drawn path shows in the wrong state while
        // it shakes.
        patternView.setDisplayMode(ThemeLockPatternView.DisplayMode.Wrong);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getPassword() {
        return confirmedPattern;
    }

    private void setupResetButton() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the first-entry state: the prompt, an empty view, and a null
                // firstPattern. Any confirmedPattern already set is left as it is.
                showFirstPrompt();
                patternView.clearPattern();
                firstPattern = null;
            }
        });
    }

    private void setupSwitchButton() {
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinSetupFragment fragment = new PinSetupFragment();
                fragment.setTitleRes(R.string.wizard_step_1);
                // commitAllowingStateLoss lets the swap go ahead even after the activity has saved
                // its state, rather than throwing.
                getFragmentManager().beginTransaction().
                        replace(R.id.container, fragment).commitAllowingStateLoss();
            }
        });
    }

    private void stylePatternView(ThemeLockPatternView patternView) {
        Drawable normalDrawable = getActivity().getResources().getDrawable(R.drawable.pattern_normal);
        Drawable selectDrawable = getActivity().getResources().getDrawable(R.drawable.pattern_select);
        patternView.setNormalDrawable(normalDrawable);
        patternView.setSelectedDrawable(selectDrawable);
        // A fully opaque color for the drawn path.
        patternView.setPathColor(Color.argb(255, 122, 119, 233));
        patternView.setPathSize(12);

    }
}
