/*
 * Shows one full-screen, non-cancelable promotion built from the entity popped off AdManager's
 * stack. bindAd decides the outcome. With no usable entity, an installed target or a missing
 * referring app, it dismisses and posts message 1232 with "ad" or "recommend" as obj. Otherwise it
 * shows the referring app's icon and text and loads the image from the extracted archive if a
 * matching file exists, else from the URL. A failed image load pushes the entity back and reports
 * closure. The OK button and the image both open the store listing.
 */
package app.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.recommend.RecommendEntity;
import com.brivanix.video.vault.two.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public class RecommendDialog extends Dialog {

    private ImageView refIconView;
    private ImageView adImage;
    private TextView messageText;
    private TextView cancelButton;
    private TextView okButton;
    private RecommendEntity entity;
    /**
     * Set false on every exit from bindAd and once the dialog is shown. Right after construction
     * it is therefore true only while a remote image load is still pending.
     */
    public boolean showable = true;
    /**
     * Lets each failure handler push the entity back and report closure at most once, even if the
     * loader reports several exceptions.
     */
    private boolean loadPending = true;
    private Handler messageHandler;

    /**
     * bindViews must run before bindAd and setListeners, which use the view fields. The
     * local-image path shows the dialog inside bindAd, before setCancelable(false) runs.
     */
    public RecommendDialog(Context context, Handler handler) {
        super(context, R.style.Dialog_FS);
        setContentView(R.layout.recommend_layout);
        this.messageHandler = handler;
        bindViews();
        bindAd();
        setListeners();
        setCancelable(false);
    }

    private void bindAd() {
        AdManager.initEntityStack(getContext());
        showable = true;
        entity = AdManager.popEntity(getContext());
        // Unlike image-load failures below, these exits do not put the entity back, so it is
        // discarded.
        if (entity == null || TextUtils.isEmpty(entity.getImage_url()) || TextUtils.isEmpty(entity.getPackage_name())) {
            showable = false;
            dismiss();
            notifyAdClosed();
            AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "无数据--显示广告");
            return;
        }

        boolean isInstalled = PromoUtils.isPackageInstalled(getContext(), entity.getPackage_name());
        if (isInstalled) {
            showable = false;
            dismiss();
            notifyRecommendClosed();
            AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "已安装-" + entity.getPackage_name());
            return;
        }

        // The icon comes from the referring package, not the promoted one.
        Drawable icon = AdManager.loadAppIcon(getContext(), entity.getRef_package_name());
        if (icon == null) {
            showable = false;
            dismiss();
            notifyRecommendClosed();
            AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "未找到应用图标，被卸载");
            return;
        }

        findViewById(R.id.ref_layout).setVisibility(View.VISIBLE);
        refIconView.setImageDrawable(icon);
        messageText.setText(entity.getText());

        // Looks for a file named by image_version_id in the directory AdManager.unzipFile fills;
        // for id "v12" that is "<imagesDir>/v12".
        File file = findCachedImage(entity.getImage_version_id());
        if (file != null) {
            loadLocalImage(file);
        } else {
            loadRemoteImage(entity.getImage_url());
        }
    }

    private File findCachedImage(String versionId) {
        String path = PromoUtils.getImagesDir(getContext()) + "/" + versionId;
        File file = new File(path);
        return !file.exists() ? null : file;
    }

    /**
     * The dialog is shown right after the load is queued, without waiting for the bitmap. If
     * decoding fails later, onException dismisses it and pushes the entity back for a later
     * attempt.
     */
    private void loadLocalImage(File file) {
        ImageLoader.with(getContext()).load(Uri.fromFile(file)).toBitmap()
                .skipMemoryCache(true)
                .listener(new ImageLoadListener<Uri, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Uri uri, LoadTarget<Bitmap> target, boolean isFirstResource) {
                        if (loadPending) {
                            showable = false;
                            loadPending = false;
                            AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "加载本地图片失败：" + e.getMessage());
                            AdManager.pushEntity(getContext(), entity);
                            dismiss();
                            notifyAdClosed();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Uri uri, LoadTarget<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(adImage);

        showable = false;
        AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "关联--" + entity.getRef_package_name() + "  推--" + entity.getPackage_name());
        AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "显示广告界面成功：本地");
        show();
    }

    /**
     * Unlike the local path, the dialog is shown only from the target's onResourceReady, after the
     * drawable is set. Failure pushes the entity back, dismisses, reports an "ad" closure and
     * calls checkConnectionAndPing.
     */
    private void loadRemoteImage(String url) {
        ImageLoader.with(getContext()).load(url)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .skipMemoryCache(true)
                .listener(new ImageLoadListener<String, ImageDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, LoadTarget<ImageDrawable> target, boolean isFirstResource) {
                        if (loadPending) {
                            showable = false;
                            loadPending = false;
                            // The exception can arrive as null, so a fixed label is logged instead
                            // of a message.
                            if (e == null) {
                                AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "错误原因：未知");
                            } else {
                                AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "错误原因：" + e.getMessage());
                            }
                            AdManager.pushEntity(getContext(), entity);
                            dismiss();
                            notifyAdClosed();
                            PromoUtils.checkConnectionAndPing(getContext());
                            AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "图片加载失败--显示广告");
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(ImageDrawable resource, String model, LoadTarget<ImageDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                }).into(new DrawableTarget<ImageDrawable>() {
            @Override
            public void onResourceReady(ImageDrawable drawable, ResourceTransition<? super ImageDrawable> transition) {
                adImage.setImageDrawable(drawable);
                AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "关联--" + entity.getRef_package_name() + "  推--" + entity.getPackage_name());
                AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "显示广告界面成功");
                show();
                showable = false;
            }
        });
    }

    private void bindViews() {
        refIconView = (ImageView) findViewById(R.id.imgv_ref);
        messageText = (TextView) findViewById(R.id.tv_text);
        adImage = (ImageView) findViewById(R.id.imgv_ad);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        okButton = (TextView) findViewById(R.id.tv_ok);
    }

    private void setListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "取消");
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store listing first; when openPlayStoreListing returns false, it falls
                // back to the web page. The image's click handler below does the same.
                if (!PromoUtils.openPlayStoreListing(v.getContext(), entity.getPackage_name())) {
                    PromoUtils.openPlayStoreWebPage(getContext(), entity.getPackage_name());
                }
                AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "点击");
                dismiss();
            }
        });

        adImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!PromoUtils.openPlayStoreListing(v.getContext(), entity.getPackage_name())) {
                    PromoUtils.openPlayStoreWebPage(getContext(), entity.getPackage_name());
                }
                AnalyticsTracker.getInstance(getContext()).trackEventWithLabel("推广广告", "广告界面", "点击");
                dismiss();
            }
        });
    }

    /**
     * Both notify methods send what = 1232 and differ only in obj. "ad" is sent for missing data
     * or an image failure, and "recommend" for an installed target or a missing referring app.
     * Nothing is sent without a handler.
     */
    private void notifyAdClosed() {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage();
            msg.what = 1232;
            msg.obj = "ad";
            messageHandler.sendMessage(msg);
        }
    }

    private void notifyRecommendClosed() {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage();
            msg.what = 1232;
            msg.obj = "recommend";
            messageHandler.sendMessage(msg);
        }
    }
}
