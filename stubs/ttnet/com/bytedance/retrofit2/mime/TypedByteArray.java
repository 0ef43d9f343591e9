/*
 * Stand-in for the TTNet network stack, which can't be had here: only the members the SDK calls.
 */
package com.bytedance.retrofit2.mime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class TypedByteArray implements TypedInput {
    private final String mMimeType;
    private final byte[] mBytes;

    public TypedByteArray(String mimeType, byte[] bytes) {
        mMimeType = mimeType;
        mBytes = bytes;
    }

    public String mimeType() {
        return mMimeType;
    }

    @Override
    public InputStream in() {
        return new ByteArrayInputStream(mBytes);
    }
}
