/*
 * Registers the Java invokers that native code calls back, once: the HTTP client, on TTNet where
 * the app has it.
 */
package com.bytedance.mobsec.matrix;

import com.bytedance.mobsec.matrix.net.SystemHttpClient;
import com.bytedance.mobsec.matrix.net.TTNetHttpClient;
import com.bytedance.mobsec.matrix.utils.CompChecker;

public final class MSMatrixJavaInvokerHelper {
    private static final int HTTP = 3;
    private static boolean sInited = false;

    private MSMatrixJavaInvokerHelper() {}

    public static synchronized void init() {
        if (sInited) {
            return;
        }
        sInited = true;
        MSJavaCppBridge.registerJavaInvoker(HTTP,
                CompChecker.hasTTNet() ? new TTNetHttpClient() : new SystemHttpClient());
    }
}
