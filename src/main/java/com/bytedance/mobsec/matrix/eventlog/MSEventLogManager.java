/*
 * Logs the SDK's events. MSNetInfoResult follows one request: begin, then success or fail, each
 * logged with the URL, log id, status and the time since begin.
 */
package com.bytedance.mobsec.matrix.eventlog;

import android.os.SystemClock;
import android.util.Log;

public final class MSEventLogManager {
    private static final String TAG = "METASEC";

    private MSEventLogManager() {}

    public static class MSNetInfoResult {
        private String mUrl;
        private long mBegin = SystemClock.elapsedRealtime();

        public void begin(String url) {
            mUrl = url;
            mBegin = SystemClock.elapsedRealtime();
            Log.d(TAG, "net begin url:" + url);
        }

        public void success(String logId, int rc) {
            log("success", logId, rc);
        }

        public void fail(String logId, int rc) {
            log("fail", logId, rc);
        }

        private void log(String status, String logId, int rc) {
            Log.d(TAG, "net " + status + " url:" + mUrl + " logId:" + logId + " rc:" + rc
                    + " cost:" + (SystemClock.elapsedRealtime() - mBegin) + "ms");
        }
    }
}
