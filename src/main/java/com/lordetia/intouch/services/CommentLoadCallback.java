/*
 * Handles the response of a non-paged comment request. On success the JSON is parsed into a
 * CommentListObj and inserted, and a CommentFinishCallback forwards the result afterwards. On
 * error the caller's callback is told at once.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.CommentListObj;

class CommentLoadCallback extends WSLoaderCallback {

    private final WSManager.WSManagerCallback callback;

    CommentLoadCallback(WSManager.WSManagerCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * After the query comment is finished, the comments are inserted before the result is
     * forwarded to the caller.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            String commentResponse = response.getResponseString();
            CommentListObj object = NMJsonHelper.fromJson(commentResponse, CommentListObj.class);
            // The caller is not notified here; notification waits until the insert step reports
            // finishing.
            object.insertAndGetMedia(new CommentFinishCallback(this, error, response, callback));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
