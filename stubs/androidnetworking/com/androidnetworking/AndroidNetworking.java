/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: only the
 * members that the app calls, handing the HTTP work to OkHttp.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

import okhttp3.Call;

public class AndroidNetworking {

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /** Cancels every queued or running request that was built with this tag. */
    public static void cancel(Object tag) {
        for (Call call : ANRequest.CLIENT.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : ANRequest.CLIENT.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }
}
