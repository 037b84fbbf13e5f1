/*
 * Reads the whole response body as one JSON object and copies five string fields into a
 * RecommendEntity for the callback.
 */
package app.ads;

import com.brivanix.photo.vault.photovault.recommend.RecommendEntity;
import com.zhy.http.okhttp.callback.Callback;

import org.json.JSONObject;

import okhttp3.Response;

/**
 * Parses the promo server's answer into a RecommendEntity; a key the answer lacks stays null.
 */
public abstract class RecommendCallback extends Callback<RecommendEntity> {

    @Override
    public RecommendEntity parseNetworkResponse(Response response, int id) throws Exception {
        // A body that is not a JSON object throws here; the exception leaves through
        // parseNetworkResponse.
        JSONObject object = new JSONObject(response.body().string());
        // optString with a null fallback turns a missing key into null.
        return new RecommendEntity(
                object.optString("ref_package_name", null),
                object.optString("image_url", null),
                object.optString("package_name", null),
                object.optString("text", null),
                object.optString("image_version_id", null));
    }
}
