package app.ads;

import com.brivanix.photo.vault.photovault.entity.FileInfo;

import java.util.List;

/**
 * The recent videos: rows as in FileAdapter, always selectable (a click toggles the row).
 */
public class RecentFilesAdapter extends FileAdapter {

    public RecentFilesAdapter(RecentFilesFragment fragment, List<FileInfo> files) {
        super(fragment, files);
        setEditMode(true);
    }
}
