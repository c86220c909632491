/*
 * Receives the media info that UserLoadCallback requests for one mood icon and starts downloading
 * it. Errors are ignored, and no further callback is made.
 */
package com.lordetia.intouch.services;

import android.content.Context;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.MediaObj;

class MoodIconMediaCallback implements WSManager.WSManagerCallback {

    final UserLoadCallback owner;
    private final Context context;

    MoodIconMediaCallback(UserLoadCallback owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    /**
     * When the web service finished loading the mood icon media info, the media is downloaded.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            // The media is looked up on the response by the MediaObj class name, and a missing
            // entry skips the download.
            MediaObj object = (MediaObj) response.getObject(MediaObj.class.getName());
            if (object!=null)
                object.download(context, false, null);
        }
    }
}
