/*
 * Wraps each web-service call the app makes as a static method. Each method builds a URL and JSON
 * body from the saved company, login and user (CompanyObj.load(), AuthObj.load(), UserObj.load()),
 * sends it through a new WSLoader and returns that loader at once. On success many methods parse
 * the reply and write it to the local DAOs or the saved login before answering. Every answer goes
 * through onFinishedCall, which posts the caller's WSManagerCallback onto the main executor. The
 * paged refresh methods call themselves for each further page and answer only after the last one.
 * getInitialData starts four inserts that share a countdown, so its callback fires once, after the
 * last of them ends.
 */
package com.lordetia.intouch.services;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMCacheManager;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.galdaro.nmcorekit.libs.network.NMWSLoader;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.ExpiredActivity;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.ChatDAO;
import com.lordetia.intouch.databases.CommentDAO;
import com.lordetia.intouch.databases.CompanyDAO;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.databases.GroupDAO;
import com.lordetia.intouch.databases.MediaDAO;
import com.lordetia.intouch.databases.PendingContactDAO;
import com.lordetia.intouch.databases.RequestedDAO;
import com.lordetia.intouch.databases.UserCompanyDAO;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.fragments.NewChatFragment;
import com.lordetia.intouch.helpers.BadgeHelper;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.CommentObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.GroupObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.MessageObj;
import com.lordetia.intouch.objects.PendingContactObj;
import com.lordetia.intouch.objects.RequestedObj;
import com.lordetia.intouch.objects.UserCompanyObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.wsresponses.AddCommentObj;
import com.lordetia.intouch.objects.wsresponses.ChatListObj;
import com.lordetia.intouch.objects.wsresponses.ChatMessageListObj;
import com.lordetia.intouch.objects.wsresponses.CommentListObj;
import com.lordetia.intouch.objects.wsresponses.ContactListObj;
import com.lordetia.intouch.objects.wsresponses.DeviceObj;
import com.lordetia.intouch.objects.wsresponses.DiscussionListObj;
import com.lordetia.intouch.objects.wsresponses.DiscussionUserRequestsListObj;
import com.lordetia.intouch.objects.wsresponses.GroupListObj;
import com.lordetia.intouch.objects.wsresponses.InappropriateFlagObj;
import com.lordetia.intouch.objects.wsresponses.InviteUserObj;
import com.lordetia.intouch.objects.wsresponses.PendingContactResponseObj;
import com.lordetia.intouch.objects.wsresponses.ResultsPagingObj;
import com.lordetia.intouch.objects.wsresponses.UserCompany;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * WSManager has no fields of its own. Every request reads the company, login and user ids fresh
 * from the saved objects when it is built, so a change to those objects affects only requests
 * started afterwards.
 */
public class WSManager {
    /**
     * Receives the outcome of every request in this class on the main executor. Callers should
     * check error before reading response, because the parsed objects some methods attach with
     * setObject are added only when the request succeeded.
     */
    public interface WSManagerCallback {
        void onFinished(WSError error, NMURLResponse response);
    }

    /**
     * The single exit point for the whole class. Whatever thread the loader finished on, the
     * caller's callback runs later as a task on the main executor, so callbacks may update views
     * directly.
     */
    static void onFinishedCall(final WSError error, final NMURLResponse response, final WSManagerCallback callback) {
        NMExecutorManager.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A null callback is accepted and the result is simply dropped. getComment relies
                // on this when it starts getMediaInfor for attachments with no listener.
                if (callback != null) {
                    callback.onFinished(error, response);
                }
            }
        });
    }


    /**
     * Shows the error's message in a MxTAlertBuilder dialog with one OK button. The context is
     * used both to build the dialog and, when the session has expired, to start ExpiredActivity,
     * so it must be one that can show a dialog.
     */
    public static void showErrorMessage(WSError error, Context context) {
        MxTAlertBuilder dialog = new MxTAlertBuilder(context);
        dialog.setMessage(error.getErrorMessage()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The expiry check runs only when the positive button is pressed, and it ignores
                // letter case. Any other error code just closes the dialog.
                if(error.getErrorCode().equalsIgnoreCase("AUTH_TOKEN_EXPIRED")){
                    Intent intent = new Intent(context, ExpiredActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    /**
     * Uploads one local file to the company's media service as a multipart POST. On success it
     * stores the returned MediaObj in MediaDAO, with the argument values copied onto it, and
     * attaches it to the response under MediaObj's class name.
     */
    public static WSLoader uploadMedia(final Context context, final File file, final MediaObj.MediaAttachmentType attachmentMediaType,
                                       final MediaObj.MediaObjectType mediaObjectType, final MediaObj.MediaType mediaType,
                                       final WSManagerCallback callback) {
        // The media host touchMediaUrl is used here, not companyUrl. The format adds no separator,
        // so the stored base must already end with one: base B and company C give B followed by
        // companies/C/media.
        final String url = String.format("%scompanies/%s/media",
                CompanyObj.load().touchMediaUrl,
                CompanyObj.load().companyId);

        ContentType contentType;
        // The part's content type comes only from mediaType, never from the file itself. IMAGE is
        // labelled image/jpeg and VIDEO video/mov, and every other type falls back to
        // application/octet-stream.
        switch (mediaType) {
            case IMAGE: {
                contentType = ContentType.create("image/jpeg");
                break;
            }
            case VIDEO: {
                contentType = ContentType.create("video/mov");
                break;
            }
            default: {
                contentType = ContentType.create("application/octet-stream");
                break;
            }
        }

        HashMap<String, String> headerFields = new HashMap<String, String>();
        // The three headers carry the enum constant names. object-id is the file's name, the same
        // value later stored as media.objectId, so the header and the local record agree.
        headerFields.put("attachment-type", attachmentMediaType.name());
        headerFields.put("object-type", mediaObjectType.name());
        headerFields.put("object-id", file.getName());

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        // The part is named file and sends the local file name as its filename, with the content
        // type chosen above.
        entity.addPart("file", new FileBody(file, contentType, file.getName()));

        final WSLoader loader = new WSLoader();
        loader.multipartPost(url, entity, headerFields,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            MediaObj media = NMJsonHelper.fromJson(body, MediaObj.class);
                            // These four fields are taken from the request's arguments, not from
                            // the reply, so whatever the body held for them is overwritten before
                            // the row is saved.
                            media.objectId = file.getName();
                            media.attachmentMediaType = attachmentMediaType.name();
                            media.mediaType = mediaType.name();
                            media.objectType = mediaObjectType.name();
                            // cacheFile runs before the insert, so any field it sets on media is
                            // part of the stored row.
                            media.cacheFile(context, file);
                            new MediaDAO().insert(media);

                            // Callers read the uploaded record back with response.getObject under
                            // MediaObj.class.getName(), the same key as here.
                            response.setObject(MediaObj.class.getName(), media);
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        // The loader is returned at once. The upload finishes later, through the callback.
        return loader;
    }

    /**
     * Fetches one media record's metadata by id and stores it in MediaDAO. It is also started
     * without a callback from getComment and, through MoodIconMediaCallback, from getUserInfo.
     */
    public static WSLoader getMediaInfor(final String mediaId, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%scompanies/%s/media/%s",
                CompanyObj.load().touchMediaUrl,
                CompanyObj.load().companyId,
                mediaId);

        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            MediaObj media = NMJsonHelper.fromJson(body, MediaObj.class);
                            // A body that does not parse gives no insert. The response key is
                            // still set, to null, so callers must check the object they read back.
                            if (media != null) {
                                // The row is keyed by the id the caller asked for, whatever id the
                                // body carried.
                                media.mediaId = mediaId;
                                new MediaDAO().insert(media);
                            }
                            response.setObject(MediaObj.class.getName(), media);
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Asks the media service to validate one media item with a body-less PUT and returns the token
     * from the reply.
     */
    public static WSLoader getMediaToken(final String mediaId, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%scompanies/%s/media/%s/mvalidate",
                CompanyObj.load().touchMediaUrl,
                CompanyObj.load().companyId,
                mediaId);

        loader.put(url, null, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            try {
                                // The token is attached under the key Token. If the reply has no
                                // token field, the JSONException is only printed: the callback
                                // still reports no error but finds no Token object.
                                String body = new JSONObject(response.getResponseString()).getString("token");
                                response.setObject("Token", body);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Tells the media service that the logged-in user has viewed a media item. Nothing is stored
     * locally.
     */
    public static WSLoader setMediaViewed(String mediaId, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%scompanies/%s/media/%s/viewstatus",
                CompanyObj.load().touchMediaUrl,
                CompanyObj.load().companyId,
                mediaId);

        JSONObject json = new JSONObject();
        // The body is built before the request is sent. If building it throws, no request goes out
        // and the callback is never called, although the loader is still returned.
        try {
            json.put("viewStatus", "VIEWED");
            json.put("participantId", AuthObj.load().userId);

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Fetches a URL on the download executor instead of the default one. When cache is true and
     * the fetch succeeds, the raw body is stored in NMCacheManager under the response's URL.
     */
    public static WSLoader downloadFile(final String url,
                                        final int identifier,
                                        final boolean cache,
                                        final WSManagerCallback callback) {
        // The download executor keeps large transfers apart from the loaders the other methods
        // create with the default constructor.
        final WSLoader loader = new WSLoader(NMExecutorManager.getDownloadExecutor());
        // identifier is passed to the loader together with the request. Nothing in this class
        // reads it.
        loader.get(url, null, identifier,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        // Failed fetches are never cached. Successful ones are cached before the
                        // callback runs, so the callback can already read the cached copy.
                        if (cache && !error.hasError()) {
                            NMCacheManager.getInstance().storeCacheURL(response.getResponseBody(), response.getUrl());
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Loads a bitmap with Glide and sets it on imageView. Nothing happens when the URL is null or
     * empty, so the view keeps whatever image it already shows.
     */
    public static void downloadImage(final String avatarURL, final ImageView imageView) {
        if (avatarURL == null || avatarURL.isEmpty()) {
            return;
        }

        // Glide's get() blocks until the image is loaded, so the whole load runs as a task on the
        // download executor.
        NMExecutorManager.getDownloadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The application context ties the Glide request to the app, not to the view's
                    // screen. If loading is interrupted or fails, the exception is swallowed and
                    // the view is left unchanged.
                    final Bitmap bmp = Glide.
                            with(imageView.getContext().getApplicationContext()).
                            load(avatarURL).
                            asBitmap().
                            into(-1, -1).
                            get();
                    // The bitmap is set back on the main executor, because Android views may only
                    // be changed on the UI thread.
                    NMExecutorManager.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bmp);
                        }
                    });
                } catch (InterruptedException | ExecutionException ignore) { }
            }
        });
    }

    /**
     * Receives a decoded bitmap on the main executor from the second downloadImage.
     */
    public interface DownloadImageCallback {
        public void onDownloadComplete(Bitmap bmp);
    }

    /**
     * Same blocking Glide load as the first downloadImage, but the bitmap goes to the callback
     * instead of the view. imageView is used only for its context.
     */
    public static void downloadImage(final String avatarURL, final ImageView imageView, final DownloadImageCallback downloadImageCallback) {
        // With a null or empty URL, or a failed load, the callback is never called. Callers must
        // not wait on it to clear a loading state.
        if (avatarURL == null || avatarURL.isEmpty()) {
            return;
        }

        NMExecutorManager.getDownloadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bmp = Glide.
                            with(imageView.getContext().getApplicationContext()).
                            load(avatarURL).
                            asBitmap().
                            into(-1, -1).
                            get();
                    NMExecutorManager.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // No null check is made here, so a callback is required whenever the
                            // URL is not empty.
                            downloadImageCallback.onDownloadComplete(bmp);
                        }
                    });
                } catch (InterruptedException | ExecutionException ignore) { }
            }
        });
    }

    /**
     * Looks up a company's app configuration by the company URL the user entered. On success it
     * stores the parsed CompanyObj in CompanyDAO. It does not call CompanyObj.save.
     */
    public static WSLoader getCompanyInfo(String companyUrl, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/companies/%s/appconfigdata", companyUrl);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            CompanyObj company = NMJsonHelper.fromJson(response.getResponseString(), CompanyObj.class);
                            // fixUrl runs before the insert, so the stored row holds the URLs
                            // after fixUrl has run.
                            company.fixUrl();
                            new CompanyDAO().insert(company);
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Asks the service to set up a company for the given email. On success it stores the company
     * and adds a membership for it to the saved login.
     */
    public static WSLoader addCompanySelf(String email, final WSManagerCallback callback) {
        String url = "https://api.example/company-domain//companies/setup/self";

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            json.put("email", email);

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            if (!error.hasError()) {
                                CompanyObj company = NMJsonHelper.fromJson(response.getResponseString(), CompanyObj.class);
                                new CompanyDAO().insert(company);

                                // The membership is appended to auth.userCompanies without
                                // checking for one that already exists. Calling this twice for the
                                // same company leaves two MEMBER entries until getUserCompanies
                                // replaces the list.
                                AuthObj auth = AuthObj.load();

                                UserCompany userCompany = new UserCompany();
                                userCompany.companyCode = company.companyId;
                                userCompany.userCompanyStatus = UserCompany.UserCompanyStatus.MEMBER.name();

                                auth.userCompanies.add(userCompany);
                                AuthObj.save(auth);
                            }
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Registers an email address with a display mode. Nothing is stored locally. The caller's
     * callback gets the raw response.
     */
    public static WSLoader register(String email, String displaymode, final WSManagerCallback callback) {
        String url = "https://api.example/company-domain/register";

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            // Locale.ROOT makes lowercasing the same on every device. A locale-specific rule, such
            // as the Turkish dotless i, would send a different email string. login, validateAuth
            // and forgotPassword lowercase the same way.
            json.put("email", email.toLowerCase(Locale.ROOT));
            json.put("displayMode", displaymode);

            loader.post(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Fetches a user's profile and spreads it through local state. It upserts the user in UserDAO
     * and merges it into the saved login. When a company is saved, it also stores the company
     * name, requests the mood icon media and preloads the avatar. The same id fills both the path
     * and the requestedby query value.
     */
    public static WSLoader getUserInfo(final Context context, String requestedUserId, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s?requestedby=%s", requestedUserId, requestedUserId);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            UserObj user = NMJsonHelper.fromJson(body, UserObj.class);

                            //insert into db
                            UserDAO dao = new UserDAO();
                            // This is an upsert: a row found by userId is updated, otherwise a new
                            // one is inserted.
                            if (dao.get(user.userId) != null) {
                                dao.update(user);
                            }
                            else {
                                dao.insert(user);
                            }

                            // update auth
                            AuthObj auth = AuthObj.load();
                            // The fetched user is folded into the saved login before it is saved,
                            // so later AuthObj.load() calls see the new values.
                            auth.grabInformation(user, true);
                            AuthObj.save(auth);

                            // save company name
                            // Right after a login no company is stored yet: the launcher picks it later.
                            final CompanyObj company = CompanyObj.load();
                            // Only the company name is saved inside this branch. The mood icon
                            // requests and the avatar preload are inside it as well, so none of
                            // them happen while no company is stored.
                            if (company != null) {
                            company.companyName = user.companyName;
                            CompanyObj.save(company);

                            // The media of each of the login's mood icons is requested and downloaded.
                            for (String mediaId : auth.moodIcons)
                                getMediaInfor(mediaId, new MoodIconMediaCallback(null, context));

                            // The avatar, if any, is preloaded into Glide's cache without waiting
                            // for it, on the main thread as Glide requires. The callback fires
                            // regardless of that load.
                            if (user.getAvatarURL(company) != null) {
                                // GlideUrl is built on the loader's thread. Only the preload call
                                // itself is moved to the main executor.
                                final GlideUrl glideUrl = new GlideUrl(user.getAvatarURL(company));
                                NMExecutorManager.getMainExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Glide.with(context.getApplicationContext()).load(glideUrl).preload();
                                    }
                                });
                            }
                            }
                        }
                        // The callback does not wait for the mood icon requests or the avatar
                        // preload started above.
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Fetches the companies the logged-in user belongs to. The body is parsed as an AuthObj only
     * to take its userCompanies list.
     */
    public static WSLoader getUserCompanies(final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s/companylist", AuthObj.load().userId);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            AuthObj authObj = NMJsonHelper.fromJson(body, AuthObj.class);
                            AuthObj saveAuth = AuthObj.load();
                            // The saved list is replaced, not merged, so entries added locally,
                            // for example by addCompanySelf, are dropped if the server omits them.
                            saveAuth.userCompanies = authObj.userCompanies;
                            AuthObj.save(saveAuth);
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Same replacement as getUserCompanies, from a different path, followed by a refresh of the
     * app badge.
     */
    public static WSLoader getUserCompaniesV2(final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s/mycompanylist", AuthObj.load().userId);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            AuthObj authObj = NMJsonHelper.fromJson(body, AuthObj.class);
                            AuthObj saveAuth = AuthObj.load();
                            saveAuth.userCompanies = authObj.userCompanies;
                            AuthObj.save(saveAuth);

                            // The badge count is computed from a fresh AuthObj.load(), so it
                            // reflects the list just saved.
                            BadgeHelper.INSTANCE.setBadgeNumber(AuthObj.load().getUnreadAllCompanies());
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Lists the logged-in user's registered devices. adminUserId goes only into the requestedby
     * query value. Nothing is stored; callers parse the response themselves.
     */
    public static WSLoader getUserDevices(final String adminUserId, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s/devices?requestedby=%s",
                AuthObj.load().userId, adminUserId);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Removes one of the logged-in user's devices, identified by its token in the path, with an
     * HTTP DELETE. Nothing local changes.
     */
    public static WSLoader removeUserDevice(String token, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s/devices/%s/remove", AuthObj.load().userId, token);

        WSLoader loader = new WSLoader();
        loader.delete(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Sets the logged-in user's current status on the server and, on success, in every local copy.
     */
    public static WSLoader updateStatus(final String status, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s/status", AuthObj.load().userId);

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            json.put("currentStatus", status);
            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            if (!error.hasError()) {
                                // The saved UserObj is updated, not the saved AuthObj. The same
                                // user object is then written to UserDAO, so both local copies
                                // agree.
                                UserObj user = UserObj.load();
                                user.currentStatus = status;
                                UserObj.save(user);
                                new UserDAO().update(user);

                                // A USER_INFOR refresh broadcast goes out after both writes, so
                                // anything refreshing on it reads the new status.
                                BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.USER_INFOR);
                            }
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Pages through the company's user directory. It stores each page's users and their company
     * links, then requests the next page until paging ends. Only the first page's loader is
     * returned; later pages run on loaders the caller never sees.
     */
    public static WSLoader getContactList(final long lastUpdated,
                                          final int count,
                                          final int page,
                                          final WSManagerCallback callback) {
        long lastUpdatedSeconds = lastUpdated;
        // Values above 1 are treated as milliseconds and sent as seconds: 1700000000000 becomes
        // 1700000000. The values 0 and 1 are sent unchanged.
        if (lastUpdatedSeconds > 1) {
            lastUpdatedSeconds = lastUpdatedSeconds / 1000;
        }
        String url = String.format("%scompanies/%s/users?lastupdated=%s&count=%s&page=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                lastUpdatedSeconds,
                count,
                page);
        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            ContactListObj contactListObj = NMJsonHelper.fromJson(body, ContactListObj.class);

                            ArrayList<UserObj> users = contactListObj.users;
                            // An empty page ends the chain at once without checking paging, so the
                            // callback receives that empty page's response.
                            if (!users.isEmpty()) {
                                new UserDAO().insert(users);

                                final ArrayList<UserCompanyObj> list = new ArrayList<>();
                                for (UserObj user : users) {
                                    list.add(new UserCompanyObj(user.userId));
                                }
                                // A UserCompanyObj is created for every user on the page, built
                                // from the user id alone, and saved alongside the users.
                                new UserCompanyDAO().insert(list);

                                ResultsPagingObj paging = contactListObj.resultsPaging;
                                // Each further page passes on the original lastUpdated, which is
                                // converted again the same way, together with count and callback.
                                // The callback fires only once, with the last page's response, or
                                // with the first error.
                                if (!paging.hasFinish()) {
                                    getContactList(lastUpdated, count, paging.nextPage(), callback);
                                } else {
                                    onFinishedCall(error, response, callback);
                                }
                            } else {
                                onFinishedCall(error, response, callback);
                            }
                        } else {
                            onFinishedCall(error, response, callback);
                        }
                    }
                });
        return loader;
    }

    /**
     * Fetches the logged-in user's sent invites changed since lastUpdated. Completed invites are
     * removed from PendingContactDAO and open ones are stored. lastUpdated is sent as given, with
     * no seconds conversion.
     */
    public static WSLoader getPendingContacts(final long lastUpdated, final WSManagerCallback callback) {
        // The requestor id comes from the saved UserObj, not from AuthObj as most other requests
        // use.
        String url = String.format("%sinvite/%s?requestorid=%s&lastupdated=%s", CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                UserObj.load().userId,
                lastUpdated);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new NMWSLoader.NMWSLoaderCallback<WSError>() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            PendingContactResponseObj obj = NMJsonHelper.fromJson(body, PendingContactResponseObj.class);
                            if (obj != null && obj.invitedUsers != null) {
                                ArrayList<PendingContactObj> addList = new ArrayList<>();
                                for (PendingContactObj pending : obj.invitedUsers) {
                                    // Completed invites are deleted one at a time by id. Open ones
                                    // are collected and inserted in one batch, and only when there
                                    // is at least one.
                                    if (pending.complete) {
                                        new PendingContactDAO().delete(pending.id);
                                    } else {
                                        addList.add(pending);
                                    }
                                }
                                if (!addList.isEmpty()) {
                                    new PendingContactDAO().insert(addList);
                                }
                            }
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Creates a group owned by the logged-in user. From the new group id in the reply it builds
     * and stores a local GroupObj, which it attaches to the response under GroupObj's class name.
     */
    public static WSLoader createNewGroup(final String groupName, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/groups", CompanyObj.load().companyUrl, CompanyObj.load().companyId, AuthObj.load().userId);

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            json.put("title", groupName);
            loader.post(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            if (!error.hasError()) {
                                String body = response.getResponseString();
                                try {
                                    // If the reply has no groupId, the JSONException is only
                                    // printed. The callback still reports no error, but no group
                                    // is stored or attached.
                                    String groupId = new JSONObject(body).getString("groupId");
                                    GroupObj group = new GroupObj();
                                    group.groupId = groupId;
                                    group.title = groupName;
                                    // The creation time is the device's current time, not a value
                                    // from the server.
                                    group.created = Calendar.getInstance().getTime();
                                    new GroupDAO().insert(group);

                                    response.setObject(GroupObj.class.getName(), group);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Fetches all of the user's groups changed since lastUpdated, deleted ones included, in a
     * single request. The page size of 5000 and page 0 are fixed, so there is no paging loop.
     */
    public static WSLoader getGroups(final long lastUpdated, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/groups?lastupdated=%s&count=%s&page=%s&includedeleted=true",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                lastUpdated,
                5000, 0);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            GroupListObj obj = NMJsonHelper.fromJson(body, GroupListObj.class);
                            new GroupDAO().insert(obj.userGroups);

                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Adds a single user to a group with a body-less PUT whose path ends in that user's id.
     * Nothing local changes; the group rows are rewritten by the next getGroups or refreshGroup.
     */
    public static WSLoader addMemberToGroup(String groupID, String userID, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/groups/%s/groupusers/%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                groupID,
                userID);

        WSLoader loader = new WSLoader();
        loader.put(url, null, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });

        return loader;
    }

    /**
     * Adds several users at once by sending their ids as the participantIds array to the
     * groupusers/add path.
     */
    public static WSLoader addMemberToGroup(String groupID, ArrayList<String> arrUserID, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/groups/%s/groupusers/add",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                groupID);

        WSLoader loader = new WSLoader();

        try {
            JSONArray array = new JSONArray();
            // An empty list still sends a request, with an empty participantIds array.
            for (String id : arrUserID) {
                array.put(id);
            }

            JSONObject json = new JSONObject();
            json.put("participantIds", array);

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Removes a user from a group with an HTTP DELETE on the same path the single-user add uses.
     * GroupDAO is not touched.
     */
    public static WSLoader deleteMemberFromGroup(String groupID, String userID, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/groups/%s/groupusers/%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                groupID,
                userID);

        WSLoader loader = new WSLoader();
        loader.delete(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Deletes a whole group on the server. The local row stays until a later group fetch, which
     * asks for deleted groups too.
     */
    public static WSLoader deleteGroup(String groupID, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/groups/%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                groupID);

        WSLoader loader = new WSLoader();
        loader.delete(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Renames a group by sending the new title in a PUT to the group's path. The local title is
     * not changed here.
     */
    public static WSLoader renameGroup(String groupID, String groupName, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/groups/%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                groupID);

        WSLoader loader = new WSLoader();
        JSONObject json = new JSONObject();
        try {
            json.put("title", groupName);

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Marks a user as a favourite of the logged-in user with a body-less PUT. removeFavorite uses
     * the same path with remove in place of add.
     */
    public static WSLoader addFavorite(String userID, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/add/%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                userID);

        WSLoader loader = new WSLoader();
        loader.put(url, null, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Clears a favourite. The change is not written to any local table.
     */
    public static WSLoader removeFavorite(String userID, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/remove/%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                userID);

        WSLoader loader = new WSLoader();
        loader.put(url, null, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Stores a note about another user. The path carries the logged-in user's id, while the body's
     * userId names the user the note is about.
     */
    public static WSLoader addNote(String userId, String note, final WSManagerCallback callback) {
        String url = String.format("%s/users/%s/notes",
                CompanyObj.load().companyUrl,
                AuthObj.load().userId);

        WSLoader loader = new WSLoader();
        try {
            JSONObject json = new JSONObject();
            json.put("noteContent", note);
            json.put("userId", userId);

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Points a user's avatar at an uploaded media id. The id travels in the imageid query value,
     * and the POST body is empty.
     */
    public static WSLoader updateAvatarId(String userId, String mediaId, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s?imageid=%s", userId, mediaId);

        WSLoader loader = new WSLoader();
        loader.post(url, "", null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Registers this device for push notifications for the given user. The body is a DeviceObj
     * built from the context, with the push token set on it.
     */
    public static WSLoader addDevice(final Context context, String userId, final String token, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s/devices/register", userId);

        WSLoader loader = new WSLoader();

        // DeviceObj reads its fields from the context. Only pushNotificationToken is set here
        // before the object is turned into JSON.
        DeviceObj device = new DeviceObj(context);
        device.pushNotificationToken = token;
        String body = NMJsonHelper.toJson(device);

        loader.put(url, body, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Sends the whole user object as the new profile. On success the same local object, not a
     * server copy, is written to UserDAO.
     */
    public static WSLoader updateUserInfor(final UserObj user, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s", user.userId);

        WSLoader loader = new WSLoader();

        String content = NMJsonHelper.toJson(user);
        loader.put(url, content, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            // The DAO write comes before the USER_INFOR broadcast, so listeners
                            // refreshing on it read the new values.
                            new UserDAO().update(user);
                            BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.USER_INFOR);
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Sends a caller-built JSON body as the profile update. Unlike the UserObj overload, nothing
     * is written locally and no broadcast is sent.
     */
    public static WSLoader updateUserInfor(String userId, String body, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain/users/%s", userId);

        WSLoader loader = new WSLoader();
        loader.put(url, body, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Invites one or more people into a chat or a discussion in the current company. On success it
     * raises the discussion's exposure count by 1 when a discussionId was given, and then hands
     * the result to PendingContactsCallback.
     */
    public static WSLoader inviteUser(String chatId, final String discussionId, String message, ArrayList<InviteUserObj> inviteList, final WSManagerCallback callback) {
        String url = "https://api.example/company-domain/users/invite";

        WSLoader loader = new WSLoader();

        try {
            JSONObject json = new JSONObject();

            // inviteeUserId is filled with the logged-in user's id.
            json.put("inviteeUserId", AuthObj.load().userId);
            // A null message is sent as an empty string. A null chatId or discussionId leaves that
            // key out of the body altogether.
            json.put("message", message == null ? "" : message);
            json.put("companyCode", CompanyObj.load().companyId);

            if (chatId != null) {
                json.put("chatId", chatId);
            }
            if (discussionId != null) {
                json.put("discussionId", discussionId);
            }

            JSONArray array = new JSONArray();
            for (int i = 0; i < inviteList.size(); i++) {
                // Each InviteUserObj is turned into a JSON string and parsed back, so it is nested
                // as an object in the inviteUsers array rather than as a string.
                JSONObject invite = new JSONObject(NMJsonHelper.toJson(inviteList.get(i)));
                array.put(invite);
            }
            json.put("inviteUsers", array);

            loader.post(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            if (!error.hasError()) {
                                // The exposure count rises by 1 per request, not by the number of
                                // people invited.
                                if (discussionId != null) {
                                    new DiscussionDAO().addExposureCount(discussionId, 1);
                                }
                            }
                            // This path does not use onFinishedCall. PendingContactsCallback gets
                            // the error, the response, the caller's callback and the discussionId
                            // directly, on the loader's thread.
                            new PendingContactsCallback(callback, discussionId).onFinished(error, response);
                        }
                    });
            // Both return statements hand back the same loader. The one after the catch is reached
            // only when building the body failed and no request was sent.
            return loader;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Activates an account with the emailed code and a chosen password. The code and the
     * lowercased email go in the query, and the password goes in the JSON body. Nothing is stored
     * locally.
     */
    public static WSLoader validateAuth(String email, String activationCode, String password, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        final String url = String.format("https://api.example/company-domain/validateauth/v3?authcode=%s&useremail=%s",
                activationCode,
                email.toLowerCase(Locale.ROOT));
        try {
            JSONObject json = new JSONObject();
            json.put("password", password);

            loader.post(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Logs in with email and password. On success the whole saved AuthObj is replaced by the
     * parsed reply, and most other requests read their user id from it.
     */
    public static WSLoader login(String email, String password, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        final String url = "https://api.example/company-domain/users/login";

        JSONObject json = new JSONObject();
        try {
            json.put("email", email.toLowerCase(Locale.ROOT));
            json.put("password", password);

            loader.post(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            if (!error.hasError()) {
                                AuthObj auth = NMJsonHelper.fromJson(response.getResponseString(), AuthObj.class);
                                // The login is saved before the callback runs, so code started
                                // from the callback already sees the new user id.
                                AuthObj.save(auth);
                            }

                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Fetches the terms-of-service document with the given id. The body is left for the caller to
     * parse.
     */
    public static WSLoader getTOS(String tosUUID, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        final String url = String.format("https://api.example/company-domain/tos/%s", tosUUID);
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Records the logged-in user's answer to a terms-of-service document.
     */
    public static WSLoader acceptTOS(String tosUUID, boolean accept, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        final String url = String.format("https://api.example/company-domain/users/%s/tos/%s", AuthObj.load().userId, tosUUID);
        try {
            JSONObject json = new JSONObject();
            // true is sent as accept and false as deny. No other status value can be produced.
            json.put("status", accept ? "accept" : "deny");

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Fetches a user's entry in the current company's directory. Nothing is stored; the caller
     * reads the response.
     */
    public static WSLoader completeRegistation(String userId, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%scompanies/%s/users/%s", CompanyObj.load().companyUrl, CompanyObj.load().companyId, userId);
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });

        return loader;
    }

    /**
     * Changes the logged-in user's password. The old and the new password both go in the JSON
     * body.
     */
    public static WSLoader changePassword(String oldPass, String newPass, final WSManagerCallback callback) {
        String url = String.format("https://api.example/company-domain//users/%s/changepassword", AuthObj.load().userId);

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            json.put("oldPassword", oldPass);
            json.put("password", newPass);
            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Asks the server to send a password recovery email. The lowercased address travels in the
     * query, and the body is an empty JSON object.
     */
    public static WSLoader forgotPassword(final String email, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("https://api.example/company-domain//users/passwordrecoveryemail?email=%s", email.toLowerCase(Locale.ROOT));
        String body = "{}";
        loader.post(url, body, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Fetches a discussion's comments changed since lastUpdated and stores them. For each comment
     * whose attachment id passes MediaObj.check, it then starts a metadata request for the
     * attachment.
     */
    public static WSLoader getComment(String discussionID, long lastUpdated, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/comments?lastupdated=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionID,
                lastUpdated);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            CommentListObj commentList = NMJsonHelper.fromJson(body, CommentListObj.class);
                            new CommentDAO().insert(commentList.comments);

                            // The media requests get a null callback and are not awaited, so the
                            // caller's callback can run before any attachment metadata is stored.
                            for (CommentObj comment : commentList.comments) {
                                if (MediaObj.check(comment.attachmentId)) {
                                    getMediaInfor(comment.attachmentId, null);
                                }
                            }
                        }

                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Creates a discussion from the fields of the given DiscussionObj. Only the participants' ids
     * are sent. Nothing is stored locally, so the discussion appears locally only after a later
     * discussion fetch.
     */
    public static WSLoader createDiscussions(final DiscussionObj discussion, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%scompanies/%s/discussions",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId);

        try {
            JSONObject json = new JSONObject();
            json.put("initiatedUserId", discussion.initiatedUserId);
            json.put("discussionTitle", discussion.discussionTitle);
            json.put("description", discussion.description);
            json.put("mediaid", discussion.mediaid);

            JSONArray array = new JSONArray();
            // Each participant object contributes only its participantId. An empty participants
            // list sends an empty array.
            for (int i=0; i<discussion.participants.size(); i++) {
                array.put(discussion.participants.get(i).participantId);
            }
            json.put("participants", array);

            loader.post(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Deletes a discussion with an HTTP DELETE on its path. The local row is not removed here.
     */
    public static WSLoader deleteDiscussion(String discussionId, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId);

        WSLoader loader = new WSLoader();
        loader.delete(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });

        return loader;
    }

    /**
     * Renames a discussion, sending the logged-in user as discussionOwnerId together with the new
     * title.
     */
    public static WSLoader renameDiscussion(String discussionId, String newDiscussionName, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/rename",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId);

        WSLoader loader = new WSLoader();
        JSONObject json = new JSONObject();
        try {
            json.put("discussionOwnerId", AuthObj.load().userId);
            json.put("discussionTitle", newDiscussionName);
            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Flags a discussion as inappropriate for the logged-in user and, on success, marks the local
     * row too.
     */
    public static WSLoader flagDiscussion(final String discussionID, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/inappropriateflag",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionID);

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            json.put("userId", AuthObj.load().userId);
            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            if (!error.hasError()) {
                                // Relies on DiscussionDAO already holding the discussion. The
                                // stored row is read, given a fresh flag carrying the user's id
                                // from UserObj, and written back.
                                DiscussionObj discussionObj = new DiscussionDAO().get(discussionID);
                                discussionObj.inappropriateFlag = new InappropriateFlagObj();
                                discussionObj.inappropriateFlag.participantId = UserObj.load().userId;
                                new DiscussionDAO().update(discussionObj);
                            }
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Withdraws the logged-in user's flag. The request is a body-less PUT with the flag owner in
     * the query, not a DELETE. On success the local row's flag is cleared.
     */
    public static WSLoader unFlagDiscussion(String discussionId, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/inappropriateflag?flagownerid=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                AuthObj.load().userId);

        WSLoader loader = new WSLoader();
        // The local row is read and written back only after the server has accepted the request,
        // so a failed call leaves the local flag in place.
        loader.put(url, null, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            DiscussionObj discussionObj = new DiscussionDAO().get(discussionId);
                            discussionObj.inappropriateFlag = null;
                            new DiscussionDAO().update(discussionObj);
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Turns email notifications for the logged-in participant of one discussion on or off. The
     * setting travels as the receiveemails query value of a GET.
     */
    public static WSLoader receiverEmail(final String discussionId, boolean isReceiveEmail, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%scompanies/%s/discussions/%s/participants/%s?receiveemails=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                AuthObj.load().userId,
                isReceiveEmail);

        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });

        return loader;
    }

    /**
     * Opens or closes a discussion to new comments by setting its status. The logged-in user is
     * sent as the owner.
     */
    public static WSLoader allowComment(final String discussionId, boolean isAllow, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%scompanies/%s/discussions/%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId);

        JSONObject json = new JSONObject();
        try {
            json.put("discussionOwnerId", AuthObj.load().userId);
            // true maps to DiscussionStatus.OPEN and false to CLOSED, both sent as the constant's
            // name.
            json.put("discussionStatus", isAllow ? DiscussionObj.DiscussionStatus.OPEN.name() : DiscussionObj.DiscussionStatus.CLOSED.name());

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Marks a whole discussion as read for the logged-in user. Unread counts held locally are not
     * changed here.
     */
    public static WSLoader markDiscussionAsRead(final String discussionId, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/readstatus",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId);

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            json.put("participantId", AuthObj.load().userId);
            json.put("discussionReadStatus", ReadStatus.READ.name());

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Marks one comment as read. The body uses the same discussionReadStatus key and READ value as
     * the discussion-level call.
     */
    public static WSLoader markCommentAsRead(final String discussionId, final String commentId, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/comments/%s/readstatus",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                commentId);

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            json.put("participantId", AuthObj.load().userId);
            json.put("discussionReadStatus", ReadStatus.READ.name());

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Restricts an uploaded media item to the listed recipients by setting its attachment type to
     * SECURE. Nothing is stored locally.
     */
    public static WSLoader markUploadedMediaAsSecure(String mediaId, ArrayList<String> participants, final WSManagerCallback callback) {
        // The media host is used here, and the path goes from the company id straight to the media
        // id, with no media segment in between.
        String url = String.format("%scompanies/%s/%s",
                CompanyObj.load().touchMediaUrl,
                CompanyObj.load().companyId,
                mediaId);

        WSLoader loader = new WSLoader();

        JSONArray jsonArray = new JSONArray();
        for (int i=0; i<participants.size(); i++) {
            jsonArray.put(participants.get(i));
        }

        JSONObject json = new JSONObject();
        try {
            json.put("attachmentType", MediaObj.MediaAttachmentType.SECURE.name());
            json.put("recipientIDs", jsonArray);

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Posts a new comment. When the reply contains a commentId, a local CommentObj is built from
     * the request's own fields, stored, and attached to the response under CommentObj's class
     * name.
     */
    public static WSLoader addComment(final String discussionId, final AddCommentObj httpBody, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/comments",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId);

        WSLoader loader = new WSLoader();
        String body = NMJsonHelper.toJson(httpBody);
        loader.post(url, body, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            final String body = response.getResponseString();
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // A successful reply without commentId stores nothing. The
                                // callback still reports no error, so callers should check for the
                                // attached object.
                                if (jsonObject.has("commentId")) {
                                    String commentId = (String)jsonObject.get("commentId");
                                    CommentObj commentObj = new CommentObj();
                                    commentObj.commentId = commentId;
                                    commentObj.parentDiscussionId = discussionId;
                                    commentObj.commentUserId = httpBody.userId;
                                    commentObj.commentText = httpBody.commentText;
                                    commentObj.inappropriateFlag = null;
                                    commentObj.attachmentId = httpBody.attachmentMediaId;
                                    // The sender is the saved UserObj, whichever user id the
                                    // request body carried.
                                    commentObj.sender = UserObj.load();
                                    commentObj.lastUpdated = Calendar.getInstance().getTime();
                                    commentObj.created = Calendar.getInstance().getTime();
                                    // Both timestamps are the device's current time, and synced is
                                    // set to 1 before the insert.
                                    commentObj.synced = 1;

                                    new CommentDAO().insert(commentObj);

                                    response.setObject(CommentObj.class.getName(), commentObj);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Flags a comment as inappropriate. On success the caller's own CommentObj is changed in place
     * and written to CommentDAO.
     */
    public static WSLoader flagComment(final String discussionId, final CommentObj comment, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/comments/%s/inappropriateflag",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                comment.commentId);

        WSLoader loader = new WSLoader();
        JSONObject json = new JSONObject();
        try {
            json.put("userId", AuthObj.load().userId);


            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            if(!error.hasError()) {
                                // An existing flag object is reused and only its participant and
                                // time are overwritten. A new one is created only when none was
                                // present.
                                if(comment.inappropriateFlag == null) {
                                    comment.inappropriateFlag = new InappropriateFlagObj();
                                }
                                comment.inappropriateFlag.participantId = UserObj.load().userId;
                                comment.inappropriateFlag.createdDate = Calendar.getInstance().getTimeInMillis();

                                new CommentDAO().update(comment);
                            }
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Withdraws the logged-in user's flag on a comment. Like the discussion version, this is a
     * body-less PUT with the flag owner in the query.
     */
    public static WSLoader unFlagComment(final String discussionId, final CommentObj commentObj, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/comments/%s/inappropriateflag?flagownerid=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                commentObj.commentId,
                AuthObj.load().userId);

        WSLoader loader = new WSLoader();
        // updateObj is the same object as commentObj, so the caller's comment loses its flag as
        // soon as this runs, before the request finishes. Only the DAO write waits for success.
        final CommentObj updateObj = commentObj;
        updateObj.inappropriateFlag = null;
        loader.put(url, null, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            new CommentDAO().update(updateObj);
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Adds one user to a discussion on behalf of the given owner, sending the user in a
     * one-element participantsToAdd array.
     */
    public static WSLoader addMemberToDiscussion(String discussionId, String discussionOwnerId, String userToAdd, final boolean isWaitingList, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/participants",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId);

        WSLoader loader = new WSLoader();

        try {
            JSONObject json = new JSONObject();
            json.put("discussionOwnerId", discussionOwnerId);

            JSONArray array = new JSONArray();
            array.put(userToAdd);
            json.put("participantsToAdd", array);

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Adds several users to a discussion. The logged-in user is sent as the owner, and every id in
     * the list goes into participantsToAdd.
     */
    public static WSLoader addMemberToDiscussion(String discussionId, ArrayList<String> userIds, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/participants",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId);

        WSLoader loader = new WSLoader();

        try {
            JSONObject json = new JSONObject();
            // Unlike the single-user overload, the owner here is always the logged-in user, not a
            // caller-supplied id.
            json.put("discussionOwnerId", AuthObj.load().userId);

            JSONArray array = new JSONArray();
            for (String id : userIds) {
                array.put(id);
            }
            json.put("participantsToAdd", array);

            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Removes a participant from a discussion. The participant and the owner both travel in the
     * query of an HTTP DELETE.
     */
    public static WSLoader deleteMemberFromDiscussion(String discussionId, String discussionOwnerId, String userToDelete, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/participants?participanttoremove=%s&ownerid=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                userToDelete,
                discussionOwnerId);

        WSLoader loader = new WSLoader();
        loader.delete(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Suggests adding a user to a discussion. userId is sent as the requesting participant.
     */
    public static WSLoader requestAddMemberToDiscussion(String discussionId, String userId, String userToAdd, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/suggestparticipantrequests",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId);

        // This request is the one loader in the class built with
        // NMExecutorManager.getSerialExecutor(), not the default executor.
        WSLoader loader = new WSLoader(NMExecutorManager.getSerialExecutor());

        try {
            JSONObject json = new JSONObject();
            json.put("participantToAdd", userToAdd);
            json.put("requestingParticipantId", userId);
            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Rejects a suggested participant waiting for approval. The logged-in user is sent as the
     * owner in the query.
     */
    public static WSLoader rejectRequestWaitingList(String discussionId, String memberSugguestedId, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/suggestparticipantrequests?participanttoremove=%s&ownerid=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                memberSugguestedId,
                AuthObj.load().userId);

        WSLoader loader = new WSLoader();
        loader.delete(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });

        return loader;
    }

    /**
     * Marks one chat message as read for the logged-in user. Nothing local changes.
     */
    public static WSLoader setMessageStatus(String chatId, String messageId, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/chats/%s/messages/%s/participantstatuses", CompanyObj.load().companyUrl, CompanyObj.load().companyId, chatId, messageId);

        WSLoader loader = new WSLoader();

        JSONObject json = new JSONObject();
        try {
            json.put("participantId", AuthObj.load().userId);
            json.put("readStatus", ReadStatus.READ.name());
            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loader;
    }

    /**
     * Creates a chat with the initiator and participant ids from newChat. On success it stores
     * newChat under the new chat id and attaches that id to the response under NewChatFragment's
     * class name.
     */
    public static WSLoader createChat(final ChatObj newChat, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/chats",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId);
        WSLoader loader = new WSLoader();

        try {
            JSONObject chatJson = new JSONObject();
            chatJson.put("initiatedUserId", newChat.initiatedUserId);

            JSONArray array = new JSONArray();
            for (String userId:newChat.chatUsers) {
                array.put(userId);
            }
            chatJson.put("participantIds", array);

            loader.post(url, chatJson.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            if (!error.hasError()) {
                                final String body = response.getResponseString();
                                try {
                                    // The reply is tokenized and its first value cast to a
                                    // JSONObject. If chatId is missing, the JSONException is only
                                    // printed and the callback gets no id.
                                    String id = ((JSONObject) new JSONTokener(body).nextValue()).getString("chatId");
                                    newChat.id = id;
                                    // The insert runs with whatever deleted held on newChat. The
                                    // update that follows writes deleted as false, so the stored
                                    // row ends up not deleted.
                                    new ChatDAO().insert(newChat);
                                    newChat.deleted = false;
                                    new ChatDAO().update(newChat);

                                    // The same key is used to store and to read back the new id.
                                    // It is a class name used only as a key.
                                    response.setObject(NewChatFragment.class.getName(), id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            onFinishedCall(error, response, callback);
                        }
                    });
            return loader;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Deletes a chat for the logged-in user, whose id forms the last path segment. No local chat
     * row is changed.
     */
    public static WSLoader deleteChat(String chatId, final WSManagerCallback callback) {
        String url = String.format("%s/chats/%s/%s",
                CompanyObj.load().companyUrl,
                chatId,
                AuthObj.load().userId);

        WSLoader loader = new WSLoader();
        loader.delete(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Adds a media item to the logged-in user's mood icons. It is sent as mediaId in a PUT.
     */
    public static WSLoader creatMoodIcon(String iconId, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%susers/%s/moodicon",
                CompanyObj.load().companyUrl,
                AuthObj.load().userId);

        JSONObject json = new JSONObject();
        try {
            json.put("mediaId", iconId);
            loader.put(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loader;
    }

    /**
     * Removes a mood icon by id, sent as the moodiconid query value of a DELETE.
     */
    public static WSLoader deleteMoodIcon(String iconId, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%susers/%s/moodicon?moodiconid=%s",
                CompanyObj.load().companyUrl,
                AuthObj.load().userId,
                iconId);

        loader.delete(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        onFinishedCall(error, response, callback);
                    }
                });

        return loader;
    }

    /**
     * Loads the first screenful of chats, messages, discussions and comments in one request. The
     * page sizes come from the saved company's dps, dcps, cps and cmps values, and the answer is
     * held back until all four local inserts report back.
     */
    public static WSLoader getInitialData(final WSManagerCallback callback) {
        // The base is a fixed host string rather than companyUrl, and lastUpdated is fixed at 1
        // with deleted items excluded. The user id fills both the path and the participantId
        // value.
        String url = String.format("%susers/%s/getdata?dps=%s&dcps=%s&cps=%s&cmps=%s&did=false&participantId=%s&companyCode=%s&sortBy=lastUpdatedTime&sortDirection=DESC&lastUpdated=1&includeDeleted=false",
                "https://api.example/company-domain/",
                AuthObj.load().userId,
                CompanyObj.load().dps,
                CompanyObj.load().dcps,
                CompanyObj.load().cps,
                CompanyObj.load().cmps,
                AuthObj.load().userId,
                CompanyObj.load().companyId);

        WSLoader loader = new WSLoader();

        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            try {
                                final JSONObject json = new JSONObject(response.getResponseString());
                                // the callback fires once all four inserts below have finished
                                final AtomicInteger count = new AtomicInteger(4);

                                // The two chat inserts start before the discussions key is read.
                                // If discussions or comments is missing, the two chat inserts can
                                // lower the count only to 2, never to 0, so the call after the
                                // catch is the only answer.
                                ChatListObj chatList = NMJsonHelper.fromJson(json.getJSONObject("chats"), ChatListObj.class);
                                insertChatList(chatList, count, error, response, callback);
                                insertMessageList(chatList, json.getJSONObject("chatMessages"), count, error, response, callback);

                                DiscussionListObj disList = NMJsonHelper.fromJson(json.getJSONObject("discussions"), DiscussionListObj.class);
                                insertDiscussion(disList, count, error, response, callback);
                                insertComment(disList, json.getJSONObject("comments"), count, error, response, callback);

                                // Returning here skips the final call below. On success the
                                // callback fires only from the insert that brings the count to
                                // zero.
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached on a request error or a JSON failure, so those paths still
                        // answer exactly once.
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Stores the chat list without fetching messages. Its completion is one of the four steps that
     * count down getInitialData's answer.
     */
    private static void insertChatList(ChatListObj chatList, final AtomicInteger count, final WSError error,
                                       final NMURLResponse response, final WSManagerCallback callback) {
        chatList.insertWithoutGetMessage(new ChatListObj.Callback() {
            @Override
            public void onFinish() {
                if (count.decrementAndGet() == 0) {
                    onFinishedCall(error, response, callback);
                }
            }
        });
    }

    /**
     * Gathers every chat's messages from the chatMessages object, which is keyed by chat id, into
     * one list and stores them in a single insertAndGetMedia call.
     */
    private static void insertMessageList(ChatListObj chatList, JSONObject json, final AtomicInteger count,
                                          final WSError error, final NMURLResponse response, final WSManagerCallback callback) {
        ChatMessageListObj chatMessageList = new ChatMessageListObj();
        ArrayList<MessageObj> mList = new ArrayList<>();
        for (ChatObj chat : chatList.chats) {
            try {
                // A chat with no entry under its id throws a JSONException that is printed and
                // skipped, so the other chats' messages are still stored.
                ChatMessageListObj messageList = NMJsonHelper.fromJson(json.getJSONObject(chat.id), ChatMessageListObj.class);
                if (messageList != null) {
                    mList.addAll(messageList.chatMessages);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        chatMessageList.chatMessages = mList;

        // The countdown drops only when insertAndGetMedia calls onFinish, so getInitialData waits
        // for this step as well.
        chatMessageList.insertAndGetMedia(new ChatMessageListObj.Callback() {
            @Override
            public void onFinish() {
                if (count.decrementAndGet() == 0) {
                    onFinishedCall(error, response, callback);
                }
            }
        });
    }

    /**
     * Stores the discussion list without fetching comments, as the third of the four countdown
     * steps.
     */
    private static void insertDiscussion(DiscussionListObj disList, final AtomicInteger count,
                                         final WSError error, final NMURLResponse response, final WSManagerCallback callback) {
        disList.insertWithoutGetComment(new DiscussionListObj.DiscussionListObjCallback() {
            @Override
            public void onFinish() {
                if (count.decrementAndGet() == 0) {
                    onFinishedCall(error, response, callback);
                }
            }
        });
    }

    /**
     * Gathers every discussion's comments from the comments object, which is keyed by discussion
     * id, into one list and stores them with insertAndGetMedia as the last countdown step.
     */
    private static void insertComment(DiscussionListObj disList, JSONObject json, final AtomicInteger count,
                                      final WSError error, final NMURLResponse response, final WSManagerCallback callback) {
        ArrayList<CommentObj> cList = new ArrayList<>();
        for (DiscussionObj dis : disList.discussions) {
            try {
                // A discussion with no entry under its id is skipped after its JSONException is
                // printed, and a parse that yields null adds nothing.
                CommentListObj cmtList = NMJsonHelper.fromJson(json.getJSONObject(dis.discussionId), CommentListObj.class);
                if (cmtList != null) {
                    cList.addAll(cmtList.comments);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        CommentListObj commentListObj = new CommentListObj();
        commentListObj.comments = cList;

        commentListObj.insertAndGetMedia(new CommentListObj.Callback() {
            @Override
            public void onFinish() {
                if (count.decrementAndGet() == 0) {
                    onFinishedCall(error, response, callback);
                }
            }
        });
    }

    /**
     * Refreshes chats newest first, page by page, until the oldest chat on a page is no newer than
     * lastUpdated or paging ends. Each page is stored before the check.
     */
    public static WSLoader refreshChat(final long lastUpdated, int cps, final int page,
                                       final boolean includeDeleted, final WSManagerCallback callback) {
        // The query always sends lastupdated=1. The lastUpdated argument is used only as the
        // cut-off below, to decide whether to fetch another page.
        String url = String.format("%scompanies/%s/chats/v2?participantid=%s&lastupdated=%s&cps=%s&page=%s&sortby=lastupdated&sortdirection=DESC&includedeleted=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                1,
                cps,
                page,
                includeDeleted);

        WSLoader loader = new WSLoader();
        loader.get(url, null, new WSLoaderCallback() {
            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (!error.hasError()) {
                    String body = response.getResponseString();
                    ChatListObj chatListObj = NMJsonHelper.fromJson(body, ChatListObj.class);
                    // insert() is called without a completion callback, so the next page may be
                    // requested before this page is fully stored.
                    chatListObj.insert();

                    if(chatListObj.chats.size() != 0) {
                        long last = chatListObj.chats.get(chatListObj.chats.size() - 1).lastUpdated.getTime();
                        // The list is sorted newest first, so its last entry is the page's oldest.
                        // With lastUpdated 1000, an oldest chat at 1500 asks for the next page,
                        // while one at 900 ends the chain.
                        if (!chatListObj.paging.hasFinish() && last > lastUpdated) {
                            refreshChat(lastUpdated, cps, chatListObj.paging.nextPage(), includeDeleted, callback);
                        } else {
                            onFinishedCall(error, response, callback);
                        }
                    } else {
                        onFinishedCall(error, response, callback);
                    }
                } else {
                    onFinishedCall(error, response, callback);
                }
            }
        });
        return loader;
    }

    /**
     * Fetches one page of older chats, using firstUpdated as the lastupdated value and leaving
     * deleted chats out. It stores the page and answers without paging further.
     */
    public static WSLoader getMoreChat(long firstUpdated, int cps, int page, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/chats/v2?participantid=%s&lastupdated=%s&cps=%s&page=%s&sortby=lastupdated&sortdirection=DESC&includedeleted=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                firstUpdated,
                cps,
                page,
                false);

        WSLoader loader = new WSLoader();
        loader.get(url, null, new WSLoaderCallback() {
            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (!error.hasError()) {
                    String body = response.getResponseString();
                    ChatListObj chatListObj = NMJsonHelper.fromJson(body, ChatListObj.class);
                    chatListObj.insert();
                }

                onFinishedCall(error, response, callback);
            }
        });
        return loader;
    }

    /**
     * Refreshes a chat's messages newest first with the same lastUpdated cut-off as refreshChat.
     * Each page's messages and media are stored before the next page is chosen.
     */
    public static WSLoader refreshMessage(String chatId, final long lastUpdated, int count,
                                          final int page, final boolean includeDeleted, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/chats/%s/messages/v2?participantid=%s&lastupdated=%s&cmps=%s&page=%s&sortdirection=DESC&sortby=lastupdated&includedeleted=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                chatId,
                AuthObj.load().userId,
                1,
                count,
                page,
                includeDeleted);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            final String body = response.getResponseString();
                            final ChatMessageListObj chatMessageListObj = NMJsonHelper.fromJson(body, ChatMessageListObj.class);
                            // The paging decision runs inside onFinish, so the callback, or the
                            // next page's request, waits until this page's inserts and media
                            // fetches have finished.
                            chatMessageListObj.insertAndGetMedia(new ChatMessageListObj.Callback() {
                                @Override
                                public void onFinish() {
                                    int size = chatMessageListObj.chatMessages.size();
                                    // An empty page ends the chain. Otherwise another page is
                                    // fetched only while paging continues and the page's oldest
                                    // message is newer than lastUpdated.
                                    if (size != 0 && !chatMessageListObj.paging.hasFinish()&&chatMessageListObj.chatMessages.get(size - 1).lastUpdated.getTime()>lastUpdated) {
                                        refreshMessage(chatId, lastUpdated, count, chatMessageListObj.paging.nextPage(), includeDeleted, callback);
                                    } else {
                                        onFinishedCall(error, response, callback);
                                    }
                                }
                            });
                        } else {
                            onFinishedCall(error, response, callback);
                        }
                    }
                });
        return loader;
    }

    /**
     * Fetches one page of older messages for a chat and stores them. The callback fires without
     * waiting for that storage.
     */
    public static WSLoader getMoreMessage(String chatId, long firstUpdated, int cmps, int page, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/chats/%s/messages/v2?participantid=%s&lastupdated=%s&cmps=%s&page=%s&sortdirection=DESC&sortby=lastupdated&includedeleted=%s",
                CompanyObj.load().companyUrl, CompanyObj.load().companyId,
                chatId, AuthObj.load().userId, firstUpdated, cmps, page, false);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            ChatMessageListObj chatMessageList = NMJsonHelper.fromJson(body, ChatMessageListObj.class);
                            // A null callback means this insert is not awaited. The caller's
                            // callback can run before the messages are stored.
                            chatMessageList.insertAndGetMedia(null);

                            // getMediaFree is given the same message list straight after the
                            // insert call.
                            MediaObj.getMediaFree(chatMessageList.chatMessages);
                        }

                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Sends a chat message. An empty text becomes an empty string, and a null media becomes an
     * empty attachmentId. Nothing is stored locally, so the sent message appears after the next
     * message refresh.
     */
    public static WSLoader sendMessage(String chatId, String msg, MediaObj media, final WSManagerCallback callback) {
        WSLoader loader = new WSLoader();

        String url = String.format("%scompanies/%s/chats/%s/messages",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                chatId);

        JSONObject json = new JSONObject();
        try {
            json.put("messageText", msg.length() <= 0 ? "" : msg);
            json.put("messageOwnerId", UserObj.load().userId);
            json.put("attachmentId", media != null ? media.mediaId : "");

            HashMap<String, String> headerFields = new HashMap<String, String>();
            headerFields.put("Content-Type", "application/json");
            headerFields.put("Content-Length", Integer.toString(json.toString().length()));

            // The post passes null where the other methods also pass headers, so the header map
            // built above is not sent.
            loader.post(url, json.toString(), null,
                    new WSLoaderCallback() {
                        @Override
                        public void onFinished(WSError error, NMURLResponse response) {
                            onFinishedCall(error, response, callback);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Refreshes discussions newest first, with lastupdated fixed at 1 and includeDeleted sent as
     * the did value. Paging and storage are left to DiscussionPagingCallback, which is given
     * lastUpdated, count and includeDeleted.
     */
    public static WSLoader refreshDiscussion(long lastUpdated, int count, final int page,
                                             final boolean includeDeleted, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussionsbysearch/v2?requestedby=%s&lastupdated=%s&dps=%s&page=%s&did=%s&sortby=lastUpdatedTime&sortdirection=DESC",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                1,
                count,
                page,
                includeDeleted);

        WSLoader loader = new WSLoader();
        // The callback object is built with the values needed to request later pages, because this
        // method passes nothing else forward.
        loader.get(url, null, new DiscussionPagingCallback(lastUpdated, callback, count, includeDeleted));
        return loader;
    }

    /**
     * Fetches one page of older discussions, using firstUpdated as the lastupdated value and
     * did=false. The reply goes to DiscussionLoadCallback with the caller's callback.
     */
    public static WSLoader getMoreDiscussion(long firstUpdated, int dps, int page, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussionsbysearch/v2?requestedby=%s&lastupdated=%s&dps=%s&page=%s&did=%s&sortby=lastUpdatedTime&sortdirection=DESC",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                firstUpdated,
                dps,
                page,
                false);

        WSLoader loader = new WSLoader();
        loader.get(url, null, new DiscussionLoadCallback(callback));
        return loader;
    }

    /**
     * Refreshes a discussion's comments newest first, page by page. The chain ends at an empty
     * page, when paging ends, or at a page whose oldest comment is no newer than lastUpdated.
     */
    public static WSLoader refreshComment(final String discussionId, final long lastUpdated, final int dcps, final int page,
                                          final boolean includeDeleted, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/comments/v2?lastupdated=%s&dcps=%s&page=%s&sortdirection=DESC&sortby=lastupdated&includedeleted=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                1,
                dcps,
                page,
                includeDeleted);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            final String body = response.getResponseString();
                            final CommentListObj commentListObj = NMJsonHelper.fromJson(body, CommentListObj.class);
                            // The next-page choice waits for insertAndGetMedia to finish, so
                            // comments and their media are stored before the callback or the next
                            // request.
                            commentListObj.insertAndGetMedia(new CommentListObj.Callback() {
                                @Override
                                public void onFinish() {
                                    int size = commentListObj.comments.size();
                                    if (size != 0 && !commentListObj.paging.hasFinish()&&commentListObj.comments.get(size - 1).lastUpdated.getTime()>lastUpdated) {
                                        refreshComment(discussionId, lastUpdated, dcps, commentListObj.paging.nextPage(), includeDeleted, callback);
                                    } else {
                                        onFinishedCall(error, response, callback);
                                    }
                                }
                            });
                        } else {
                            onFinishedCall(error, response, callback);
                        }
                    }
                });
        return loader;
    }

    /**
     * Fetches one page of older comments with firstUpdated as the cut-off. Unlike getMoreMessage,
     * the callback waits for the inserts and media fetches.
     */
    public static WSLoader getMoreComment(final String discussionId, long firstUpdated,
                                          int dcps, int page, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/comments/v2?lastupdated=%s&dcps=%s&page=%s&sortdirection=DESC&sortby=lastupdated&includedeleted=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                firstUpdated,
                dcps,
                page,
                false);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            final String body = response.getResponseString();
                            final CommentListObj commentListObj = NMJsonHelper.fromJson(body, CommentListObj.class);
                            // onFinish is the only path to the callback on success, so callers
                            // hear back only after this page is fully stored.
                            commentListObj.insertAndGetMedia(new CommentListObj.Callback() {
                                @Override
                                public void onFinish() {
                                    onFinishedCall(error, response, callback);
                                }
                            });
                        } else {
                            onFinishedCall(error, response, callback);
                        }
                    }
                });
        return loader;
    }

    /**
     * Fetches one page of the user's groups and stores it. lastupdated is fixed at 1, cps is sent
     * as dcps, and later pages are not requested.
     */
    public static WSLoader refreshGroup(long lastUpdated, int cps, int page, boolean includeDelete, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/users/%s/groups/v2?lastupdated=%s&dcps=%s&page=%s&includedeleted=%s",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                AuthObj.load().userId,
                1,
                cps,
                page,
                includeDelete);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            GroupListObj obj = NMJsonHelper.fromJson(body, GroupListObj.class);
                            new GroupDAO().insert(obj.userGroups);
                        }
                        onFinishedCall(error, response, callback);
                    }
                });
        return loader;
    }

    /**
     * Refreshes the user's sent invites newest first, page by page. Completed invites are deleted
     * locally, open ones are stored, and the chain stops at the lastUpdated cut-off or when paging
     * ends.
     */
    public static WSLoader refreshInvite(final long lastUpdated, final int count, final int page,
                                         final boolean includeDelete, final WSManagerCallback callback) {
        String url = String.format("%sinvite/%s/v2?requestorid=%s&lastupdated=%s&page=%s&count=%s&includecompleted=%s&sortdirection=DESC&sortby=lastupdated",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                UserObj.load().userId,
                1,
                page,
                count,
                includeDelete);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new NMWSLoader.NMWSLoaderCallback<WSError>() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            PendingContactResponseObj obj = NMJsonHelper.fromJson(body, PendingContactResponseObj.class);
                            // A null or empty invite list ends the chain at once, which also keeps
                            // the last-entry lookup below from running on an empty list.
                            if (obj != null && obj.invitedUsers != null && !obj.invitedUsers.isEmpty()) {
                                ArrayList<PendingContactObj> addList = new ArrayList<>();
                                for (PendingContactObj pending : obj.invitedUsers) {
                                    if (pending.complete) {
                                        new PendingContactDAO().delete(pending.id);
                                    } else {
                                        addList.add(pending);
                                    }
                                }
                                if (!addList.isEmpty()) {
                                    new PendingContactDAO().insert(addList);
                                }
                                ResultsPagingObj paging = obj.paging;
                                // The list is sorted newest first, so this is the page's oldest
                                // invite. With lastUpdated 1000, an oldest invite at 1200 asks for
                                // the next page, while 800 ends the chain.
                                long last = obj.invitedUsers.get(obj.invitedUsers.size() - 1).getLastUpdated();
                                // The next request passes on the same lastUpdated, count and
                                // includeDelete, so every page is checked against the same
                                // cut-off.
                                if (!paging.hasFinish() && last > lastUpdated) {
                                    refreshInvite(lastUpdated, count, paging.nextPage(), includeDelete, callback);
                                } else {
                                    onFinishedCall(error, response, callback);
                                }
                            } else {
                                onFinishedCall(error, response, callback);
                            }
                        } else {
                            onFinishedCall(error, response, callback);
                        }
                    }
                });
        return loader;
    }

    /**
     * Refreshes the pending suggest-participant requests for one discussion. Completed requests
     * are deleted locally and the rest are stored, page by page, until paging ends.
     */
    public static WSLoader refreshRequested(String discussionId, long lastUpdated, int count, final int page,
                                            final boolean includeDeleted, final WSManagerCallback callback) {
        String url = String.format("%scompanies/%s/discussions/%s/suggestparticipantrequests/v3?ownerid=%s&lastupdated=%s&count=%s&page=%s&includecompleted=%s&sortby=lastUpdatedTime&sortdirection=DESC",
                CompanyObj.load().companyUrl,
                CompanyObj.load().companyId,
                discussionId,
                AuthObj.load().userId,
                1,
                count,
                page,
                includeDeleted);

        WSLoader loader = new WSLoader();
        loader.get(url, null,
                new WSLoaderCallback() {
                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            String body = response.getResponseString();
                            DiscussionUserRequestsListObj list = NMJsonHelper.fromJson(body, DiscussionUserRequestsListObj.class);
                            ArrayList<RequestedObj> requestAdd = new ArrayList<>();
                            for(RequestedObj req: list.discussionUserRequests){
                                // isComplete is a Boolean. Null is treated as not complete, so
                                // such requests are kept and stored.
                                if(req.isComplete!= null && req.isComplete){
                                    new RequestedDAO().delete(req.discussionId, req.participantToAdd);
                                } else {
                                    requestAdd.add(req);
                                }
                            }
                            // The insert runs on every page, even when requestAdd is empty.
                            new RequestedDAO().insert(requestAdd);
                            ResultsPagingObj paging = list.paging;
                            // Unlike the other refresh methods, this one stops only when paging
                            // ends. lastUpdated is passed on but never compared, since the query
                            // always sends lastupdated=1.
                            if (!paging.hasFinish()) {
                                refreshRequested(discussionId, lastUpdated, count, paging.nextPage(), includeDeleted, callback);
                            }  else {
                                onFinishedCall(error, response, callback);
                            }
                        } else {
                            onFinishedCall(error, response, callback);
                        }
                    }
                });
        return loader;
    }
}
