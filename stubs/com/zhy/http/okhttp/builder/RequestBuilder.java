package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Part of the okhttputils stand-in (see OkHttpUtils): collects the url and, for POST, the form
 * parameters, and builds the okhttp3 request.
 */
public class RequestBuilder {

    private final String method;
    private String url;
    private Map<String, String> params;

    public RequestBuilder(String method) {
        this.method = method;
    }

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public RequestCall build() {
        Request.Builder builder = new Request.Builder().url(url);
        // Params are sent only for POST; okhttputils' GetBuilder appends them to the url as a
        // query, but GET here drops them.
        if ("POST".equals(method)) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() != null) {
                        form.add(e.getKey(), e.getValue());
                    }
                }
            }
            builder.post(form.build());
        } else if ("HEAD".equals(method)) {
            builder.head();
        }
        return new RequestCall(builder.build());
    }
}
