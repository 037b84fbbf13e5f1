package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Part of the okhttputils stand-in (see OkHttpUtils): parseNetworkResponse runs on the worker
 * thread, onError and onResponse on the main thread.
 */
public abstract class Callback<T> {

    /** Called on the caller's thread before the request is sent. */
    public void onBefore(Request request, int id) {
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
