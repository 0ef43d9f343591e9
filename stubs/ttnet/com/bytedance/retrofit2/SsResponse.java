/*
 * Stand-in for the TTNet network stack, which can't be had here: only the members the SDK calls.
 */
package com.bytedance.retrofit2;

import com.bytedance.retrofit2.client.Header;

import java.util.List;

public final class SsResponse<T> {
    private final int mCode;
    private final List<Header> mHeaders;
    private final T mBody;

    public SsResponse(int code, List<Header> headers, T body) {
        mCode = code;
        mHeaders = headers;
        mBody = body;
    }

    public int code() {
        return mCode;
    }

    public List<Header> headers() {
        return mHeaders;
    }

    public T body() {
        return mBody;
    }
}
