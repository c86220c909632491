package com.lordetia.intouch.services;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.databases.PendingContactDAO;
import com.lordetia.intouch.objects.CompanyObj;

/**
 * This is the first step of a two-request chain. After it succeeds, pending contacts are fetched
 * before the caller hears anything.
 */
class PendingContactsCallback extends WSLoaderCallback {

    private final String discussionId;
    private final WSManager.WSManagerCallback callback;

    PendingContactsCallback(WSManager.WSManagerCallback callback, String discussionId) {
        super();
        this.callback = callback;
        this.discussionId = discussionId;
    }

    /**
     * After finish calling the web service, if error return that, if not, request the pending
     * contacts updated since the last stored one.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            PendingContactDAO pendingContactDAO = new PendingContactDAO();
            // Adding 1 skips the last stored entry itself. For example, a stored 1000 requests
            // changes from 1001 on.
            long lastUpdated = pendingContactDAO.getLastUpdated(CompanyObj.load().companyId) + 1;
            WSManager.getPendingContacts(lastUpdated, new PendingContactsRefreshCallback(this, this.discussionId, this.callback));
        } else
            WSManager.onFinishedCall(error, response, this.callback);
    }
}
