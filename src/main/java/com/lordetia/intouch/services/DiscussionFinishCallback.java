/*
 * Ends a non-paged discussion load: after the discussion list's insert step reports finishing,
 * onFinish passes the error and response captured by DiscussionLoadCallback, unchanged, to the
 * caller's callback via WSManager.onFinishedCall.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.DiscussionListObj;

class DiscussionFinishCallback implements DiscussionListObj.DiscussionListObjCallback {

    final DiscussionLoadCallback owner;
    private final WSError error;
    private final NMURLResponse response;
    private final WSManager.WSManagerCallback callback;

    DiscussionFinishCallback(DiscussionLoadCallback owner, WSError error, NMURLResponse response, WSManager.WSManagerCallback callback) {
        super();
        this.owner = owner;
        this.error = error;
        this.response = response;
        this.callback = callback;
    }

    /**
     * Simply forward the call to caller, notifying that the job is done and nowhere more to go.
     */
    @Override
    public void onFinish() {
        WSManager.onFinishedCall(this.error, this.response, this.callback);
    }
}
