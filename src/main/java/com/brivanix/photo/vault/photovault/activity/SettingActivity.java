/*
 * Binds each switch the same way through bindSwitch. Its starting state is read from
 * AppPreferences with true as the default, and every toggle writes the new state back under the
 * same key at once, so nothing needs saving when the screen closes.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.brivanix.photo.vault.photovault.R;

import app.ads.AppPreferences;

/**
 * Two switches, both on by default: show_gallery_dialog (GalleryVideoObserver reports new
 * videos) and notification_sound (PromoNotifier's notification sounds).
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_setting);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindSwitch(R.id.switch_gallery_dialog, "show_gallery_dialog");
        bindSwitch(R.id.switch_notification_sound, "notification_sound");
    }

    private void bindSwitch(int id, final String key) {
        SwitchCompat view = (SwitchCompat) findViewById(id);
        // setChecked runs before the listener is attached, so loading the stored value does not
        // write it back.
        view.setChecked(AppPreferences.getInstance(this).getBoolean(key, true));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(SettingActivity.this).putBoolean(key, isChecked);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // True is returned for every item, not only for Up.
        return true;
    }
}
