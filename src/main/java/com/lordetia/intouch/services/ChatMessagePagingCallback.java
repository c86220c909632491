/*
 * Handles the response of a paged chat message request. On success the JSON becomes a
 * ChatMessageListObj, which is inserted with a ChatMessagePageCallback carrying the chat id and
 * query values so it can request the next page. On error the caller's callback gets the error at
 * once.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.ChatMessageListObj;

class ChatMessagePagingCallback extends WSLoaderCallback {

    private final WSManager.WSManagerCallback callback;
    private final long lastUpdated;
    private final String chatId;
    private final int count;
    private final boolean includeDeleted;

    ChatMessagePagingCallback(WSManager.WSManagerCallback callback, long lastUpdated, String chatId, int count, boolean includeDeleted) {
        super();
        this.callback = callback;
        this.lastUpdated = lastUpdated;
        this.chatId = chatId;
        this.count = count;
        this.includeDeleted = includeDeleted;
    }

    /**
     * Sometimes, after finish loading, we need to query for more data before finish, the callback
     * is using for that.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            String chatResponse = response.getResponseString();
            ChatMessageListObj object = NMJsonHelper.fromJson(chatResponse, ChatMessageListObj.class);
            // The parsed object is shared with the page callback, which reads its messages and
            // paging once insertion reports finishing.
            object.insertAndGetMedia(new ChatMessagePageCallback(this, object, this.lastUpdated, this.chatId, this.count, this.includeDeleted, this.callback, error, response));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
