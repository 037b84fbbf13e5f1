/*
 * Shows a grid of images and lets the user move selected ones into the vault directory. The images
 * come from the "data" intent extra, or else from ImageGalleryActivity.imageList. The select-all
 * button toggles between selecting and clearing every item through the adapter's checked states.
 * The lock button starts a background AsyncTask that renames each selected file into the vault
 * under an encoded name and deletes its MediaStore row. When the task finishes, the moved entries
 * are removed from the shared images list, a new adapter is bound and the title count is
 * refreshed.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.entity.FileInfo;
import com.startapp.android.publish.adpps.ADpps;
import com.startapp.android.publish.adpps.event.Pub;

import app.ads.AnalyticsTracker;
import app.ads.ImageGridAdapter;
import app.ads.VaultFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Pub(forcePub = false, main = false, banner = R.id.adView)
public class ListImageActivity extends AppCompatActivity {
    /**
     * Together with itemCount, this forms the action bar title that updateTitle writes.
     */
    private String toolbarTitle;
    /**
     * Starts from the toolbar_count extra, and after a successful lock it becomes the adapter's
     * item count.
     */
    private int itemCount;
    private ImageGridAdapter adapter;

    private GridView gridView;

    /**
     * Held in a field so that both the lock task and onStop can dismiss it; null means no dialog
     * is open.
     */
    private ProgressDialog progressDialog;
    /**
     * Without the data extra this is the same list object as ImageGalleryActivity.imageList, so
     * the removals in onPostExecute also change that list.
     */
    private List<FileInfo> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_image);
        ADpps.build(this);


        // This default title is replaced by the toolbar_name extra when one is present.
        toolbarTitle = getString(R.string.title_activity_image_gallery);
        itemCount = 0;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (getIntent().hasExtra("toolbar_name")) {
            toolbarTitle = getIntent().getStringExtra("toolbar_name");
        }

        if (getIntent().hasExtra("toolbar_count")) {
            itemCount = getIntent().getIntExtra("toolbar_count", 0);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Runs after setSupportActionBar so the title is set on this toolbar's action bar.
        updateTitle();

        gridView = (GridView) findViewById(R.id.child_grid);

        if (getIntent().hasExtra("data")) {
            images = getIntent().getParcelableArrayListExtra("data");
        } else {
            images = ImageGalleryActivity.imageList;

        }
        adapter = new ImageGridAdapter(this, images, gridView);

        gridView.setAdapter(adapter);
        findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<Integer, Boolean> alreadyCheckedList = adapter.getCheckedStates();

                // Items are unselected only when every position has an entry in the checked map
                // and all entries are true. For example, 5 items with 4 true entries still lead to
                // selectAll.
                if (adapter.getCount() == alreadyCheckedList.size()) {
                    Set<Map.Entry<Integer, Boolean>> entrySet = alreadyCheckedList.entrySet();
                    boolean allChecked = true;
                    for (Map.Entry<Integer, Boolean> entry : entrySet) {
                        if (!entry.getValue()) {
                            allChecked = false;
                            break;
                        }
                    }
                    if (allChecked) {
                        adapter.unselectAll();
                        AnalyticsTracker.getInstance(ListImageActivity.this).trackEventWithLabel("视频文件夹界面", "点击", "全不选");
                    } else {
                        adapter.selectAll();
                        AnalyticsTracker.getInstance(ListImageActivity.this).trackEventWithLabel("视频文件夹界面", "点击", "全选");
                    }
                } else {
                    adapter.selectAll();
                    AnalyticsTracker.getInstance(ListImageActivity.this).trackEventWithLabel("视频文件夹界面", "点击", "全选");
                }
                // Redraws the grid so the new check states become visible.
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Integer> selected = adapter.getSelectedPositions();
                // With no selection the tap does nothing and no task is started.
                if (!selected.isEmpty()) {
                    AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {

                        @Override
                        protected void onPreExecute() {
                            Resources res = getResources();
                            // The dialog is kept in the field so onStop can dismiss it if the
                            // activity stops while the task runs.
                            progressDialog = ProgressDialog.show(ListImageActivity.this, res.getString(R.string.progress_dlg_title), res.getString(R.string.progress_dlg_locking));

                        }

                        @Override
                        protected List<String> doInBackground(Void... params) {
                            List<String> result = new ArrayList<>();
                            for (int i : selected) {
                                // Positions at or beyond the list size are skipped rather than
                                // indexed.
                                if (i < images.size()) {
                                    FileInfo item = images.get(i);
                                    // The destination name is the encoded form of the full
                                    // original path, placed inside the vault directory.
                                    String encodedImagePath = VaultFiles.encodePath(item.getPath());
                                    File vaultDir = VaultFiles.getVaultDir(ListImageActivity.this);
                                    File destFile = new File(vaultDir, encodedImagePath);

                                    File srcFile = new File(item.getPath());
                                    if (srcFile.exists()) {
                                        // renameTo returns false on failure, for example across
                                        // filesystems. Such files stay where they are, are left
                                        // out of result and keep their MediaStore row.
                                        if (srcFile.renameTo(destFile)) {
                                            result.add(item.getPath());
                                            String selection = MediaStore.Images.Media.DATA + "=?";
                                            String[] selectionArgs = new String[]{item.getPath()};
                                            // Removes the MediaStore row whose DATA column equals
                                            // the old path, so the moved image is dropped from the
                                            // media index.
                                            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
                                        }
                                    }
                                }
                            }
                            AnalyticsTracker.getInstance(ListImageActivity.this).trackEventWithLabel("视频文件夹界面", "点击", "加锁");

                            // onPostExecute only acts when this list is non-empty.
                            return result.isEmpty() ? Collections.emptyList() : result;
                        }

                        @Override
                        protected void onPostExecute(List<String> lockedImages) {
                            // The dialog may already have been dismissed and nulled by onStop.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (!lockedImages.isEmpty()) {
                                // The caller gets RESULT_OK only if at least one file was moved.
                                setResult(RESULT_OK);
                                // One iterator is shared across all locked paths, so each search
                                // resumes after the previous match. For images [a,b,c] and locked
                                // [a,c], it removes a, then skips b and removes c.
                                Iterator<FileInfo> iterator = images.iterator();
                                for (String fileName : lockedImages) {
                                    FileInfo info;
                                    while (iterator.hasNext()) {
                                        info = iterator.next();
                                        if (info.getPath().equals(fileName)) {
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                }
                                // A new adapter is built over the trimmed list in place of the one
                                // whose positions referred to the old list.
                                adapter = new ImageGridAdapter(ListImageActivity.this, images, gridView);
                                gridView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                itemCount = adapter.getCount();
                                updateTitle();
                            }
                        }
                    };
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of on the serial default executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onStop() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Nulling the field makes a task that finishes later skip its own dismiss.
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Consumes every menu item, not only Home.
        return true;
    }

   @Override
   public void onBackPressed() {
       super.onBackPressed();
       AnalyticsTracker.getInstance(ListImageActivity.this)
               .trackEventWithLabel("视频文件夹界面", "点击", "返回");
   }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * For toolbarTitle "Photos" and itemCount 3, the title reads "Photos (3)". Nothing is set when
     * there is no action bar.
     */
    public void updateTitle() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setTitle(toolbarTitle+" (" +itemCount +")");
    }
}
