/*
 * Stand-in for the TTNet network stack, which can't be had here: only the members the SDK calls.
 */
package com.bytedance.retrofit2;

public interface Call<T> {
    SsResponse<T> execute() throws Exception;
}
