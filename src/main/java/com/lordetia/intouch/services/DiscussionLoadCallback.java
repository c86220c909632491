package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.DiscussionListObj;

/**
 * A single discussion load with no paging. The discussions are inserted before the caller is
 * notified.
 */
class DiscussionLoadCallback extends WSLoaderCallback {

    private final WSManager.WSManagerCallback callback;

    DiscussionLoadCallback(WSManager.WSManagerCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * After finish loading data from web service, then we need to insert the discussions if there
     * is no error, and callback the action to client caller.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            String discussionResponse = response.getResponseString();
            DiscussionListObj responseObject = NMJsonHelper.fromJson(discussionResponse, DiscussionListObj.class);
            // The caller is notified from DiscussionFinishCallback after insertion finishes, not
            // here.
            responseObject.insertAndGetDiscussion(new DiscussionFinishCallback(this, error, response, this.callback));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
