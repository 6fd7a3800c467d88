/* Stand-in for Fast Android Networking's request builder (see AndroidNetworking). */
package com.androidnetworking.common;

public interface RequestBuilder {

    RequestBuilder setPriority(Priority priority);

    RequestBuilder setTag(Object tag);

    RequestBuilder addQueryParameter(String key, String value);
}
