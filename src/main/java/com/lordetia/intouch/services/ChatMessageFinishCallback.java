/*
 * Ends a non-paged chat message load: after the parsed message list's insert step reports
 * finishing, onFinish passes the error and response captured by ChatMessageLoadCallback,
 * unchanged, to the caller's callback via WSManager.onFinishedCall.
 */
package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.wsresponses.ChatMessageListObj;

class ChatMessageFinishCallback implements ChatMessageListObj.Callback {

    final ChatMessageLoadCallback owner;
    private final WSError error;
    private final NMURLResponse response;
    private final WSManager.WSManagerCallback callback;

    ChatMessageFinishCallback(ChatMessageLoadCallback owner, WSError error, NMURLResponse response, WSManager.WSManagerCallback callback) {
        super();
        this.owner = owner;
        this.error = error;
        this.response = response;
        this.callback = callback;
    }

    /**
     * Finish the job and forward to caller.
     */
    @Override
    public void onFinish() {
        WSManager.onFinishedCall(this.error, this.response, this.callback);
    }
}
