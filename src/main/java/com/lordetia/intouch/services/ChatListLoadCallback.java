package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.ChatListObj;

/**
 * A single chat list load with no paging. It stores one response, then notifies the caller.
 */
class ChatListLoadCallback extends WSLoaderCallback {

    private final WSManager.WSManagerCallback callback;

    ChatListLoadCallback(WSManager.WSManagerCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * After finish calling web service, then check if we have error or not, if we got error
     * forward the call to send error via callback.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            String chatResponse = response.getResponseString();
            ChatListObj object = NMJsonHelper.fromJson(chatResponse, ChatListObj.class);
            // The caller is notified from ChatListFinishCallback only after insertion finishes,
            // not here.
            object.insertAndGetMessage(new ChatListFinishCallback(this, error, response, callback));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
