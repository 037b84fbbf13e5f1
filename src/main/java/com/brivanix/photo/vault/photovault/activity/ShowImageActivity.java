/*
 * Shows the caller's files in a swipeable pager, starting on the file it was opened with, and
 * reports a delete or unlock request back to the caller as the activity result. onCreate sets up
 * the toolbar, binds the pager, reads the "entities" list and the "entity" extra, and then
 * attaches the listeners. The one piece of shared state is currentFile. It starts as the "entity"
 * extra, is replaced on each page selection, and is what both buttons act on. No file is changed
 * here: the caller gets the FileInfo under "data" and the action name under "action" with
 * RESULT_OK, and must do the work itself.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.entity.FileInfo;
import com.brivanix.photo.vault.photovault.view.MyViewPager;
import com.startapp.android.publish.adpps.ADpps;
import com.startapp.android.publish.adpps.event.Pub;

import app.ads.PhotoPagerAdapter;

import java.util.List;

/**
 * Ad settings read by the imported ad library; banner names the adView view in this activity's
 * layout.
 */
@Pub(
        main = false,
        forcePub = false,
        banner = R.id.adView
)
public class ShowImageActivity extends AppCompatActivity {

    private MyViewPager viewPager;
    private Bundle intentExtras;
    private PhotoPagerAdapter pagerAdapter;
    private List<FileInfo> fileList;
    /**
     * Starting page found by findCurrentIndex; it is only used during setup.
     */
    private int currentIndex;
    /**
     * File the delete and unlock buttons act on. It holds the "entity" extra until the first page
     * selection and the selected page's file after that.
     */
    private FileInfo currentFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        ADpps.build(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The order matters: loadIntentData calls setAdapter on viewPager, so bindViews must run
        // first, and the listeners are attached only once the pager and list exist.
        bindViews();
        loadIntentData();
        setupListeners();
    }

    private void setupListeners() {
        // The listener is added after setCurrentItem, so the starting page fires no onPageSelected
        // and currentFile keeps the extra it was given.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes fileList directly because the adapter was built on this
                // same list.
                currentFile = fileList.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(),
                        R.style.DialogStyle);
                builder.setTitle(R.string.delete)
                        .setMessage(R.string.delete_alert);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If there is no file or its path is empty, the confirm button just closes
                        // the dialog and no result is set.
                        if (currentFile != null && !currentFile.getPath().isEmpty()) {
                            Intent intent = new Intent();
                            intent.putExtra("data", currentFile);
                            intent.putExtra("action", "delete");
                            // The caller reads "action" to decide to delete the FileInfo passed in
                            // "data"; this activity ends right after.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
                builder.show();
            }
        });
        findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike delete, unlock checks the file before the dialog is shown, so no dialog
                // appears for a file without a path.
                if (currentFile != null && !currentFile.getPath().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(),
                            R.style.DialogStyle);
                    builder.setTitle(R.string.move_out)
                            .setMessage(R.string.move_out_one);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The file is checked again at confirmation, the same way as in the
                            // delete handler.
                            if (currentFile != null && !currentFile.getPath().isEmpty()) {
                                Intent intent = new Intent();
                                intent.putExtra("data", currentFile);
                                intent.putExtra("action", "unlock");
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    private void loadIntentData() {
        // The launching intent must carry extras holding an "entities" list of FileInfo and an
        // "entity" FileInfo.
        intentExtras = getIntent().getExtras();
        fileList = intentExtras.getParcelableArrayList("entities");
        currentFile = intentExtras.getParcelable("entity");
        // For example, entities with paths [a, b, c] and an entity with path b give index 1.
        currentIndex = findCurrentIndex();
        pagerAdapter = new PhotoPagerAdapter(this, fileList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        // Keeps two pages on each side of the current one loaded.
        viewPager.setOffscreenPageLimit(2);
    }

    // Position of the initially shown file in the list, matched by path; 0 if absent
    private int findCurrentIndex() {
        // This is a linear scan by path, so when paths repeat the first match wins. If nothing
        // matches, the pager opens on page 0.
        for (int index = 0; index < fileList.size(); index++) {
            if (currentFile.getPath().equals(
                    fileList.get(index).getPath()
            )) {
                return index;
            }
        }
        return 0;
    }

    private void bindViews() {
        viewPager = (MyViewPager) findViewById(R.id.view_pager);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without setResult, so the caller receives RESULT_CANCELED and no
        // action.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
