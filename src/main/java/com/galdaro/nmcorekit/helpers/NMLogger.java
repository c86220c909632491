/*
 * Provides verbose and debug logging entry points. The one-argument forms pass a fixed library tag
 * to the two-argument forms.
 */
package com.galdaro.nmcorekit.helpers;

public class NMLogger {
    private static final String TAG = "NM-CK";

    public static void logv(String message) {
        logv(TAG, message);
    }

    public static void logv(String tag, String message) {
    }

    public static void logd(String message) {
        logd(TAG, message);
    }

    public static void logd(String tag, String message) {
    }
}
