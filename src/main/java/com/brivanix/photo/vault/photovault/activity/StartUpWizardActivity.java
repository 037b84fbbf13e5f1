/*
 * Runs first-time setup. It shows a pattern-setup fragment and, once a step reports completion
 * through the WizardHost callback, hashes and stores the secret along with the initial preference
 * values, then opens the vault activity. The wizard title follows the fragment shown, and
 * passwordStep, kept from the callback, is what the back-stack listener and savePassword both
 * read. If saving fails the wizard stays open and shows an error toast.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.photo.vault.photovault.PhotoVaultApplication;
import com.brivanix.photo.vault.photovault.R;

import app.ads.AppPreferences;
import app.ads.PasswordStep;
import app.ads.PatternSetupFragment;
import app.ads.TitleProvider;
import app.ads.WizardHost;

public class StartUpWizardActivity extends AppCompatActivity implements WizardHost {

    /**
     * Last completed step; it is null until onStepCompleted receives a PasswordStep.
     */
    private PasswordStep passwordStep;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up_wizard);
        // The toolbar view is used as a TextView that shows the current step's title.
        titleView = (TextView) findViewById(R.id.toolbar);
        PatternSetupFragment passwordSetupFragment = new PatternSetupFragment();
        passwordSetupFragment.setTitleRes(R.string.wizard_step_1);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, passwordSetupFragment)
                .commit();
        // When the back stack empties, the title is reset to the completed step's title. Before
        // any step completes, passwordStep is null and the title is left alone.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int count = fragmentManager.getBackStackEntryCount();
                if(titleView != null && count == 0 && passwordStep != null) {
                    titleView.setText(passwordStep.getTitleRes());
                }
            }
        });
        titleView.setText(passwordSetupFragment.getTitleRes());
    }

    @Override
    public void onStepCompleted(TitleProvider currentStep) {
        // Completion from any TitleProvider that is not a PasswordStep is ignored.
        if(currentStep instanceof PasswordStep) {
            passwordStep = (PasswordStep) currentStep;
            if(savePassword()) {
                finishStartUp();
            } else {
                Toast.makeText(this, R.string.errror_save_password, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void finishStartUp() {
        ((PhotoVaultApplication)getApplication()).setLockRequired(false);
        Intent intent = new Intent(this, PhotoVaultActivity.class);
        startActivity(intent);
        // The wizard finishes 2000 ms after the vault activity is started, not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * Returns true after storing the hashed secret and the first-install values, or false when no
     * step is held.
     */
    private boolean savePassword() {
        if(passwordStep != null) {
            // Only the hash from hashSecret is stored. A pattern step saves it as gesture_password
            // with keypad type 1; any other step saves it as number_password with keypad type 0.
            String password = AppPreferences.getInstance(this).hashSecret(passwordStep.getPassword());
            if(passwordStep instanceof PatternSetupFragment) {
                AppPreferences.getInstance(this).putString("gesture_password", password);
                AppPreferences.getInstance(this).putInt("default_keypad_type", 1);
            } else {
                AppPreferences.getInstance(this).putString("number_password", password);
                AppPreferences.getInstance(this).putInt("default_keypad_type", 0);
            }
            AppPreferences.getInstance(this).putBoolean("first_install", true);
            AppPreferences.getInstance(this).putLong("first_install_time", System.currentTimeMillis());
            AppPreferences.getInstance(this).putBoolean("is_rating", false);
            AppPreferences.getInstance(this).putInt("start_dialog_count", 0);
            PackageManager packageManager = getPackageManager();
            // If the version code can't be read, the error is only printed: version_code is left
            // unset, setup is still marked finished, and true is returned.
            try {
                int versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
                AppPreferences.getInstance(this).putInt("version_code", versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            AppPreferences.getInstance(this).putBoolean("finish_start_up", true);
        } else {
            // With no step, setup is marked unfinished and failure is returned, so onStepCompleted
            // shows the save-error toast.
            AppPreferences.getInstance(this).putBoolean("finish_start_up", false);
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
