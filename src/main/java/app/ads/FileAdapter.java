package app.ads;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.activity.ShowImageActivity;
import com.brivanix.photo.vault.photovault.entity.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of files (real name and thumbnail). In edit mode a row shows a check box and a click
 * toggles its selection; otherwise a click opens the file in ShowImageActivity among all files.
 * The selection is kept by position. The fragments change the list on the main thread when a task
 * ends, then notify; the rows show the list as it was at the last notify.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.Holder> {
    private final Fragment fragment;
    private List<FileInfo> files;
    private List<FileInfo> shown;
    private final HashMap<Integer, Boolean> selectionMap = new HashMap<>();
    private boolean editMode;

    public FileAdapter(Fragment fragment, List<FileInfo> files) {
        this.fragment = fragment;
        this.files = files;
        this.shown = files;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown = FileAdapter.this.files;
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        FileInfo file = shown.get(position);
        holder.name.setText(file.getRealName());
        holder.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(Boolean.TRUE.equals(selectionMap.get(position)));
        ImageLoader.with(fragment.getActivity()).load(Uri.fromFile(new File(file.getPath())))
                .toBitmap().centerCrop().into(holder.thumb);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (editMode) {
                    selectionMap.put(position, !Boolean.TRUE.equals(selectionMap.get(position)));
                    notifyItemChanged(position);
                } else {
                    Intent intent = new Intent(v.getContext(), ShowImageActivity.class);
                    intent.putParcelableArrayListExtra("entities", new ArrayList<>(shown));
                    intent.putExtra("entity", shown.get(position));
                    fragment.startActivityForResult(intent, 111);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    public HashMap<Integer, Boolean> getSelectionMap() {
        return selectionMap;
    }

    /**
     * Selected positions in ascending order. They may be stale (past the end of the list) when
     * the list changed since they were selected; callers skip those.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : selectionMap.entrySet()) {
            if (entry.getValue()) {
                positions.add(entry.getKey());
            }
        }
        Collections.sort(positions);
        return positions;
    }

    public void selectAll() {
        for (int i = 0; i < files.size(); i++) {
            selectionMap.put(i, true);
        }
    }

    public void clearSelection() {
        selectionMap.clear();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    /**
     * Makes the row of the given file (matched by path, as the viewer hands back a copy) the only
     * selected one. The list itself is unchanged: the DeleteTask or UnlockTask that follows acts
     * on the selected rows, so it deletes or unlocks exactly this file and keeps the others.
     */
    public void selectOnly(FileInfo file) {
        selectionMap.clear();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getPath().equals(file.getPath())) {
                selectionMap.put(i, true);
            }
        }
    }

    /**
     * Drops the given files (the same objects as in the list) from the list; getFiles then
     * gives what remains.
     */
    public void removeFiles(List<FileInfo> removed) {
        List<FileInfo> remaining = new ArrayList<>(files);
        remaining.removeAll(removed);
        files = remaining;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final CheckBox check;

        Holder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            check = (CheckBox) itemView.findViewById(R.id.check);
        }
    }
}
