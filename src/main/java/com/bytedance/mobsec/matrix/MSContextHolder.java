/*
 * Holds the application context for the SDK's parts that have none of their own.
 */
package com.bytedance.mobsec.matrix;

import android.content.Context;

public final class MSContextHolder {
    private static final MSContextHolder sInstance = new MSContextHolder();
    private volatile Context mContext;

    private MSContextHolder() {}

    public static MSContextHolder get() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
