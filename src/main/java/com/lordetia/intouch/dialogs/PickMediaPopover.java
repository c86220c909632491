/*
 * Lists pick actions and turns the file the user ends up with into a MediaType for the caller.
 * Positions 0 and 1 start image or video capture when NMCommonHelper finds a camera, position 2
 * opens the media picker, and the list closes after any tap. PickMediaHelper answers in onFinish
 * with its request code: captures have a fixed type, while picked files are typed by their
 * extension. callFinish then compares the file size with the company's attachment limit and either
 * shows an alert or passes the file on through callback.
 */
package com.lordetia.intouch.dialogs;

import android.view.View;

import com.galdaro.nmcorekit.abstracts.NMFragmentActivity;
import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.defines.MxTDefine;
import com.lordetia.intouch.helpers.PickMediaHelper;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.MediaObj;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class PickMediaPopover extends ChooseListPopover implements ChooseListPopover.ChooseListPopoverCallback, PickMediaHelper.PickMediaHelperCallback {
    private PickMediaPopoverCallback callback;
    private NMFragmentActivity activity;

    public interface PickMediaPopoverCallback {
        void onFinish(File mediaFile, MediaObj.MediaType mediaType);
    }

    public PickMediaPopover(NMFragmentActivity _activity, View _actionView) {
        super(
                _activity,
                _actionView,
                _activity.getResources().getStringArray(R.array.pick_media_actions)
        );

        // Resolves to the inherited ChooseListPopover setter, since this class is not a
        // PickMediaPopoverCallback; the caller's own callback stays null until the caller calls
        // setCallback.
        setCallback(this);
        activity = _activity;
    }

    @Override
    public void onFinish(File result, int requestCode) {
        switch (requestCode) {
            // captured image
            case PickMediaHelper.REQUEST_CODE_TAKE_PHOTO:
                callFinish(result, MediaObj.MediaType.IMAGE);
                break;
            // captured video
            case PickMediaHelper.REQUEST_CODE_TAKE_VIDEO:
                callFinish(result, MediaObj.MediaType.VIDEO);
                break;
            // picked media; the explorer also accepts other file types
            case PickMediaHelper.REQUEST_CODE_GALLERY:
            case PickMediaHelper.REQUEST_CODE_EXPLORER:
                    // Takes the text after the last dot, lowercased, e.g. "clip.MP4" gives "mp4".
                    // With no dot, lastIndexOf returns -1, so the whole name becomes the
                    // extension.
                    String ext = result.getName().substring(
                            result.getName().lastIndexOf(".") + 1
                    ).toLowerCase(Locale.getDefault());
                    // Without a callback, picked files are ignored outright, skipping even the
                    // size check that captured files still get in callFinish.
                    if (callback != null) {
                        // Video extensions are checked first, so an extension in both lists counts
                        // as VIDEO.
                        if (Arrays.asList(MxTDefine.VIDEO_EXTENSIONS).contains(ext)) {
                            callFinish(result, MediaObj.MediaType.VIDEO);
                        } else if (Arrays.asList(MxTDefine.IMAGE_EXTENSIONS).contains(ext)) {
                            callFinish(result, MediaObj.MediaType.IMAGE);
                        } else {
                            // From the gallery, a file of unrecognised type is dropped without
                            // notice. Only the explorer passes it on as OTHER.
                            if (requestCode == PickMediaHelper.REQUEST_CODE_EXPLORER) {
                                callFinish(result, MediaObj.MediaType.OTHER);
                            }
                        }
                    }
                break;
            default:
                break;
        }
    }

    @Override
    public void onButtonClick(int position) {
        switch (position) {
            case 0:
                if (NMCommonHelper.checkCamera(getContext())) {
                    PickMediaHelper.captureImage(activity, this);
                }
                break;
            case 1:
                if (NMCommonHelper.checkCamera(getContext())) {
                    PickMediaHelper.captureVideo(activity, -1, -1, this);
                }
                break;
            case 2:
                PickMediaHelper.pickMedia(activity, this);
                break;
            default:
                break;
        }
        // Closes the list for every position, including when no camera was found and nothing
        // started.
        dismiss();
    }

    private void callFinish(File result, MediaObj.MediaType mediaType) {
        // maxAttachmentSize is read as megabytes: a limit of 10 allows up to 10 × 1024 × 1024 =
        // 10,485,760 bytes, compared in float arithmetic.
        if (result.length() > CompanyObj.load().maxAttachmentSize * 1024.0F * 1024.0F) {
            new MxTAlertBuilder(activity)
                    .setMessage(R.string.video_too_large)
                    .show();
        } else {
            if (callback != null) {
                callback.onFinish(result, mediaType);
            }
        }
    }

    public void setCallback(PickMediaPopoverCallback callback) {
        this.callback = callback;
    }
}
