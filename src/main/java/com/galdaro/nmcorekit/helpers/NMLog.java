/*
 * Forwards tagged messages to Android's Log at debug, info, error and warning levels unless the
 * shared status set by config is PRODUCTION.
 */
package com.galdaro.nmcorekit.helpers;

import android.util.Log;

public class NMLog {

    public enum ApplicationStatus {
        DEVELOPMENT,
        TEST,
        PRODUCTION
    }

    /**
     * Starts as null, so every level logs until config is called with PRODUCTION.
     */
    private static ApplicationStatus status;

    /**
     * The status is shared by all callers, and each call replaces the earlier status.
     */
    public static void config(ApplicationStatus status) {
        NMLog.status = status;
    }

    public static void d(String tag, String message) {
        if (NMLog.status != ApplicationStatus.PRODUCTION) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (NMLog.status != ApplicationStatus.PRODUCTION) {
            Log.i(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (NMLog.status != ApplicationStatus.PRODUCTION) {
            Log.e(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (NMLog.status != ApplicationStatus.PRODUCTION) {
            Log.w(tag, message);
        }
    }
}
