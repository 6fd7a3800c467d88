/*
 * Stand-in for Fast Android Networking's request (see AndroidNetworking): query parameters go on
 * the URL, body parameters are form-encoded, files are sent as multipart, the answer is parsed as
 * a JSONObject, and both callbacks are delivered on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {

    public static final OkHttpClient CLIENT = new OkHttpClient();

    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    /**
     * The listener is dropped and never called, while the library reports upload progress to it as
     * the body is sent.
     */
    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e.getMessage() != null ? e.getMessage() : e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                if (!response.isSuccessful()) {
                    // The status code and body end up only in the error's message, while the
                    // library's ANError keeps them apart as its error code and error body.
                    fail("HTTP " + response.code() + ": " + body);
                    return;
                }
                try {
                    final JSONObject json = new JSONObject(body);
                    main.post(() -> listener.onResponse(json));
                } catch (JSONException e) {
                    fail("Not a JSON answer: " + e.getMessage());
                }
            }

            private void fail(String message) {
                final ANError error = new ANError(message);
                main.post(() -> listener.onError(error));
            }
        });
    }

    /** The members that every builder shares; each builder returns itself for chaining. */
    public abstract static class Builder<T extends Builder<T>> implements RequestBuilder {
        final String url;
        final Map<String, String> query = new LinkedHashMap<>();
        Object tag;

        Builder(String url) {
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T setPriority(Priority priority) {
            // The priority is ignored and the call goes straight to OkHttp, while the library uses
            // it to order requests in its own executor.
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T addQueryParameter(String key, String value) {
            query.put(key, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addQueryParameter(Map<String, String> params) {
            query.putAll(params);
            return (T) this;
        }

        abstract RequestBody body();

        public ANRequest build() {
            HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> e : query.entrySet()) {
                u.addQueryParameter(e.getKey(), e.getValue());
            }
            RequestBody body = body();
            return new ANRequest(new Request.Builder().url(u.build()).tag(tag)
                    .method(body == null ? "GET" : "POST", body).build());
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url);
        }

        @Override
        RequestBody body() {
            return null;
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        @Override
        RequestBody body() {
            return form.build();
        }
    }

    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        private final Map<String, File> files = new LinkedHashMap<>();

        public MultiPartBuilder(String url) {
            super(url);
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            files.put(key, file);
            return this;
        }

        public MultiPartBuilder addMultipartFile(Map<String, File> fileMap) {
            files.putAll(fileMap);
            return this;
        }

        @Override
        RequestBody body() {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, File> e : files.entrySet()) {
                multipart.addFormDataPart(e.getKey(), e.getValue().getName(),
                        RequestBody.create(e.getValue(), MediaType.get("application/octet-stream")));
            }
            if (files.isEmpty()) multipart.addFormDataPart("", "");
            return multipart.build();
        }
    }
}
