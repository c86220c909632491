/*
 * Completes a non-paged chat list load: ChatListLoadCallback passes one of these to the parsed
 * list's insert step, and when that step reports finishing, onFinish passes the stored error and
 * response unchanged to the caller's callback through WSManager.onFinishedCall.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.ChatListObj;

class ChatListFinishCallback implements ChatListObj.Callback {

    final ChatListLoadCallback owner;
    private final WSError error;
    private final NMURLResponse response;
    private final WSManager.WSManagerCallback callback;

    ChatListFinishCallback(ChatListLoadCallback owner, WSError error, NMURLResponse response, WSManager.WSManagerCallback callback) {
        super();
        this.owner = owner;
        this.error = error;
        this.response = response;
        this.callback = callback;
    }

    /**
     * Forward to callback after the chats are inserted.
     */
    @Override
    public void onFinish() {
        WSManager.onFinishedCall(this.error, this.response, this.callback);
    }
}
