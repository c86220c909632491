package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.ChatMessageListObj;

/**
 * A single message load with no paging. The messages are stored before the caller is notified.
 */
class ChatMessageLoadCallback extends WSLoaderCallback {

    private final WSManager.WSManagerCallback callback;

    ChatMessageLoadCallback(WSManager.WSManagerCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * After request web service is finished, we need to insert or update the messages, this
     * is done before forward the call back to client caller.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            String chatResponse = response.getResponseString();
            ChatMessageListObj object = NMJsonHelper.fromJson(chatResponse, ChatMessageListObj.class);
            // The caller is notified from ChatMessageFinishCallback once insertion completes, not
            // from this method.
            object.insertAndGetMedia(new ChatMessageFinishCallback(this, error, response, callback));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
