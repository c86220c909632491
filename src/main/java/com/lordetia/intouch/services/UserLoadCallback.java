package com.lordetia.intouch.services;

import android.content.Context;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the load-user response. The caller's callback is called once, on both the success and
 * error paths, after the user and any company data are stored.
 */
class UserLoadCallback extends WSLoaderCallback {

    private final Context context;
    private final WSManager.WSManagerCallback callback;

    UserLoadCallback(WSManager.WSManagerCallback callback, Context context) {
        super();
        this.callback = callback;
        this.context = context;
    }

    /**
     * After finish calling load user WS, check if we got error or not to refuse/proceed otherwise
     * and save the user.
     *
     * When a company is loaded, the stored mood icons and favorites are replaced from the response,
     * then the media of each mood icon is requested.
     */
    @Override
    public void onFinished(WSError error, NMURLResponse response) {
        if (!error.hasError()) {
            String userKeyResponse = response.getResponseString();
            UserObj userObj = NMJsonHelper.fromJson(userKeyResponse, UserObj.class);
            UserObj.save(userObj);

            // Mood icons and favorites are refreshed only when a company is stored. Otherwise only
            // the user is saved.
            if (CompanyObj.load() != null) {
                AuthObj authObj = AuthObj.load();
                // The lists are cleared before parsing. If "moodIcons" is absent, the icon list
                // stays empty and "favorites" is still read.
                authObj.moodIcons.clear();
                authObj.favorites.clear();
                try {
                    JSONObject json = new JSONObject(userKeyResponse);
                    JSONArray moodIcons = json.optJSONArray("moodIcons");
                    if (moodIcons != null)
                        for (int i=0; i<moodIcons.length(); i++)
                            authObj.moodIcons.add(moodIcons.getString(i));

                    JSONArray favorites = json.getJSONArray("favorites");
                    for (int i=0; i<favorites.length(); i++)
                        authObj.favorites.add(favorites.getString(i));
                } catch (JSONException e) {
                    // Missing or malformed lists keep whatever was read so far.
                } catch (Exception ex) {

                }

                // The lists are saved even when parsing stopped early, so an icon list read before
                // a failure is kept.
                AuthObj.save(authObj);

                // One media request is sent per mood icon. The caller below is notified without
                // waiting for them.
                for (String mediaId : authObj.moodIcons)
                    WSManager.getMediaInfor(mediaId, new MoodIconMediaCallback(this, context));
            }
        }

        WSManager.onFinishedCall(error, response, this.callback);
    }
}
