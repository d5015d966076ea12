package com.sysatra.sefamaccess.crash;

import android.util.Log;

/**
 * Records the exceptions that the app catches: each one is logged as an error with its stack trace.
 */
public class SysatraCrashManager {

    private static final String TAG = "SysatraCrashManager";

    public static void saveException(Exception e) {
        Log.e(TAG, "Exception caught: " + e, e);
    }
}
