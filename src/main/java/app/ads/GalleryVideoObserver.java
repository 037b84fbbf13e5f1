/*
 * Reacts to media-store change notifications by querying the newest external video. If that video
 * was added within the last five seconds, its file path goes to the handler as message what 123,
 * and an analytics event is logged. This runs only when the "show_gallery_dialog" preference is on
 * (default true) and PhotoVaultApplication.ignoreNewVideos is false. At least two seconds must
 * also have passed since the last change that got through.
 */
package app.ads;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.brivanix.photo.vault.photovault.PhotoVaultApplication;

public class GalleryVideoObserver extends ContentObserver {
    private Context context;

    private Handler handler;

    /**
     * Wall-clock milliseconds of the last change that passed the gate; it starts at 0, so the
     * first qualifying change always gets through.
     */
    private long lastChangeTime;

    public GalleryVideoObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        System.out.println("开光------->" + AppPreferences.getInstance(context).getBoolean("show_gallery_dialog", true));
        if (AppPreferences.getInstance(context).getBoolean("show_gallery_dialog", true) && !PhotoVaultApplication.ignoreNewVideos && System.currentTimeMillis() - lastChangeTime > 2000 ) {
            // The stamp is set before the query, so every notification in the next 2000 ms is
            // dropped even when this one finds no new video.
            lastChangeTime = System.currentTimeMillis();

            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = null;
            String selection = null;
            String[] selectionArgs = null;
            String sort = MediaStore.Video.Media.DATE_ADDED + " desc";
            Cursor videoCursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sort);
            if (videoCursor != null) {
                if (videoCursor.getCount() > 0) {
                    videoCursor.moveToFirst();
                    int dateIndex = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                    long date = videoCursor.getLong(dateIndex);
                    // DATE_ADDED is in seconds, so now is scaled to match: added at 1000 with now
                    // 1003 gives a difference of 3, which is reported.
                    long now = System.currentTimeMillis() / 1000;
                    // Only report videos added within the last few seconds.
                    if (Math.abs(now - date) < 5) {
                        int pathIndex = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                        String path = videoCursor.getString(pathIndex);
                        // The path travels as the message's obj to whoever owns the handler passed
                        // in.
                        Message message = handler.obtainMessage(123, path);
                        message.sendToTarget();

                        AnalyticsTracker.getInstance(context).trackEventWithLabel("悬浮", "广播", "新视频广播");

                    }
                }

                // Closed whether or not a row was found; a null cursor skips everything.
                videoCursor.close();
            }
        }

    }
}
