package com.brivanix.photo.vault.photovault;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;

import com.brivanix.photo.vault.photovault.recommend.PackageAddReceiver;

import app.ads.AdManager;
import app.ads.GalleryVideoObserver;
import app.ads.OverlayManager;
import app.ads.PromoNotifier;

import java.util.HashMap;

/**
 * Runs in the background: reports new videos with the bubble and the notification, keeps the
 * promo images up to date and asks for a recommendation after an install.
 */
public class GalleryService extends Service {

    /**
     * New videos reported since the main screen last reset it.
     */
    public static int newPhotoCount;

    private GalleryVideoObserver videoObserver;

    /**
     * 123: a new video (obj = its path); 132: download the promo images; 231: check them again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 123) {
                newPhotoCount++;
                String path = (String) msg.obj;
                if (OverlayManager.isBottomShown()) {
                    OverlayManager.updateBottom(GalleryService.this, path);
                } else {
                    OverlayManager.showBottom(GalleryService.this, path);
                }
                PromoNotifier.showNotification(GalleryService.this);
            } else if (msg.what == 132) {
                AdManager.downloadImagesZip(GalleryService.this, handler);
            } else if (msg.what == 231) {
                AdManager.checkImageUpdate(GalleryService.this, handler);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        videoObserver = new GalleryVideoObserver(this, handler);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
        AdManager.checkImageUpdate(this, handler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start from PackageAddReceiver asks for a recommendation for the new packages.
        if (intent != null && PackageAddReceiver.className.equals(intent.getStringExtra("from"))) {
            HashMap<String, String> params = new HashMap<>();
            params.put("package_name", AdManager.currentPackageName(this));
            params.put("new_packages", AdManager.getRecordedPackages(this));
            params.put("installed_packages", AdManager.getNonSystemPackages(this));
            AdManager.requestRecommend(this, params);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(videoObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
