/*
 * Hands a new Configuration to whatever object implements its single method.
 */
package com.lordetia.intouch.callbacks;

import android.content.res.Configuration;

public interface OnActivityConfigurationChanged {

    void onConfigurationChanged(Configuration newConfig);
}
