/*
 * Lists recent videos in a vertical RecyclerView and lets the user select some and move them into
 * the vault. onActivityCreated sets up the recycler with an empty list, starts a background load
 * and binds the select-all and lock buttons, in that order, so the adapter exists before any load
 * result or click uses it. Loads run as LoadFilesTask on the fragment's own pool; each shows its
 * own progress dialog and gives its list to the adapter on the main thread. A lock runs on
 * AsyncTask's shared pool, removes the moved files from the adapter and sends an empty message to
 * PhotoVaultActivity's handler.
 */
package app.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.photo.vault.photovault.activity.PhotoVaultActivity;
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

/**
 * The adapter is the single source of the listed files and their selection; the tasks and click
 * handlers read and change it through this fragment.
 */
public class RecentFilesFragment extends Fragment {

    private View rootView;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RecentFilesAdapter adapter;
    /**
     * Cached in onActivityCreated so tasks can pass it as the Context to VaultFiles and to the
     * load dialog.
     */
    private Activity activity;
    /**
     * Holds only the empty starting list; loaded and locked files go through the adapter, not this
     * field.
     */
    private List<FileInfo> files;
    /**
     * This is a private two-thread pool for loads, so a reload can overlap an earlier load.
     * Whichever finishes last leaves its list in the adapter. It is shut down with the fragment.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Used only by the lock task; it is nulled once that task dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that onActivityCreated and the click bindings can find child views after the
        // view is created.
        rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = getActivity();
        // setupRecycler must come first, because startLoad's result and both click handlers use
        // the adapter it creates.
        setupRecycler();
        startLoad();
        bindClicks();
    }

    private void bindClicks() {
        rootView.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with 5 items: a map of 5 entries, all true, clears the selection; any
                // false entry, or a map of fewer than 5 entries, selects all.
                HashMap<Integer, Boolean> map = adapter.getSelectionMap();
                // Toggle: deselect everything only when every item is already selected
                if (adapter.getItemCount() == map.size()) {
                    boolean allSelect = true;
                    for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {
                        if (!entry.getValue()) {
                            allSelect = false;
                            break;
                        }
                    }
                    if (allSelect) {
                        adapter.clearSelection();
                        AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("近期视频", "点击", "全不选");
                    } else {
                        adapter.selectAll();
                        AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("近期视频", "点击", "全选");
                    }
                } else {
                    adapter.selectAll();
                    AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("近期视频", "点击", "全选");
                }
                // Redraws every row so its checked state matches the map after either branch.
                adapter.notifyDataSetChanged();
            }
        });
        rootView.findViewById(R.id.lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the click does nothing, so no dialog is shown for an empty
                // lock.
                if (!adapter.getSelectedPositions().isEmpty()) {
                    // Runs on AsyncTask.THREAD_POOL_EXECUTOR, not on the fragment's pool, so a
                    // lock is not refused after onDestroy shuts that pool.
                    new AsyncTask<Void, Void, List<FileInfo>>() {
                        @Override
                        protected void onPreExecute() {
                            Resources res = getResources();
                            // The dialog goes into the fragment field so that onFilesLocked can
                            // dismiss it.
                            progressDialog = ProgressDialog.show(RecentFilesFragment.this.getActivity(),
                                    res.getString(R.string.progress_dlg_title),
                                    res.getString(R.string.progress_dlg_locking));
                        }

                        @Override
                        protected List<FileInfo> doInBackground(Void... params) {
                            // Positions are read again on the worker thread, so the empty case is
                            // handled here as well.
                            List<Integer> positions = adapter.getSelectedPositions();
                            if (!positions.isEmpty()) {
                                List<FileInfo> list = new ArrayList<FileInfo>();
                                for (Integer index : positions) {
                                    // Positions at or past the current list size are skipped; with
                                    // 3 files, a selected position 5 is dropped rather than
                                    // throwing.
                                    if (index < adapter.getFiles().size()) {
                                        list.add(adapter.getFiles().get(index));
                                    }
                                }
                                // Only the files this call returns are removed from the adapter,
                                // on the main thread. Any file it leaves out stays listed.
                                List<FileInfo> removed = VaultFiles.moveToVault(activity, list);
                                AnalyticsTracker.getInstance(getActivity()).trackEventWithLabel("近期视频", "点击", "加锁");
                                return removed;
                            }
                            // With no positions, onFilesLocked removes nothing but still clears
                            // the selection and refreshes.
                            return Collections.emptyList();
                        }

                        @Override
                        protected void onPostExecute(List<FileInfo> fileInfos) {
                            onFilesLocked(fileInfos);
                        }

                        protected void onFilesLocked(List<FileInfo> files) {
                            // The dialog is dismissed only if it is still showing, and the field
                            // is nulled after.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // Removes the returned files first, then clears the selection, because
                            // the positions in it no longer match the shorter list.
                            adapter.removeFiles(files);
                            adapter.clearSelection();
                            adapter.notifyDataSetChanged();
                            // The activity is gone if the user left the screen meanwhile.
                            if (getActivity() != null) {
                                ((PhotoVaultActivity) getActivity()).handler.sendEmptyMessage(1);
                            }
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    private void startLoad() {
        // Runs only from onActivityCreated, before onDestroy can shut the pool, so it needs no
        // isShutdown check.
        new LoadFilesTask(this).executeOnExecutor(executor);
    }

    private void setupRecycler() {
        // The list starts empty; the real one arrives later through adapter.setFiles.
        files = Collections.emptyList();
        recyclerView = (RecyclerView)rootView.findViewById(R.id.child_grid);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // Vertical and not reversed, so the first file in the list is drawn at the top.
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the fragment and the empty list, so the recycler has an adapter before
        // any data loads.
        adapter = new RecentFilesAdapter(this, files);
        recyclerView.setAdapter(adapter);
    }

    public void reload() {
        // A reload the activity posted just before this fragment was destroyed finds the pool shut.
        if (!executor.isShutdown()) {
            new LoadFilesTask(this).executeOnExecutor(executor);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets running loads finish but makes later executeOnExecutor calls on this pool
        // throw RejectedExecutionException, which reload checks for.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * A base for load tasks: it shows a loading dialog before the work and dismisses it after, and
     * leaves doInBackground to subclasses.
     */
    public abstract static class ProgressLoadTask extends AsyncTask<Void, Void, List<FileInfo>> {

        /**
         * A direct reference to the fragment, through which subclasses reach its adapter and
         * cached activity.
         */
        protected RecentFilesFragment host;
        /**
         * This task's own dialog, so overlapping loads each dismiss the one they showed.
         */
        protected ProgressDialog dialog;

        public ProgressLoadTask(RecentFilesFragment host) {
            this.host = host;
        }

        @Override
        protected void onPreExecute() {
            // getResources throws IllegalStateException if the fragment is no longer attached; it
            // is logged, the load goes on without a dialog and dialog stays null.
            try {
                Resources res = host.getResources();
                dialog = ProgressDialog.show(host.activity,
                        res.getString(R.string.progress_dlg_title),
                        res.getString(R.string.progress_dlg_loading));
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
            }
        }

        @Override
        protected void onPostExecute(List<FileInfo> fileInfos) {
            dismissProgress(fileInfos);
        }

        /**
         * The field is read once into a local, and only a showing dialog is dismissed; nulling the
         * field makes a second call do nothing.
         */
        protected void dismissProgress(List<FileInfo> files) {
            ProgressDialog pd = dialog;
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                dialog = null;
            }
        }

        /**
         * An empty hook that loadFiles calls on the worker thread, so an override must not touch
         * views.
         */
        public void onFilesLoaded(List<FileInfo> files) {

        }
    }

    /**
     * The one concrete loader: it queries recent videos through VaultFiles and puts the result
     * into the fragment's adapter.
     */
    public static class LoadFilesTask extends ProgressLoadTask {

        public LoadFilesTask(RecentFilesFragment host) {
            super(host);
        }

        @Override
        protected List<FileInfo> doInBackground(Void... params) {
            return loadFiles(params);
        }

        @Override
        protected void onPostExecute(List<FileInfo> fileInfos) {
            // setFiles runs before dismissProgress, so the refresh there draws the new list.
            host.adapter.setFiles(fileInfos);
            dismissProgress(fileInfos);
        }

        /**
         * This runs inside doInBackground. The adapter gets the list on the main thread, in
         * onPostExecute, and views refresh through notifyDataSetChanged in dismissProgress.
         */
        protected List<FileInfo> loadFiles(Void... params) {
            List<FileInfo> list = VaultFiles.queryRecentVideos(host.activity);
            onFilesLoaded(list);
            return list;
        }

        /**
         * Adds the adapter refresh to the base dismissal; it runs after every load, whether or not
         * a dialog was shown.
         */
        @Override
        protected void dismissProgress(List<FileInfo> files) {
            ProgressDialog pd = dialog;
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                dialog = null;
            }
            // Runs even when no dialog was shown, so a list loaded without a dialog still reaches
            // the screen.
            host.adapter.notifyDataSetChanged();
        }
    }
}
