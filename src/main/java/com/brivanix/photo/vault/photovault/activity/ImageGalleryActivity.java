/*
 * Groups device images into folders and shows them as a list. loadFolders queries
 * MediaStore.Images newest first and fills two parallel lists, one of folder names and one of
 * image lists, which the anonymous adapter reads by position. A tap publishes the folder's list
 * through the static imageList and also sends it as the "data" extra. Any RESULT_OK coming back
 * triggers the same loadFolders pass again.
 */
package com.brivanix.photo.vault.photovault.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.entity.FileInfo;

import app.ads.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the image folders of MediaStore.Images, newest first, each with its image count. A
 * folder opens ListImageActivity; when that locked something (RESULT_OK), this screen reloads
 * and hands RESULT_OK on to its own caller.
 */
public class ImageGalleryActivity extends AppCompatActivity {
    /** The images of the folder opened last. */
    public static List<FileInfo> imageList;

    /**
     * Parallel lists: index i of folderNames and folders belong to the same bucket, because both
     * are filled from maps with the same keys in the same insertion order.
     */
    private final List<String> folderNames = new ArrayList<>();
    private final List<ArrayList<FileInfo>> folders = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_image_gallery);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.gallery_list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return folders.size();
            }

            @Override
            public Object getItem(int position) {
                return folders.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_folder, parent, false);
                }
                // A folder list is never empty, since a bucket is only created together with its
                // first row, so get(0) finds the folder's newest image for the thumbnail.
                List<FileInfo> images = folders.get(position);
                ((TextView) convertView.findViewById(R.id.name)).setText(folderNames.get(position) + " (" + images.size() + ")");
                ImageLoader.with(ImageGalleryActivity.this).load(Uri.fromFile(new File(images.get(0).getPath())))
                        .toBitmap().centerCrop().into((ImageView) convertView.findViewById(R.id.thumb));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                imageList = folders.get(position);
                Intent intent = new Intent(ImageGalleryActivity.this, ListImageActivity.class);
                intent.putExtra("toolbar_name", folderNames.get(position));
                intent.putExtra("toolbar_count", imageList.size());
                intent.putParcelableArrayListExtra("data", folders.get(position));
                // The request code is not checked when the result comes back; any RESULT_OK from
                // this launch reloads the folders.
                startActivityForResult(intent, 1);
            }
        });
        loadFolders();
    }

    /** Groups the image rows by bucket, in the order of their newest image. */
    private void loadFolders() {
        // LinkedHashMap keeps buckets in first-seen order, and rows arrive newest first, so
        // folders are ordered by their newest image; e.g. rows A (bucket X), B (bucket Y), C
        // (bucket X) give X = [A, C], then Y = [B].
        Map<String, ArrayList<FileInfo>> buckets = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED},
                null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
        // A null cursor leaves both lists empty, so the screen shows no folders.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 is DATA, 1 BUCKET_ID, 2
                // BUCKET_DISPLAY_NAME.
                String bucket = cursor.getString(1);
                if (!buckets.containsKey(bucket)) {
                    buckets.put(bucket, new ArrayList<FileInfo>());
                    // The folder name comes from the first, and therefore newest, row of each
                    // bucket.
                    names.put(bucket, cursor.getString(2));
                }
                File file = new File(cursor.getString(0));
                FileInfo info = new FileInfo();
                info.setName(file.getName());
                info.setRealName(file.getName());
                info.setPath(file.getAbsolutePath());
                // The date comes from the file on disk, not from DATE_ADDED; File.lastModified
                // gives 0 when the file is missing.
                info.setLastModified(file.lastModified());
                buckets.get(bucket).add(info);
            }
            cursor.close();
        }
        // Clearing first makes a reload replace the previous folders instead of appending to them.
        folderNames.clear();
        folderNames.addAll(names.values());
        folders.clear();
        folders.addAll(buckets.values());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result leaves both the list and this screen's own result untouched.
        if (resultCode == RESULT_OK) {
            loadFolders();
            setResult(RESULT_OK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no item falls through to the default handling.
        return true;
    }
}
