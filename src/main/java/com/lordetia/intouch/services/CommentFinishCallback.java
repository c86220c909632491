/*
 * Ends a non-paged comment load: after the comment list's insert step reports finishing, onFinish
 * passes the error and response captured by CommentLoadCallback, unchanged, to the caller's
 * callback via WSManager.onFinishedCall.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.CommentListObj;

class CommentFinishCallback implements CommentListObj.Callback {

    final CommentLoadCallback owner;
    private final WSError error;
    private final NMURLResponse response;
    private final WSManager.WSManagerCallback callback;

    CommentFinishCallback(CommentLoadCallback owner, WSError error, NMURLResponse response, WSManager.WSManagerCallback callback) {
        super();
        this.owner = owner;
        this.error = error;
        this.response = response;
        this.callback = callback;
    }

    /**
     * Finish the job after the comments are inserted and return to caller.
     */
    @Override
    public void onFinish() {
        WSManager.onFinishedCall(this.error, this.response, this.callback);
    }
}
