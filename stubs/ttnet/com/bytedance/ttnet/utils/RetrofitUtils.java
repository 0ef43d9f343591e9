/*
 * Stand-in for the TTNet network stack, which can't be had here: only the members the SDK calls.
 */
package com.bytedance.ttnet.utils;

import com.bytedance.retrofit2.Retrofit;

public final class RetrofitUtils {
    private RetrofitUtils() {}

    public static Retrofit getSsRetrofit(String url) {
        return new Retrofit(url);
    }
}
