package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;

/**
 * Ends the pending contacts chain.
 */
class PendingContactsRefreshCallback implements WSManager.WSManagerCallback {

    final PendingContactsCallback owner;
    private final String discussionId;
    private final WSManager.WSManagerCallback callback;

    PendingContactsRefreshCallback(PendingContactsCallback owner, String discussionId, WSManager.WSManagerCallback callback) {
        super();
        this.owner = owner;
        this.discussionId = discussionId;
        this.callback = callback;
    }

    /**
     * When a discussion id is given, request a refresh of that discussion; otherwise forward the
     * result of the pending contacts call via callback.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        // With a discussion id, the discussion refresh answers the caller, and this request's
        // error and response are not passed on.
        if (this.discussionId!=null) {
            WSManager.refreshRequested(this.discussionId, 1L, 5000, 0, true, this.callback);
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
