/*
 * Moves videos between their public locations and a hidden vault folder on external storage,
 * naming each vault file after its own original path so that it can be put back. encodePath gzips
 * the path relative to the storage root, Base64-encodes it and turns it into a dot-prefixed,
 * slash-free file name; decodePath reverses that. Moving in deletes the MediaStore video row and
 * moving out inserts a new one. Listing decodes each vault name and sorts newest first.
 * queryRecentVideos reads the last week of MediaStore videos and removes rows whose files are
 * gone.
 */
package app.ads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.brivanix.photo.vault.photovault.entity.FileInfo;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class VaultFiles {
    public static class FileDateComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo o, FileInfo o1) {
            return compareByDate(o, o1);
        }

        /**
         * Sorts by last-modified time, descending: when a is older than b it returns 1, so the
         * newer file sorts first.
         */
        public int compareByDate(FileInfo a, FileInfo b) {
            return a.getLastModified() < b.getLastModified() ? 1 : a.getLastModified() == b.getLastModified() ? 0 : -1;
        }
    }

    /**
     * Returns null for a null context. Otherwise it returns "<package>/.nomedia" under external
     * storage, creating that folder and an empty .nomedia file inside it on every call; an
     * existing folder or file is left as it is.
     */
    public static File getVaultDir(Context context) {
        File baseDir = null;
        if (context != null) {
            baseDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/.nomedia");
            // never mind if folder already exists
            baseDir.mkdirs();
            File noMediaFile = new File(baseDir, ".nomedia");
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return baseDir;
    }

    public static String encodePath(String path) {
        String returnVal = null;
        // Removes every occurrence of the storage root path, so the stored name is relative and
        // decodePath resolves it against the root that is current at decode time.
        String newPath = path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream ostream = new GZIPOutputStream(os);


            ostream.write(newPath.getBytes());
            ostream.close();
            byte[] byteData = os.toByteArray();

            String temp = Base64.encodeToString(byteData, Base64.NO_WRAP);
            // Base64 output may contain '/', which cannot appear in a file name, so it becomes
            // '%'. '%' never occurs in standard Base64, so the swap reverses cleanly.
            temp = temp.replaceAll("/", "%");

            // The leading dot hides the file from listings that skip dot files; decodePath strips
            // exactly one character to remove it.
            temp = "." + temp;
            returnVal = temp;
            ostream.close();
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnVal;
    }

    public static String decodePath(String passedVal) {
        String returnVal = null;
        try {
            // Undoes encodePath in reverse order: drop the dot, restore '/', Base64-decode, then
            // gunzip in 256-byte chunks into a buffer.
            String tempString = passedVal.substring(1);
            tempString = tempString.replaceAll("%", "/");
            byte[] gzip = Base64.decode(tempString, Base64.NO_WRAP);
            ByteArrayInputStream iS = new ByteArrayInputStream(gzip);
            GZIPInputStream iZS = new GZIPInputStream(iS);
            ByteArrayOutputStream oS = new ByteArrayOutputStream();
            int n = 0;
            byte[] data = new byte[256];
            while ((n = iZS.read(data, 0, 256)) != -1) {
                oS.write(data, 0, n);
            }
            iZS.close();
            byte[] newPath = oS.toByteArray();
            returnVal = new String(newPath);

           // The decoded path is relative to the storage root, so it is resolved against the
           // current root and returned as an absolute path.
           File testFile = new  File(Environment.getExternalStorageDirectory(), returnVal);
            returnVal=testFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null on an IOException, such as a name that is not gzip data; only that
        // exception type is caught here.
        return returnVal;
    }

    /**
     * Decodes a vault name and returns the part after its last '/'; for example, a name encoding
     * "/DCIM/a.mp4" gives "a.mp4". It returns null if decoding fails.
     */
    public static String getFileName(String path) {
        String decodedPath = decodePath(path);
        if (decodedPath != null) {
            int i = decodedPath.lastIndexOf("/");
            int j = decodedPath.length();
            return (i != -1 && j != -1) ? decodedPath.substring(i + 1, j) : null;
        } else {
            return null;
        }
    }

    public static List<FileInfo> listVaultFiles(Context context) {
        List<FileInfo> fileInfos;
        File mediaDir = getVaultDir(context);
        if (mediaDir == null) {
            // With no context there is no vault directory, so an empty immutable list is returned.
            fileInfos = Collections.emptyList();
        }
        else {
            if (mediaDir.exists() && mediaDir.isDirectory()) {
                // The filter leaves out the vault's own .nomedia marker, and every other entry
                // gets a FileInfo.
                File[] files = mediaDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return !s.endsWith(".nomedia");
                    }
                });
                fileInfos = new ArrayList<>();
                for (File file : files) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(file.getName());
                    fileInfo.setPath(file.getAbsolutePath());
                    fileInfo.setLastModified(file.lastModified());
                    // The readable name comes from decoding the vault file name, so a name that
                    // fails to decode gets a null real name.
                    fileInfo.setRealName(getFileName(file.getName()));
                    fileInfos.add(fileInfo);
                }
                Collections.sort(fileInfos, new FileDateComparator());
            } else {
                fileInfos = Collections.emptyList();
            }
        }
        return  fileInfos;
    }

    /**
     * Deletes each entry that is a regular file and returns the same list that was passed in,
     * whether or not each delete succeeded.
     */
    public static List<FileInfo> deleteFiles(List<FileInfo> fileInfos) {
        // delete the files from the phone
        for (FileInfo fileInfo:fileInfos){
            File fileToDelete = new File(fileInfo.getPath());
            if (fileToDelete.isFile()) {
                fileToDelete.delete();
            }
        }

        return fileInfos;
    }

    public static List<FileInfo> moveToVault(Context context, List<FileInfo> fileInfos) {
        List<FileInfo> moved = new ArrayList<>();
        for (FileInfo fileInfo : fileInfos) {
            // The vault name encodes the full original path, which moveFromVault later decodes to
            // restore the file.
            String newName = encodePath(fileInfo.getPath());
            File newFile = new File(getVaultDir(context), newName);

            File oldFile = new File(fileInfo.getPath());
            // Only a file that existed and was renamed counts as moved; the others stay where they
            // were and are left out of the result.
            if (oldFile.exists() && oldFile.renameTo(newFile)) {
                moved.add(fileInfo);
                String where = MediaStore.Video.Media.DATA + "=?";
                String[] selectionArgs = new String[]{
                        fileInfo.getPath()
                };
                // After the move, the MediaStore video row matching the old DATA path is deleted,
                // so the media index no longer points at that path.
                context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
            }

        }
        return moved;
    }

    /**
     * Restores each vault file to the path decoded from its name and registers it with MediaStore
     * again. Entries whose vault file is missing, or whose rename fails (the original folder is
     * gone, say), stay in the vault and are left out of the result.
     */
    public static List<FileInfo> moveFromVault(Context context, List<FileInfo> fileInfos) {
        List<FileInfo> moved = new ArrayList<>();
        for (FileInfo fileInfo : fileInfos) {
            File oldFile = new File(fileInfo.getPath());
            if (oldFile.exists() && oldFile.isFile()) {
                String newName = decodePath(oldFile.getName());
                File newFile = new File(newName);
                if (oldFile.renameTo(newFile)) {
                    // MediaStore registration happens only after a successful rename, so the
                    // inserted row points at a file that exists.
                    insertVideoIntoMediaStore(context.getContentResolver(), newFile);
                    moved.add(fileInfo);
                }
            }
        }
        return moved;
    }

    /**
     * For a name with no dot, nothing is inserted and null is returned. Otherwise the part before
     * the last dot becomes the title, display name and description, and the lowercased extension
     * forms the MIME type: "Clip.MP4" gives "Clip" and "video/mp4". An extension of "jpg" is
     * written as "jpeg".
     */
    public static Uri insertVideoIntoMediaStore(ContentResolver contentResolver, File videoFile) {
        Uri uri = null;
        String fileName = null;
        String nameString = videoFile.getName();
        int lastIndex = nameString.lastIndexOf(".");//end index of the name
        if (lastIndex > -1) {
            String extension = nameString.substring(lastIndex + 1).toLowerCase();
            if (extension.equals("jpg")) {
                extension = "jpeg";
            }
            fileName = nameString.substring(0, lastIndex);
            String mimeType = "video/" + extension;

            ContentValues content = new ContentValues();
            content.put(MediaStore.Video.Media.TITLE, fileName);
            content.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            content.put(MediaStore.Video.Media.DESCRIPTION, fileName);
            content.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            content.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
            content.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            content.put(MediaStore.Video.Media.DATA, videoFile.toString());

            try {
                // An insert failure of any exception type is logged to Crashlytics and gives a
                // null URI.
                uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        return uri;
    }

    public static List<FileInfo> queryRecentVideos(Context context) {
        List<FileInfo> fileInfos = new ArrayList<>();
        if (context == null) {
            return fileInfos;
        }

        final long current = System.currentTimeMillis();
        // 7 * 24 * 3600 * 1000 is 604,800,000 ms, which fits in an int, so the window covers the
        // seven days before now by datetaken.
        final long weekAgo = current - 7 * 24 * 3600 * 1000;
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            Cursor cursor = cr
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "datetaken between ? and ? ",
                            new String[]{weekAgo + "", current + ""}, null);

            if (cursor != null && cursor.getColumnCount() != 0 && cursor.getCount() > 0) {
                // Rows are read from the last one to the first, using moveToPrevious.
                cursor.moveToLast();
                try {
                    do {
                        // A row with a null DATA column ends the whole scan, not just that row, so
                        // rows before it are never read.
                        if(cursor.isNull(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA))) {
                            break;
                        }

                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                        if(path != null) {
                            File file = new File(path);
                            if (file != null && file.exists() && file.getParentFile() != null) { // check file existence
                                FileInfo fileInfo = new FileInfo();
                                fileInfo.setName(file.getName());
                                fileInfo.setRealName(file.getName());
                                fileInfo.setLastModified(file.lastModified());
                                fileInfo.setPath(file.getAbsolutePath());
                                fileInfos.add(fileInfo);
                            } else {
                                // When the file is missing or has no parent, its MediaStore video
                                // row is deleted and the path is left out of the result.
                                cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA
                                        + "=?", new String[]{path});
                            }
                        }

                    } while (cursor.moveToPrevious());
                } catch (IllegalStateException e){
                    // An IllegalStateException from the cursor stops the scan and is logged; the
                    // rows read so far are still returned.
                    Crashlytics.logException(e);
                } finally {
                    if (null != cursor && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else if (cursor != null) {
                // A cursor with no rows or no columns is closed here, since the finally block
                // above only runs for non-empty cursors.
                cursor.close();
            }
        }
        return fileInfos;
    }
}
