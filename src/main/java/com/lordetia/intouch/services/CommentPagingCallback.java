/*
 * Handles the response of a paged comment request. On success the JSON is parsed into a
 * CommentListObj and inserted, passing lastUpdated along with a CommentPageCallback that holds the
 * discussion id and query values for a possible next page. On error the caller's callback receives
 * the error directly.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.CommentListObj;

class CommentPagingCallback extends WSLoaderCallback {

    private final long lastUpdated;
    private final WSManager.WSManagerCallback callback;
    private final String discussionId;
    private final int count;
    private final boolean includeDeleted;

    CommentPagingCallback(long lastUpdated, WSManager.WSManagerCallback callback, String discussionId, int count, boolean includeDeleted) {
        super();
        this.lastUpdated = lastUpdated;
        this.callback = callback;
        this.discussionId = discussionId;
        this.count = count;
        this.includeDeleted = includeDeleted;
    }

    /**
     * After the query comment is finished, we may need to querying for more information to finish
     * loading data before finish it.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if(!error.hasError()) {
            String commentResponse = response.getResponseString();
            CommentListObj object = NMJsonHelper.fromJson(commentResponse, CommentListObj.class);
            // The parsed object goes to both the insert call and the page callback, which reads
            // its comments and paging later.
            object.insertAndGetMedia(this.lastUpdated, new CommentPageCallback(this, object, this.lastUpdated, this.discussionId, this.count, this.includeDeleted, this.callback, error, response));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
