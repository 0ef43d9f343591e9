/*
 * Stand-in for the TTNet network stack, which can't be had here: only the members the SDK calls.
 */
package com.bytedance.retrofit2.client;

public final class Header {
    private final String mName;
    private final String mValue;

    public Header(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
