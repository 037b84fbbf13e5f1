/*
 * Shows image files as grid cells, each with a thumbnail and a check box. The check state lives in
 * a map keyed by position that the grid's click listener toggles. getView redraws each box from
 * that map, and the selection helpers read or rewrite the same map.
 */
package app.ads;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.brivanix.photo.vault.photovault.R;
import com.brivanix.photo.vault.photovault.entity.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Image thumbnails with a check box each; a tap on a cell of the grid toggles its check state.
 */
public class ImageGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<FileInfo> images;
    /**
     * Keyed by position, not by file; a missing key means unchecked, and a second tap leaves a
     * false entry behind.
     */
    private final HashMap<Integer, Boolean> checkedStates = new HashMap<>();

    public ImageGridAdapter(Context context, List<FileInfo> images, GridView gridView) {
        this.context = context;
        this.images = images;
        // Installs the adapter's own listener on the grid, so any listener set on it earlier is
        // replaced.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Missing or false becomes true, and true becomes false: two taps on cell 3 leave
                // {3: false}.
                checkedStates.put(position, !Boolean.TRUE.equals(checkedStates.get(position)));
                // Redraws every cell so that its box shows the new state.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false);
        }
        ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);
        // Runs on every bind; centre-crop fills the cell, and a result already in the memory cache
        // shows at once.
        ImageLoader.with(context).load(Uri.fromFile(new File(images.get(position).getPath())))
                .toBitmap().centerCrop().into(thumb);
        ((CheckBox) convertView.findViewById(R.id.check)).setChecked(Boolean.TRUE.equals(checkedStates.get(position)));
        return convertView;
    }

    /**
     * Hands out the live map, not a copy.
     */
    public HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    /** Checked positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : checkedStates.entrySet()) {
            // False entries are skipped: {0: true, 2: false, 5: true} gives [0, 5].
            if (entry.getValue()) {
                positions.add(entry.getKey());
            }
        }
        Collections.sort(positions);
        return positions;
    }

    /**
     * Sends no notify, so the boxes change only when the caller redraws the grid.
     */
    public void selectAll() {
        for (int i = 0; i < images.size(); i++) {
            checkedStates.put(i, true);
        }
    }

    public void unselectAll() {
        checkedStates.clear();
    }
}
