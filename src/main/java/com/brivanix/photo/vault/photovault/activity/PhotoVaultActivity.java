/*
 * Main screen with a collapsing app bar over a ViewPager that holds VaultHomeFragment and
 * RecentFilesFragment, with tab titles from a string array. The public handler is the shared
 * channel: what 1 reloads the vault home, what 2 reloads the recent list, and what 1232 with obj
 * "recommend" may create a new RecommendDialog. onCreate and onNewIntent record where the launch
 * came from through the "from" extra, cancel the promo notification, hide the overlay and reset
 * GalleryService.newPhotoCount. onStart starts GalleryService every time, and back is handed to
 * ADpps.exit.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.brivanix.photo.vault.photovault.GalleryService;
import com.brivanix.photo.vault.photovault.R;
import com.startapp.android.publish.adpps.ADpps;
import com.startapp.android.publish.adpps.event.Pub;

import app.ads.AnalyticsTracker;
import app.ads.OverlayManager;
import app.ads.PromoNotifier;
import app.ads.RecentFilesFragment;
import app.ads.RecommendDialog;
import app.ads.TabPagerAdapter;
import app.ads.VaultHomeFragment;

import java.util.ArrayList;
import java.util.List;

@Pub(banner = R.id.adView, forcePub = true, main = true)
public class PhotoVaultActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private String[] tabTitles;
    /**
     * The handler casts by index, so position 0 must stay the vault home fragment and position 1
     * the recent files fragment.
     */
    public List<Fragment> fragments = new ArrayList<>();
    private TabPagerAdapter pagerAdapter;
    /**
     * Replaced only when it is absent, or when the old dialog is neither showable nor showing.
     */
    public RecommendDialog recommendDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * messages are handled on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both casts depend on exactly the two fragments from initFragments being present.
            if (fragments.size() == 2) {
                if (msg.what == 1) {
                    VaultHomeFragment vaultHomeFragment = (VaultHomeFragment) fragments.get(0);
                    vaultHomeFragment.reloadFiles();
                } else if (msg.what == 2) {
                    RecentFilesFragment recent = (RecentFilesFragment) fragments.get(1);
                    recent.reload();
                }
            }
            // Checked apart from the fragment-count guard, so it runs whatever the list size is.
            if (msg.what == 1232) {
                if ("ad".equals(msg.obj)) {
                    // A closed ad needs nothing further.
                } else if ("recommend".equals(msg.obj)) {
                    // A showing or showable dialog is kept. For example, if the current one is
                    // showing, no new dialog is created.
                    if (recommendDialog == null || (!recommendDialog.showable && !recommendDialog.isShowing())) {
                        recommendDialog = new RecommendDialog(PhotoVaultActivity.this, handler);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_vault);
        ADpps.build(this);

        bindViews();

        // Must run before setupViewPager, which builds the pager adapter from tabTitles and
        // fragments.
        initFragments();

        setupViewPager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getIntent().hasExtra("from")) {
            // Page index 2 is requested for any from extra; the label that gets recorded depends
            // on the extra's value.
            viewPager.setCurrentItem(2);
            if ("from_new_photo".equals(getIntent().getStringExtra("from"))) {
                AnalyticsTracker.getInstance(PhotoVaultActivity.this)
                        .trackEventWithLabel("主界面", "点击", "悬浮");
            }
            if (PromoNotifier.TAG.equals(getIntent().getStringExtra("from"))) {
                AnalyticsTracker.getInstance(PhotoVaultActivity.this)
                        .trackEventWithLabel("主界面", "点击", "通知");
            }
        } else {
            AnalyticsTracker.getInstance(PhotoVaultActivity.this)
                    .trackEventWithLabel("主界面", "点击", "图标");

        }

        // The user is now in the app, so the notification, the bottom overlay and the new-photo
        // counter are all cleared.
        PromoNotifier.cancelNotification(this);
        OverlayManager.hideBottom(this);
        GalleryService.newPhotoCount = 0;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a relaunch while the activity exists. Both known sources refresh the recent list
        // through what 2 before switching pages.
        if (intent != null) {
            if (intent.hasExtra("from")) {
                if ("from_new_photo".equals(intent.getStringExtra("from"))) {
                    if (fragments != null) {
                        handler.sendEmptyMessage(2);
                        AnalyticsTracker.getInstance(PhotoVaultActivity.this).trackEventWithLabel("主界面", "点击", "悬浮");
                    }
                } else if (PromoNotifier.TAG.equals(intent.getStringExtra("from"))) {
                    if (fragments != null) {
                        handler.sendEmptyMessage(2);
                        AnalyticsTracker.getInstance(PhotoVaultActivity.this).trackEventWithLabel("主界面", "点击", "通知");
                    }
                }
            }
            PromoNotifier.cancelNotification(this);
            OverlayManager.hideBottom(this);
            GalleryService.newPhotoCount = 0;
            viewPager.setCurrentItem(2);
        }

    }

    private void setupViewPager() {

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments);

        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side alive, so both fragments stay created while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);

        tabLayout.setupWithViewPager(viewPager);
    }

    private void initFragments() {
        tabTitles = getResources().getStringArray(R.array.app_lock_activity_tab_titles);
        VaultHomeFragment vaultHomeFragment = new VaultHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("flag", 0);
        vaultHomeFragment.setArguments(bundle);
        RecentFilesFragment recentFilesFragment = new RecentFilesFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("flag", 1);
        recentFilesFragment.setArguments(bundle2);

        // The fixed indices match the casts in handler.
        fragments.add(0, vaultHomeFragment);
        fragments.add(1, recentFilesFragment);

    }

    private void bindViews() {
        appBarLayout = (AppBarLayout) findViewById(R.id.id_appbarlayout);
        collapsingToolbar = (CollapsingToolbarLayout)
                findViewById(R.id.collapsing_toolbar_layout);
        tabLayout = (TabLayout) findViewById(R.id.id_tablayout);
        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every onStart; a service that is already running receives another
        // onStartCommand.
        startService(new Intent(this, GalleryService.class));
        if (recommendDialog == null || (!recommendDialog.showable && !recommendDialog.isShowing())) {
            recommendDialog = new RecommendDialog(PhotoVaultActivity.this, handler);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (position == 1) {
            // Every page selection expands the app bar with animation.
            appBarLayout.setExpanded(true, true);
        } else {
            appBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving the screen is left to ADpps.exit.
        ADpps.exit(this);
    }


}
