package com.brivanix.photo.vault.photovault;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.brivanix.photo.vault.photovault.activity.LockScreenActivity;
import com.brivanix.photo.vault.photovault.activity.StartUpWizardActivity;

import app.ads.AdManager;
import app.ads.AppPreferences;

/**
 * Sends the user through the start-up wizard until a password is stored, and afterwards puts the
 * lock screen in front of the app each time the user comes back to it.
 */
public class PhotoVaultApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * True while one of the app's activities is started; new videos are then not announced.
     */
    public static boolean ignoreNewVideos;

    private int startedActivities;
    /**
     * A fresh process starts locked.
     */
    private boolean lockRequired = true;

    @Override
    public void onCreate() {
        super.onCreate();
        AdManager.initHttpClient();
        registerActivityLifecycleCallbacks(this);
    }

    public void setLockRequired(boolean lockRequired) {
        this.lockRequired = lockRequired;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        ignoreNewVideos = true;
        if (activity instanceof StartUpWizardActivity || activity instanceof LockScreenActivity) {
            return;
        }
        if (!AppPreferences.getInstance(this).getBooleanOrFalse("finish_start_up")) {
            activity.startActivity(new Intent(activity, StartUpWizardActivity.class));
            activity.finish();
        } else if (lockRequired) {
            activity.startActivity(new Intent(activity, LockScreenActivity.class));
        }
    }

    /**
     * When no activity of the app is started any more the user has left it, and coming back
     * needs the password again. A screen stopped only to be rebuilt (rotation) is not leaving.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            ignoreNewVideos = false;
            lockRequired = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
