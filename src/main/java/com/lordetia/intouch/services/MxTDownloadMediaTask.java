/*
 * Runs a single GET through HttpURLConnection on AsyncTask's worker thread and buffers the whole
 * body in memory. It then writes the body, and a thumbnail for images and videos, into the cache.
 * The setters must be called before execute, because onPreExecute and doInBackground read those
 * fields. The returned WSError holds no error on success. It reaches the callback from
 * onPostExecute, or from onCancelled with a built 499 response.
 */
package com.lordetia.intouch.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore.Video.Thumbnails;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMFileHelper;
import com.galdaro.nmcorekit.helpers.NMImageHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.dialogs.DownloadProgressDialog;
import com.lordetia.intouch.objects.MediaObj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one media link into the cache file named by setFileName (read back by
 * MediaObj.getCacheFile), with its thumbnail for images and videos, as MediaObj.cacheFile writes
 * them. Shows DownloadProgressDialog when asked and the context is an Activity; its cancel button
 * stops the download, which then ends with the error DOWNLOAD_CANCELED. The callback runs on the
 * UI thread.
 */
public class MxTDownloadMediaTask extends AsyncTask<String, Integer, WSError> {

    /**
     * Gets the task's single outcome: the result of doInBackground, or the cancellation error.
     */
    public interface MxTDownloadMediaTaskCallback {
        void onDownloadComlete(WSError error);
    }

    private final Context context;
    /**
     * Chooses the thumbnail kind; null or any other type stores the file with no thumbnail.
     */
    private MediaObj.MediaType mediaType;
    private boolean showProgressBar;
    /**
     * Cache name of the file itself; the thumbnail name is derived from the link instead.
     */
    private String fileName;
    private MxTDownloadMediaTaskCallback callback;
    /**
     * Stays null unless onPreExecute showed a dialog; every later use checks for null.
     */
    private DownloadProgressDialog dialog;

    public MxTDownloadMediaTask(Context context) {
        this.context = context;
    }

    public void setMediaType(MediaObj.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCallBack(MxTDownloadMediaTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // The dialog needs an Activity, so with any other Context the download runs without one
        // even when showProgressBar is set.
        if (showProgressBar && context instanceof Activity) {
            dialog = new DownloadProgressDialog(context, new DownloadProgressDialog.DownloadProgressDialogCallback() {

                @Override
                public void onCancelled() {
                    // cancel(true) may interrupt the worker thread, and the read loop also checks
                    // isCancelled. AsyncTask then calls onCancelled instead of onPostExecute.
                    cancel(true);
                }
            });
            dialog.show();
            // The circle style lasts until the first progress value, so a response with no length
            // stays on the circle.
            dialog.setStyle(DownloadProgressDialog.ProgressBarStyle.CIRCLE);
        }
    }

    @Override
    protected WSError doInBackground(String... url) {
        WSError error = new WSError();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url[0]).openConnection();
            int status = connection.getResponseCode();
            // Any 4xx or 5xx status ends here without reading the body. Header names are
            // upper-cased with Locale.US so they match the upper-case WSError tags, and only the
            // first value of each header is kept. The null key, which holds the status line, is
            // skipped.
            if (status >= 400) {
                HashMap<String, String> headers = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey().toUpperCase(Locale.US), header.getValue().get(0));
                    }
                }
                error.setResponse(new NMURLResponse(status, null, headers));
                connection.disconnect();
                return error;
            }
            // This is -1 when the server sends no length, in which case no progress is published.
            int length = connection.getContentLength();
            InputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            try {
                in = connection.getInputStream();
                while (!isCancelled() && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    if (length > 0) {
                        // The percentage is computed in long so it cannot overflow int. For
                        // example, 4096 of 16384 bytes gives 4096 * 100 / 16384 = 25.
                        publishProgress((int) (out.size() * 100L / length));
                    }
                }
            } finally {
                // The finally blocks are nested so the connection is disconnected even if closing
                // the stream throws.
                try {
                    if (in != null) {
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
            }
            // A cancelled download stores nothing; this return value goes to onCancelled, which
            // does not use it.
            if (isCancelled()) {
                return error;
            }
            byte[] data = out.toByteArray();
            // The file is stored before any thumbnail, because the video thumbnail is read back
            // from this cached file.
            NMFileHelper.storeCache(data, fileName, context);
            // The thumbnail goes where MediaObj.getThumbnailName points: md5 of the link.
            String thumbnailName = NMCommonHelper.md5(url[0]) + "-thumbnail";
            if (mediaType == MediaObj.MediaType.IMAGE) {
                // The image thumbnail is made from the bytes already in memory, not from the
                // stored file.
                Bitmap bitmap = NMImageHelper.bitmapFromByteArray(data, 128);
                NMFileHelper.storeCache(NMImageHelper.bitmapToByteArray(bitmap), thumbnailName, context);
            } else if (mediaType == MediaObj.MediaType.VIDEO) {
                // MICRO_KIND asks the platform for its smallest video thumbnail, taken from the
                // cached file's path.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(
                        NMFileHelper.getCacheFile(fileName, context).getPath(), Thumbnails.MICRO_KIND);
                NMImageHelper.bitmapTopath(context, thumbnail, thumbnailName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException while connecting, reading or storing becomes a null response, which
            // WSError counts as an error.
            error.setResponse(null);
        }
        return error;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (dialog != null) {
            // The first progress value switches the dialog from the circle to the horizontal bar.
            dialog.setStyle(DownloadProgressDialog.ProgressBarStyle.HORIZONTAL);
            dialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(WSError error) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.onDownloadComlete(error);
        }
    }

    @Override
    protected void onCancelled(WSError result) {
        // Builds a fresh error instead of using result. Its code and message go under the
        // WSError's own tags, on status 499. It then reuses onPostExecute to dismiss the dialog
        // and call back.
        WSError error = new WSError();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(error.getCodeTag(), "DOWNLOAD_CANCELED");
        headers.put(error.getMessageTag(), context.getString(R.string.DOWNLOAD_CANCELED));
        error.setResponse(new NMURLResponse(499, null, headers));
        onPostExecute(error);
    }
}
