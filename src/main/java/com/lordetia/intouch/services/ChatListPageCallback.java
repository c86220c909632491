/*
 * Decides, once a page of chats has been inserted, whether to fetch another page or finish.
 * ChatListPagingCallback builds it with the parsed page and the original query values. onFinish
 * either repeats the query through WSManager.refreshChat with the next page number, or hands this
 * page's error and response to the caller.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.wsresponses.ChatListObj;
import com.lordetia.intouch.objects.wsresponses.ResultsPagingObj;

import java.util.ArrayList;

class ChatListPageCallback implements ChatListObj.Callback {

    final ChatListPagingCallback owner;
    private final ChatListObj obj;
    private final long lastUpdated;
    private final int count;
    private final boolean includeDeleted;
    private final WSManager.WSManagerCallback callback;
    private final WSError error;
    private final NMURLResponse response;

    ChatListPageCallback(ChatListPagingCallback owner, ChatListObj obj, long lastUpdated, int count, boolean includeDeleted, WSManager.WSManagerCallback callback, WSError error, NMURLResponse response) {
        super();
        this.owner = owner;
        this.obj = obj;
        this.lastUpdated = lastUpdated;
        this.count = count;
        this.includeDeleted = includeDeleted;
        this.callback = callback;
        this.error = error;
        this.response = response;
    }

    /**
     * If we get more data, then try to request for more if not, finish it.
     */
    @Override
    public void onFinish() {
        ArrayList<ChatObj> chats = this.obj.chats;
        // A lastUpdated of exactly 1 or an empty page skips paging and finishes at once.
        if (this.lastUpdated != 1L && chats.size() > 0) {
            ResultsPagingObj pagingObj = this.obj.paging;
            long lastUpdatedInList = chats.get(chats.size() - 1).getLastUpdated().getTime();
            // Paging continues only while the server reports pages left and the last chat is newer
            // than lastUpdated. For example, with lastUpdated 1000, a last chat at 1500 fetches
            // more, and one at 900 stops.
            if (!pagingObj.hasFinish() && lastUpdatedInList > this.lastUpdated) {
                // The return skips the onFinishedCall below for this page.
                WSManager.refreshChat(this.lastUpdated, this.count, pagingObj.nextPage(), this.includeDeleted, this.callback);
                return;
            }
        }

        WSManager.onFinishedCall(error, response, callback);
    }
}
