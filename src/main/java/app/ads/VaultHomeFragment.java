/*
 * Screen that lists the vault's files in a vertical RecyclerView, with an edit mode for selecting
 * rows and then deleting them or moving them out of the vault. File work runs as AsyncTasks on the
 * fragment's two-thread executor. LoadTask fills the adapter, while DeleteTask and UnlockTask act
 * on the adapter's selected positions and drop their results from its list. On the main thread,
 * each task's finishLoading dismisses the progress dialog, and for delete and unlock it also
 * resets edit mode. onActivityCreated must run setupViews before loadFiles and bindButtons,
 * because both need the adapter and the root view. Results from the gallery activity (request 111)
 * trigger a delete, an unlock or a reload.
 */
package app.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivanix.photo.vault.photovault.activity.ImageGalleryActivity;
import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
import com.brivanix.photo.vault.photovault.activity.SettingActivity;
import com.brivanix.photo.vault.photovault.entity.FileInfo;
import com.brivanix.video.vault.two.R;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VaultHomeFragment extends Fragment {

    private RecyclerView recyclerView;
    private Activity activity;
    private View rootView;
    /**
     * Shared by all tasks. Each onPreExecute stores its new dialog here, replacing any earlier
     * one, and finishLoading or onStop dismisses it and clears the field.
     */
    private ProgressDialog progressDialog;
    /**
     * Set once the options menu is created. toggleEditMode swaps its icon.
     */
    private MenuItem editMenuItem;
    private FileAdapter adapter;
    /**
     * Set to Collections.emptyList() in setupViews and handed to the adapter when it is built.
     * Loads replace the adapter's list through setFiles; this field is not reassigned.
     */
    private List<FileInfo> files;
    private ImageView displayImage;
    private LinearLayout displayLayout;
    private int mode = 0;
    private LinearLayoutManager layoutManager = null;
    /**
     * With two threads, a load and a delete or unlock can run at the same time. Each changes the
     * adapter's list only on the main thread, when it finishes. The pool is shut down with the
     * fragment.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // The arguments must hold an Integer under "flag". A missing bundle or key fails on
        // unboxing, and a value of another type fails the cast.
        mode = (Integer)getArguments().get("flag");
        setupViews();
        loadFiles();
        bindButtons();
    }

    /**
     * Wires the add, select-all, delete and unlock controls. Each listener reads the adapter only
     * when clicked.
     */
    private void bindButtons() {
        FloatingActionButton addButton = (FloatingActionButton) rootView.findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 111 is the one that onActivityResult handles.
                startActivityForResult(new Intent(v.getContext(), ImageGalleryActivity.class), 111);
                AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","添加按钮");
            }
        });
        rootView.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<Integer, Boolean> selectData = adapter.getSelectionMap();
                boolean selectAll = true;
                // All rows count as selected only when the map has one entry per item and every
                // value is true. For example, 5 items with 5 true entries clears the selection. 5
                // items with only 4 entries, or with any false entry, selects them all.
                if (adapter.getItemCount() == selectData.size()) {
                    for (Map.Entry<Integer, Boolean> entry : selectData.entrySet()) {
                        if (!entry.getValue()) {
                            selectAll = false;
                            break;
                        }
                    }
                    // Everything already selected: clear, otherwise select the rest
                    if (selectAll) {
                        adapter.clearSelection();
                        AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","全不选");
                    } else {
                        adapter.selectAll();
                        AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","全选");
                    }
                } else {
                    adapter.selectAll();
                    AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","全选");
                }
                // Rebinds every row so the rows reflect the new selection.
                adapter.notifyDataSetChanged();
            }
        });
        rootView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty selection shows no dialog and starts no task.
                if (adapter.getSelectedPositions().isEmpty())
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogStyle);
                builder.setTitle(R.string.delete).setMessage(R.string.delete_alert);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The task reads the selection when it runs on the executor, not when the
                        // dialog is confirmed, so a change in between alters which files are
                        // deleted.
                        new DeleteTask(VaultHomeFragment.this).executeOnExecutor(executor);
                    }
                });
                builder.show();
                // The event is logged when the dialog opens, whether or not the user confirms.
                AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","删除");
            }
        });
        rootView.findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (adapter.getSelectedPositions().isEmpty())
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogStyle);
                builder.setTitle(R.string.move_out).setMessage(R.string.move_out_multi);

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // As with delete, the selection is read when the task runs on the
                        // executor.
                        new UnlockTask(VaultHomeFragment.this).executeOnExecutor(executor);
                    }
                });
                builder.show();
                AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","解锁");
            }
        });


    }

    private void loadFiles() {
        // The adapter keeps the empty list until the task's finishLoading swaps in the result.
        new LoadTask(this).executeOnExecutor(executor);
    }

    /**
     * Builds the list with an empty adapter in normal mode, then decides whether the warning
     * banner is shown.
     */
    private void setupViews() {
        files = Collections.emptyList();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.child_grid);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        adapter = new FileAdapter(this, files);
        adapter.setEditMode(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        displayLayout = (LinearLayout) rootView.findViewById(R.id.display_layout);
        // The banner shows until it is tapped once. The tap hides it and stores false under
        // "display_warring", so on later opens it is hidden at once.
        if (AppPreferences.getInstance(activity).getBoolean("display_warring", true)) {
            displayImage = (ImageView) rootView.findViewById(R.id.imgv_display);
            displayImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayLayout.setVisibility(View.GONE);
                    AppPreferences.getInstance(activity).putBoolean("display_warring", false);
                }
            });
        } else {
            displayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        activity.getMenuInflater().inflate(R.menu.menu_photo_vault, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super call's result is ignored, and every item, handled or not, is reported as
        // consumed.
        super.onOptionsItemSelected(item);
        final int id = item.getItemId();
        // The up button closes the whole activity, not just this fragment.
        if (id == android.R.id.home) {
            activity.finish();
        } else if (id == R.id.action_edit) {
            toggleEditMode();
        } else if (id == R.id.action_setting) {
            startActivity(new Intent(activity, SettingActivity.class));
            AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","设置");
        }
        return true;
    }

    /**
     * Flips between normal mode and edit mode, swapping the add button, the toolbar menu
     * container, the edit icon and the adapter's mode.
     */
    private void toggleEditMode() {
        View addButton = rootView.findViewById(R.id.add);
        View menuView = rootView.findViewById(R.id.toolbar_menu_container);
        // The toolbar menu takes the add button's old visibility
        menuView.setVisibility(addButton.getVisibility());
        // The add button's visibility is the mode flag: visible means normal mode and invisible
        // means edit mode.
        if (addButton.getVisibility() == View.VISIBLE) {
            addButton.setVisibility(View.INVISIBLE);
            editMenuItem.setIcon(R.drawable.ic_check_24dp);
            adapter.setEditMode(true);
            AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","编辑");
        } else {
            addButton.setVisibility(View.VISIBLE);
            editMenuItem.setIcon(R.drawable.ic_mode_edit_24dp);
            adapter.setEditMode(false);
            // Leaving edit mode also drops the selection, so no rows stay selected on return to
            // normal mode.
            adapter.clearSelection();
            AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("我的视频","点击","编辑完成");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // shutdown lets running and queued tasks finish but rejects new ones. reloadFiles checks
        // for this state.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Dismissed so that no dialog is left on a stopped activity. A task that finishes later
        // finds null and skips its own dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 111 is handled; any other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) {
                if (data != null) {
                    String action = data.getStringExtra("action");
                    // With a "delete" or "unlock" action, the result intent carries the FileInfo
                    // to act on under "data".
                    FileInfo fileInfo = data.getParcelableExtra("data");
                    if ("delete".equals(action)) {
                        adapter.selectOnly(fileInfo);
                        // selectOnly leaves fileInfo's row (matched by path) as the only selected one, so
                        // the task acts on that file.
                        new DeleteTask(this).executeOnExecutor(executor);
                    } else if ("unlock".equals(action)) {
                        adapter.selectOnly(fileInfo);
                        // Unlike the delete branch, message 2 goes to the host right away, before
                        // the task runs. UnlockTask sends it again when it finishes.
                        new UnlockTask(this).executeOnExecutor(executor);
                        ((PhotoVaultActivity) getActivity()).handler.sendEmptyMessage(2);
                    }
                } else {
                    // An OK result with no intent reloads the list and sends message 2 to the
                    // host.
                    new LoadTask(this).executeOnExecutor(executor);
                    ((PhotoVaultActivity) getActivity()).handler.sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * Starts a fresh load unless the executor is already shut down.
     */
    public void reloadFiles() {
        // A reload the activity posted just before this fragment was destroyed finds the pool shut.
        if (!executor.isShutdown()) {
            new LoadTask(this).executeOnExecutor(executor);
        }
    }

    /**
     * Tasks reach straight into the fragment's fields. When they finish, the fragment must still
     * have its adapter; its view and activity are gone if the user has left the screen.
     */
    public static abstract class FileTask extends AsyncTask<Void, Void, List<FileInfo>> {
        protected VaultHomeFragment fragment;

        public FileTask(VaultHomeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            try {
                // getResources throws IllegalStateException when the fragment is not attached.
                // That case is logged, and the task runs with no dialog.
                Resources res = fragment.getResources();
                fragment.progressDialog = ProgressDialog.show(fragment.activity,
                        res.getString(R.string.progress_dlg_title), res.getString(R.string.progress_dlg_loading));
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        protected void onPostExecute(List<FileInfo> result) {
            // Subclasses change completion by overriding finishLoading, not onPostExecute.
            finishLoading(result);
        }

        protected void finishLoading(List<FileInfo> result) {
            // This reads the shared field, so it may dismiss a dialog that another task showed.
            ProgressDialog dialog = fragment.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                fragment.progressDialog = null;
            }
            // Leave edit mode once the task is done. A view already destroyed (the user left the
            // screen) has nothing to reset.
            View view = fragment.getView();
            if (view == null) {
                return;
            }
            // An add button that is not visible means edit mode, and toggleEditMode then exits it,
            // restoring the button and icon. Otherwise only the adapter's edit state and selection
            // are reset.
            if (view.findViewById(R.id.add).getVisibility() != View.VISIBLE) {
                fragment.toggleEditMode();
            } else {
                fragment.adapter.setEditMode(false);
                fragment.adapter.clearSelection();
                fragment.adapter.notifyDataSetChanged();
            }
        }

        /**
         * Hook called on the worker thread with the task's files: the loaded list, or the files
         * deleted or restored. Does nothing by default.
         */
        public void onFilesReady(List<FileInfo> files) {
        }
    }

    /**
     * Lists the vault's files in the background and installs them as the adapter's list.
     */
    public static class LoadTask extends FileTask {

        public LoadTask(VaultHomeFragment fragment) {
            super(fragment);
        }

        @Override
        protected List<FileInfo> doInBackground(Void... params) {
            // Runs off the main thread and reads fragment.activity, which onActivityCreated sets
            // before the first load.
            Activity activity = fragment.activity;
            List<FileInfo> files = VaultFiles.listVaultFiles(activity);
            onFilesReady(files);
            // The list is set on the main thread, in finishLoading.
            return files;
        }

        /**
         * Replaces the base version entirely, so a load dismisses the dialog but leaves edit mode
         * and the selection as they are.
         */
        protected void finishLoading(List<FileInfo> result) {
            ProgressDialog dialog = fragment.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                fragment.progressDialog = null;
            }
            fragment.adapter.setFiles(result);
            fragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes the files at the adapter's selected positions, then removes the files that
     * deleteFiles returns from the list.
     */
    public static class DeleteTask extends FileTask {

        public DeleteTask(VaultHomeFragment fragment) {
            super(fragment);
        }

        @Override
        protected List<FileInfo> doInBackground(Void... params) {
            return deleteSelected(params);
        }

        protected List<FileInfo> deleteSelected(Void... params) {
            List<Integer> selectedPositions = fragment.adapter.getSelectedPositions();
            List<FileInfo> result;
            // With no selection the result is empty, and finishLoading then removes nothing.
            if (!selectedPositions.isEmpty()) {
                List<FileInfo> files = new ArrayList<FileInfo>();
                for (Integer position : selectedPositions) {
                    // Positions at or past the list's end are skipped. For example, with 3 files
                    // and positions 1 and 4 selected, only the file at index 1 is collected.
                    if (position < fragment.adapter.getFiles().size())
                        files.add(fragment.adapter.getFiles().get(position));
                }

                // The result of deleteFiles is returned, and finishLoading drops it from the
                // adapter's list.
                result = VaultFiles.deleteFiles(files);
                onFilesReady(result);
            } else {
                result = Collections.emptyList();
            }
            return result;
        }

        protected void finishLoading(List<FileInfo> result) {
            // The deleted files leave the adapter's list on the main thread before the base class
            // resets edit mode.
            fragment.adapter.removeFiles(result);
            super.finishLoading(result);
        }
    }

    /**
     * Moves the selected files out of the vault, removes the files that moveFromVault returns from
     * the list, and notifies the host with message 2.
     */
    public static class UnlockTask extends FileTask {

        public UnlockTask(VaultHomeFragment fragment) {
            super(fragment);
        }

        @Override
        protected List<FileInfo> doInBackground(Void... params) {
            return unlockSelected(params);
        }

        protected List<FileInfo> unlockSelected(Void... params) {
            List<Integer> selectedPositions = fragment.adapter.getSelectedPositions();
            List<FileInfo> result;
            if (!selectedPositions.isEmpty()) {
                List<FileInfo> files = new ArrayList<FileInfo>();
                for (Integer position : selectedPositions) {
                    // Same bounds check as in DeleteTask: a position at or past the list size is
                    // skipped.
                    if (position < fragment.adapter.getFiles().size())
                        files.add(fragment.adapter.getFiles().get(position));
                }
                // moveFromVault takes the activity as well as the files. The list it returns is
                // what finishLoading removes from the adapter.
                result = VaultFiles.moveFromVault(fragment.activity, files);
                onFilesReady(result);
            } else {
                result = Collections.emptyList();
            }
            return result;
        }

        protected void finishLoading(List<FileInfo> result) {
            // The restored files leave the adapter's list on the main thread. The base ignores its
            // argument, so passing fragment.files instead of result changes nothing. The host, if
            // still attached, must be a PhotoVaultActivity, and it is sent message 2 just as in
            // onActivityResult.
            fragment.adapter.removeFiles(result);
            super.finishLoading(fragment.files);
            if (fragment.getActivity() != null) {
                ((PhotoVaultActivity) fragment.getActivity()).handler.sendEmptyMessage(2);
            }
        }

    }
}
