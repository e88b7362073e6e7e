/*
 * Sends every message to android.util.Log under the single tag "SHLog", which the tests read back
 * through Robolectric's ShadowLog.
 */
package com.dornebex.util;

import android.util.Log;

public class SHLog {
    private static final String TAG = "SHLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
