/*
 * Runs after one page of a chat's messages has been inserted and chooses between loading the next
 * page and finishing. It holds the parsed page plus the chat id, lastUpdated, count and
 * includeDeleted of the original query. A follow-up request through WSManager.refreshMessage
 * therefore repeats the same query with only the page changed.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.MessageObj;
import com.lordetia.intouch.objects.wsresponses.ChatMessageListObj;
import com.lordetia.intouch.objects.wsresponses.ResultsPagingObj;

import java.util.ArrayList;

class ChatMessagePageCallback implements ChatMessageListObj.Callback {

    final ChatMessagePagingCallback owner;
    private final ChatMessageListObj obj;
    private final long lastUpdated;
    private final String chatId;
    private final int count;
    private final boolean includeDeleted;
    private final WSManager.WSManagerCallback callback;
    private final WSError error;
    private final NMURLResponse response;

    ChatMessagePageCallback(ChatMessagePagingCallback owner, ChatMessageListObj obj, long lastUpdated, String chatId, int count, boolean includeDeleted, WSManager.WSManagerCallback callback, WSError error, NMURLResponse response) {
        super();
        this.owner = owner;
        this.obj = obj;
        this.lastUpdated = lastUpdated;
        this.chatId = chatId;
        this.count = count;
        this.includeDeleted = includeDeleted;
        this.callback = callback;
        this.error = error;
        this.response = response;
    }

    /**
     * Query the next page of chat messages while more remain, otherwise finish the job.
     */
    @Override
    public void onFinish() {
        ArrayList<MessageObj> objects = this.obj.chatMessages;
        // A lastUpdated of 1 or a page with no messages skips paging and goes straight to
        // finishing.
        if (this.lastUpdated != 1L && objects.size() > 0) {
            ResultsPagingObj pagingObj = this.obj.paging;
            long lastUpdatedInList = objects.get(objects.size() - 1).getLastUpdated().getTime();
            // More pages are fetched only while paging has not finished and the last message is
            // newer than lastUpdated. With lastUpdated 2000, a last message at 2500 continues, and
            // one at 2000 stops.
            if (!pagingObj.hasFinish() && lastUpdatedInList > this.lastUpdated) {
                // The return keeps this page from also calling onFinishedCall.
                WSManager.refreshMessage(this.chatId, this.lastUpdated, this.count, pagingObj.nextPage(), this.includeDeleted, this.callback);
                return;
            }
        }

        WSManager.onFinishedCall(error, response, callback);
    }
}
