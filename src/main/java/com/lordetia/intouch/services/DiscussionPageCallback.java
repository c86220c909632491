/*
 * Runs after one page of discussions has been inserted and picks between loading the next page and
 * finishing. It keeps the parsed page and the lastUpdated, count and includeDeleted of the
 * original request. A follow-up call to WSManager.refreshDiscussion therefore repeats that request
 * with the next page number and the same caller callback.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.wsresponses.DiscussionListObj;
import com.lordetia.intouch.objects.wsresponses.ResultsPagingObj;

import java.util.ArrayList;

class DiscussionPageCallback implements DiscussionListObj.DiscussionListObjCallback {

    final DiscussionPagingCallback owner;
    private final DiscussionListObj responseObject;
    private final long lastUpdated;
    private final int count;
    private final boolean includeDeleted;
    private final WSManager.WSManagerCallback callback;
    private final WSError error;
    private final NMURLResponse response;

    DiscussionPageCallback(DiscussionPagingCallback owner, DiscussionListObj responseObject, long lastUpdated, int count, boolean includeDeleted, WSManager.WSManagerCallback callback, WSError error, NMURLResponse response) {
        super();
        this.owner = owner;
        this.responseObject = responseObject;
        this.lastUpdated = lastUpdated;
        this.count = count;
        this.includeDeleted = includeDeleted;
        this.callback = callback;
        this.error = error;
        this.response = response;
    }

    /**
     * Finish the job if no more data is need, or query more data for discussion.
     */
    @Override
    public void onFinish() {
        ArrayList<DiscussionObj> objects = this.responseObject.discussions;
        // A lastUpdated of 1 or a page without discussions finishes straight away.
        if (this.lastUpdated != 1L && objects.size() > 0) {
            ResultsPagingObj pagingObj = this.responseObject.paging;
            // Only the last discussion's timestamp is compared.
            long lastUpdatedInList = objects.get(objects.size() - 1).getLastUpdated().getTime();
            // Another page is requested only while paging is unfinished and that timestamp is
            // after lastUpdated. For example, with lastUpdated 3000, a last discussion at 3200
            // continues, and one at 2800 stops.
            if (!pagingObj.hasFinish() && lastUpdatedInList > this.lastUpdated) {
                // The return skips the onFinishedCall below for this page.
                WSManager.refreshDiscussion(this.lastUpdated, this.count, pagingObj.nextPage(), this.includeDeleted, this.callback);
                return;
            }
        }

        WSManager.onFinishedCall(error, response, this.callback);
    }
}
