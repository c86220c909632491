/*
 * Handles the response of a paged discussion request. On success the JSON is parsed into a
 * DiscussionListObj and inserted, passing lastUpdated along with a DiscussionPageCallback that
 * holds the query values for a possible next page. On error the caller's callback gets the error
 * immediately.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.DiscussionListObj;

class DiscussionPagingCallback extends WSLoaderCallback {

    private final long lastUpdated;
    private final WSManager.WSManagerCallback callback;
    private final int count;
    private final boolean includeDeleted;

    DiscussionPagingCallback(long lastUpdated, WSManager.WSManagerCallback callback, int count, boolean includeDeleted) {
        super();
        this.lastUpdated = lastUpdated;
        this.callback = callback;
        this.count = count;
        this.includeDeleted = includeDeleted;
    }

    /**
     * After finish loading discussion, we may need to request another data to finish updates.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            String discussionResponse = response.getResponseString();
            DiscussionListObj responseObject = NMJsonHelper.fromJson(discussionResponse, DiscussionListObj.class);
            // The parsed object is shared with the page callback, which later reads its
            // discussions and paging.
            responseObject.insertAndGetDiscussion(this.lastUpdated, new DiscussionPageCallback(this, responseObject, this.lastUpdated, this.count, this.includeDeleted, this.callback, error, response));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
