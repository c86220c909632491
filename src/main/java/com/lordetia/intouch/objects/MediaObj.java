/*
 * Holds the metadata of one media item (user avatar, discussion or chat attachment, or mood icon).
 * It turns that metadata into a content link, cache and thumbnail file names, display icons and a
 * view intent. The link from getMediaLink is the root of the rest: its md5 names both the cached
 * content and the thumbnail, so mediaId, objectType and the loaded company and auth records must
 * be set before any cache, download or thumbnail call. download fills the cache through a
 * background task, cacheFile fills it from a local file and also writes a thumbnail, and
 * showThumbnail reads that thumbnail back into an ImageView.
 */
package com.lordetia.intouch.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore.Video.Thumbnails;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.galdaro.nmcorekit.helpers.NMFileHelper;
import com.galdaro.nmcorekit.helpers.NMImageHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.databases.MediaDAO;
import com.lordetia.intouch.services.MxTDownloadMediaTask;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaObj
{
    public enum MediaStatus
    {
        AVALIABLE, UNAVAILABLE
    }
    
    public enum MediaObjectType
    {
        USER_AVATAR, DISCUSSION_ATTACHMENT, CHAT_ATTACHMENT, MOOD_ICON
    }
    
    public enum MediaAttachmentType
    {
        DEFAULT, SECURE
    }
    
    public enum MediaType
    {
        IMAGE, VIDEO, OTHER
    }
    
    public interface DownloadMediaCallback
    {
        public void onDownloadComplele(WSError error);
    }
    
    public interface MarkAsSecureCallback
    {
        public void onMarked(WSError error);
    }
    
    /**
     * Caches of the parsed createdTime and lastUpdatedTime, filled on the first call to getCreated
     * and getLastUpdated.
     */
    public transient Date created;
    public transient Date lastUpdated;
    
    /**
     * Picks the icon from the media kind and the secure flag. For example, a video whose
     * attachmentMediaType is "secure" gets selector_icon_video_secure, and anything that is
     * neither image nor video gets the plain file icon.
     */
    public int getMediaResId()
    {
        int result = R.drawable.selector_icon_file;
        switch (getMediaType())
        {
            case IMAGE:
                result = getAttachmentMediaType() == MediaAttachmentType.DEFAULT ? R.drawable.selector_icon_image
                        : R.drawable.selector_icon_image_secure;
                break;
            case VIDEO:
                result = getAttachmentMediaType() == MediaAttachmentType.DEFAULT ? R.drawable.selector_icon_video
                        : R.drawable.selector_icon_video_secure;
                break;
            default:
                result = getAttachmentMediaType() == MediaAttachmentType.DEFAULT ? R.drawable.selector_icon_file
                        : R.drawable.selector_icon_file;
        }
        return result;
    }
    
    public MediaStatus getMediaStatus()
    {
        return MediaStatus.AVALIABLE;
    }
    
    public String mediaId;
    public String objectId;
    public String objectType;
    public String attachmentMediaType;
    public String mediaType;
    public String companyId;
    public String mediaStatus;
    public String mediaSize;
    public String createdTime;
    public String lastUpdatedTime;
    public String mediaContentUrl;
    
    public MediaAttachmentType getAttachmentMediaType()
    {
        // Only a value equal to "SECURE" in any letter case gives SECURE; null and any other text
        // fall back to DEFAULT.
        return attachmentMediaType == null ? MediaAttachmentType.DEFAULT : attachmentMediaType
                .equalsIgnoreCase(MediaAttachmentType.SECURE.name()) ? MediaAttachmentType.SECURE
                : MediaAttachmentType.DEFAULT;
    }
    
    public MediaType getMediaType()
    {
        if (mediaType == null)
            return MediaType.OTHER;
        
        // Lowercases the field itself, so after the first call mediaType holds the lowercased
        // text.
        mediaType = mediaType.toLowerCase(Locale.getDefault());
        MediaType result = MediaType.OTHER;
        // This is a substring match, so "video/mp4" gives VIDEO and "image/png" gives IMAGE; video
        // is tested first, so text containing both words counts as VIDEO.
        if (mediaType.contains("video"))
            result = MediaType.VIDEO;
        else if (mediaType.contains("image"))
            result = MediaType.IMAGE;
        
        return result;
    }
    
    public int getMediaTitle()
    {
        int titleId;
        switch (getAttachmentMediaType())
        {
            case SECURE:
                titleId = R.string.secure_media;
                break;
            default:
                titleId = R.string.attachment_media;
                break;
        }
        return titleId;
    }
    
    /**
     * Builds the content URL with the current user as requesterid. Mood icons use their own fixed
     * path and everything else uses the company's touchMediaUrl, which is joined directly to
     * "companies/", so it must end with a slash. objectType must be non-null whenever mediaId is
     * set, because equals is called on it.
     */
    public String getMediaLink()
    {
        if (mediaId == null)
            return null;
        
        String url;
        if (objectType.equals(MediaObjectType.MOOD_ICON.name()))
            url = String.format("https://media.example/app-media/companies/moodicon/media/%s/content?requesterid=%s",
                    mediaId, AuthObj.load().userId);
        else
            url = String.format("%scompanies/%s/media/%s/content?requesterid=%s", CompanyObj.load().touchMediaUrl,
                    CompanyObj.load().companyId, mediaId, AuthObj.load().userId);
        
        return url;
    }
    
    /**
     * Static variant for callers that hold only an id; it always uses the company path, even for
     * mood icons.
     */
    public static String getMediaLink(String mediaId)
    {
        if (mediaId == null)
            return null;
        
        return String.format("%scompanies/%s/media/%s/content?requesterid=%s", CompanyObj.load().touchMediaUrl,
                CompanyObj.load().companyId, mediaId, AuthObj.load().userId);
    }
    
    //<media link >-thumbnail
    public String getCacheThumbnailURL()
    {
        // Null when mediaId is null or empty; otherwise it is the content link with "-thumbnail"
        // appended.
        return mediaId != null && !mediaId.isEmpty() ? getMediaLink() + "-thumbnail" : null;
    }
    
    public void deleteCacheFile(Context context)
    {
        File cacheDir = context.getExternalCacheDir();
        
        if (cacheDir != null)
        {
            // Rebuilds the same name as getCacheFileName directly under the external cache dir. If
            // that dir is unavailable (null), nothing is deleted.
            File file = new File(cacheDir.getPath() + File.separator + getCacheFileName());
            file.delete();
        }
    }
    
    public File getCacheFile(Context context)
    {
        return NMFileHelper.getCacheFile(getCacheFileName(), context);
    }
    
    public File getThumbnail(Context context)
    {
        return NMFileHelper.getCacheFile(getThumbnailName(), context);
    }
    
    public String getCacheFileName()
    {
        // The md5 of the link plus objectId, so the same media attached to two objects gets two
        // separate cache entries.
        return NMCommonHelper.md5(getMediaLink()) + objectId;
    }
    
    public String getThumbnailName()
    {
        // Unlike the content name, this leaves out objectId, so one thumbnail is shared by every
        // object that points at the same link.
        return NMCommonHelper.md5(getMediaLink()) + "-thumbnail";
    }
    
    public void download(Context context, boolean progressBar, final DownloadMediaCallback callback)
    {
        // A cache hit returns at once with an empty WSError as success. SECURE media is downloaded
        // again on every call, even when it is already cached.
        if (getCacheFile(context) != null && getAttachmentMediaType() != MediaAttachmentType.SECURE)
        {
            if (callback != null)
                callback.onDownloadComplele(new WSError());
            return;
        }
        MxTDownloadMediaTask task = new MxTDownloadMediaTask(context);
        task.setMediaType(getMediaType());
        task.setShowProgressBar(progressBar);
        // The task saves under getCacheFileName, so the result is exactly what getCacheFile looks
        // up later.
        task.setFileName(getCacheFileName());
        task.setCallBack(new MxTDownloadMediaTask.MxTDownloadMediaTaskCallback() {
            @Override
            public void onDownloadComlete(WSError error)
            {
                if (callback != null)
                    callback.onDownloadComplele(error);
            }
        });
        // Runs asynchronously, so the callback fires from the task after this method has returned.
        task.execute(getMediaLink());
    }
    
    /**
     * Falls back to the placeholder background plus the type icon when no thumbnail is cached or
     * the media is neither image nor video.
     */
    public void showThumbnail(ImageView imageView, int noCacheResId)
    {
        File thumbnail = getThumbnail(imageView.getContext());
        if (thumbnail == null)
        {
            imageView.setBackgroundResource(noCacheResId);
            imageView.setImageResource(getMediaResId());
        }
        else if (getMediaType() == MediaType.IMAGE)
        {
            handleShowThumbnailImage(imageView, thumbnail, noCacheResId);
        }
        else if (getMediaType() == MediaType.VIDEO)
        {
            handleShowThumbnailVideo(imageView, thumbnail, noCacheResId);
        }
        else
        {
            imageView.setBackgroundResource(noCacheResId);
            imageView.setImageResource(getMediaResId());
        }
    }
    
    private void handleShowThumbnailImage(ImageView imageView, File thumbnail, int noCacheResId)
    {
        int resId = getMediaResId();
        // A secure image never shows its cached thumbnail; only the placeholder and the secure
        // icon are displayed.
        if (resId == R.drawable.selector_icon_image_secure)
        {
            imageView.setBackgroundResource(noCacheResId);
            imageView.setImageResource(resId);
        }
        else
        {
            imageView.setImageBitmap(NMImageHelper.bitmapFromPath(thumbnail.getPath(), -1, -1));
        }
    }
    
    private void handleShowThumbnailVideo(ImageView imageView, File thumbnail, int noCacheResId)
    {
        int resId = getMediaResId();
        // For a non-secure video the thumbnail becomes the background and the video icon is always
        // drawn over it as the image. A secure video keeps the placeholder background.
        if (resId == R.drawable.selector_icon_video_secure)
        {
            imageView.setBackgroundResource(noCacheResId);
        }
        else
        {
            Drawable drawable = (Drawable) new BitmapDrawable(imageView.getContext().getResources(),
                    NMImageHelper.bitmapFromPath(thumbnail.getPath(), -1, -1));
            NMUIHelper.setBackground(imageView, drawable);
        }
        imageView.setImageResource(resId);
    }
    
    public void markUploadedMediaAsSecure(ArrayList<String> recipients, final MarkAsSecureCallback callback)
    {
        // With null recipients no request is sent and the callback is never called.
        if (recipients != null)
            WSManager.markUploadedMediaAsSecure(mediaId, recipients, new WSManager.WSManagerCallback() {
                @Override
                public void onFinished(WSError error, NMURLResponse response)
                {
                    if (callback != null)
                        callback.onMarked(error);
                }
            });
    }
    
    /**
     * Fetches, with no callback, the media information of the messages' or discussions'
     * attachments that are not stored yet.
     */
    public static void getMediaFree(List<?> items)
    {
        for (Object item : items)
        {
            // Each item must be a MessageObj or a DiscussionObj; anything else fails the cast with
            // a ClassCastException.
            String id = item instanceof MessageObj ? ((MessageObj) item).attachmentId : ((DiscussionObj) item).mediaid;
            // Only ids that pass check and are absent from the local media table are requested.
            // The fetch passes a null callback, so its results are not reported here.
            if (check(id) && new MediaDAO().get(id) == null)
                WSManager.getMediaInfor(id, null);
        }
    }
    
    public static boolean check(String mediaId)
    {
        // The literal text "null" in any letter case counts as missing, as do null and empty.
        if (mediaId == null || mediaId.isEmpty() || mediaId.equalsIgnoreCase("null"))
            return false;
        else
            return true;
    }
    
    public Date getCreated()
    {
        // The pattern reads a weekday name, month name, day of month, a 1-24 hour clock time, a
        // time zone and a year. The result is kept in created, but a null parse result is retried
        // on the next call.
        if (created == null && createdTime != null)
            created = NMDateTimeHelper.parseDate(createdTime, "E MMM d kk:mm:ss z yyyy");
        return created;
    }
    
    public Date getLastUpdated()
    {
        if (lastUpdated == null && lastUpdatedTime != null)
            lastUpdated = NMDateTimeHelper.parseDate(lastUpdatedTime, "E MMM d kk:mm:ss z yyyy");
        return lastUpdated;
    }
    
    public Intent getViewIntent(File file)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        switch (getMediaType())
        {
            case IMAGE:
                intent.setDataAndType(Uri.fromFile(file), "image/*");
                break;
            case VIDEO:
                // Every video is announced as MP4, whatever its real container.
                intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                break;
            default:
                String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(objectId);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = mime.getMimeTypeFromExtension(extension);
                if (type == null)
                    type = "*/*";
                intent.setDataAndType(Uri.fromFile(file), type);
                break;
        }
        return intent;
    }
    
    public void cacheFile(Context context, File file)
    {
        // The whole file is held in memory at once, and its length is cast to int, so it must fit
        // in a single byte array.
        byte[] bFile = new byte[(int) file.length()];
        // Failures, including running out of memory on a large file, are printed and swallowed.
        // The content cache may already be written when the thumbnail step fails.
        try
        {
            //convert file into array of bytes
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(bFile);
            fileInputStream.close();
            
            //Write cache for file
            NMFileHelper.storeCache(bFile, getCacheFileName(), context);
            
            //Write cache for thumbnail
            if (getMediaType() == MediaType.IMAGE)
            {
                // Images are decoded from the same bytes and re-encoded as the thumbnail under
                // getThumbnailName.
                Bitmap bitmap = NMImageHelper.bitmapFromByteArray(bFile, 128);
                bFile = NMImageHelper.bitmapToByteArray(bitmap);
                NMFileHelper.storeCache(bFile, getThumbnailName(), context);
            }
            else if (getMediaType() == MediaType.VIDEO)
            {
                // Videos get a micro-kind frame from the platform, written under the thumbnail
                // name through bitmapTopath.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getPath(),
                        Thumbnails.MICRO_KIND);
                NMImageHelper.bitmapTopath(context, thumbnail, getThumbnailName());
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (java.lang.OutOfMemoryError e)
        {
            e.printStackTrace();
        }
    }
}
