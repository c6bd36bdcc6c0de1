/*
 * Passes permission requests straight to Activity.requestPermissions; results come back to that
 * activity's onRequestPermissionsResult under the same request code.
 */
package com.qb.codelib;

import android.app.Activity;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    /**
     * 申请权限，结果回调到 activity 的 onRequestPermissionsResult（Android 6.0 及以上）
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
