package com.galdaro.nmcorekit.abstracts;

import android.app.Activity;

/**
 * Base of the kit's plain (non-fragment) activities, such as NMLauncherActivity.
 */
public abstract class NMActivity extends Activity {
}
