/*
 * Detects at runtime whether dependencies are present by trying to load a marker class from each;
 * both public checks delegate to a varargs helper that reports true only when every named class
 * loads.
 */
package com.bytedance.mobsec.matrix.utils;

public final class CompChecker {

    private CompChecker() {

    }

    public static boolean hasTTNet() {
        return checkClassExist("com.bytedance.ttnet.TTNetInit");
    }

    public static boolean hasSlardar() {
        return checkClassExist("com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils");
    }

    // True only if every given class can be loaded; stops at the first missing one.
    private static boolean checkClassExist(String... classnames) {
        // Starts true, so a call with no class names skips the loop and returns true.
        boolean isExist = true;

        for(String cn : classnames){

            boolean isExist0 = false;

            // A class that cannot be found makes forName throw, which is swallowed here, leaving
            // isExist0 false.
            try {
                Class.forName(cn);
                isExist0 = true;
            } catch (Exception e) {
            }

            isExist = isExist && isExist0;

            if(!isExist){
                break;
            }
        }

        return isExist;
    }

}
