/*
 * Checks permissions against the context that MSContextHolder holds.
 */
package com.bytedance.mobsec.matrix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bytedance.mobsec.matrix.MSContextHolder;

public final class PermissionUtils {

    private PermissionUtils() {}

    /**
     * True only when every permission is granted; false while no context is held.
     */
    public static boolean checkPermissions(String... permissions) {
        Context context = MSContextHolder.get().getContext();
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
