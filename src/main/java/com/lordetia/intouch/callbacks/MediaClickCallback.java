/*
 * Receives a tapped MediaObj together with its parent ViewGroup and item position.
 */
package com.lordetia.intouch.callbacks;

import android.view.ViewGroup;

import com.lordetia.intouch.objects.MediaObj;

public interface MediaClickCallback {

    void onMediaClicked(MediaObj media, ViewGroup parent, int itemPosition);
}
