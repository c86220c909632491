/*
 * Returns the app's default SharedPreferences for the given context, through PreferenceManager.
 */
package com.galdaro.nmcorekit.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NMSPHelper {
    public static SharedPreferences getSharer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
