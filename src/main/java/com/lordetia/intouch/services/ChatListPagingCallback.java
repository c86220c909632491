/*
 * Handles the response of a paged chat list request. On success it parses the JSON into a
 * ChatListObj and inserts it, passing lastUpdated along with a ChatListPageCallback that holds the
 * same query values and decides about the next page. On error it forwards straight to the caller's
 * callback.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.ChatListObj;

class ChatListPagingCallback extends WSLoaderCallback {

    private final long lastUpdated;
    private final WSManager.WSManagerCallback callback;
    private final int count;
    private final boolean includeDeleted;

    ChatListPagingCallback(long lastUpdated, WSManager.WSManagerCallback callback, int count, boolean includeDeleted) {
        super();
        this.lastUpdated = lastUpdated;
        this.callback = callback;
        this.count = count;
        this.includeDeleted = includeDeleted;
    }

    /**
     * After finish querying web service of chat list data, we may want to try request new data or just
     * finish it.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            String chatResponse = response.getResponseString();
            ChatListObj object = NMJsonHelper.fromJson(chatResponse, ChatListObj.class);
            // The same parsed object goes to both the insert call and the page callback, which
            // later reads its chats and paging.
            object.insertAndGetMessage(this.lastUpdated, new ChatListPageCallback(this, object, this.lastUpdated, this.count, this.includeDeleted, this.callback, error, response));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
