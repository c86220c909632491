/*
 * Runs after one page of a discussion's comments has been inserted and decides whether to request
 * the next page or finish. It keeps the parsed page and the discussion id, lastUpdated, count and
 * includeDeleted of the first request. This lets WSManager.refreshComment repeat that request with
 * the following page number and the same caller callback.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.CommentObj;
import com.lordetia.intouch.objects.wsresponses.CommentListObj;
import com.lordetia.intouch.objects.wsresponses.ResultsPagingObj;

import java.util.ArrayList;

class CommentPageCallback implements CommentListObj.Callback {

    final CommentPagingCallback owner;
    private final CommentListObj obj;
    private final long lastUpdated;
    private final String discussionId;
    private final int count;
    private final boolean includeDeleted;
    private final WSManager.WSManagerCallback callback;
    private final WSError error;
    private final NMURLResponse response;

    CommentPageCallback(CommentPagingCallback owner, CommentListObj obj, long lastUpdated, String discussionId, int count, boolean includeDeleted, WSManager.WSManagerCallback callback, WSError error, NMURLResponse response) {
        super();
        this.owner = owner;
        this.obj = obj;
        this.lastUpdated = lastUpdated;
        this.discussionId = discussionId;
        this.count = count;
        this.includeDeleted = includeDeleted;
        this.callback = callback;
        this.error = error;
        this.response = response;
    }

    /**
     * Come here when a page of comments has been processed, we may want to finish
     * or keep querying for more data.
     */
    @Override
    public void onFinish() {
        ArrayList<CommentObj> objects = this.obj.comments;
        // A lastUpdated of 1 or an empty comment list ends the job without looking at paging.
        if (this.lastUpdated != 1L && objects.size() > 0) {
            ResultsPagingObj pagingObj = this.obj.paging;
            // Only the last comment's timestamp is compared.
            long lastUpdatedInList = objects.get(objects.size() - 1).getLastUpdated().getTime();
            // Paging goes on while the server has pages left and that timestamp is after
            // lastUpdated. For example, with lastUpdated 5000, a last comment at 6000 requests
            // more, and one at 4000 finishes.
            if (!pagingObj.hasFinish() && lastUpdatedInList > this.lastUpdated) {
                // The return skips the onFinishedCall below for this page.
                WSManager.refreshComment(this.discussionId, this.lastUpdated, this.count, pagingObj.nextPage(), this.includeDeleted, this.callback);
                return;
            }
        }

        WSManager.onFinishedCall(error, response, callback);
    }
}
