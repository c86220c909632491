/*
 * Previews a file chosen for a chat and uploads it as a chat attachment. setDatas supplies the
 * file and its media type, and loadData builds the preview from them. An image is decoded into
 * imgvImage. A video is loaded into videoView, with imgvImage kept over it as a tap target that
 * starts playback. Any other type gets a generic file icon. Either send button uploads the file
 * through WSManager, as DEFAULT or SECURE, behind a loading dialog, and a successful upload hands
 * the server's MediaObj to the callback.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDialog;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.io.File;
import java.util.ArrayList;

public class MediaPreviewDialog extends MxTDialog implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    //UI Components
    private ImageView imgvBtnBack;
    private ImageView imgvIconNavigation;
    private ImageView imgvImage;
    private VideoView videoView;
    private Button btnSend;
    private Button btnSendSecure;

    /**
     * Must be set through setDatas before loadData runs, since switching on a null enum throws
     * NullPointerException.
     */
    private MediaObj.MediaType mediaType;
    private File mediaFile;
    private MediaPreviewDialogCallback callback;

    /**
     * onUploaded receives the MediaObj parsed from a successful upload and is not called when the
     * upload reports an error.
     */
    public interface MediaPreviewDialogCallback {
        void onUploaded(MediaObj mediaObj);
        ArrayList<String> getParticipantIdList();
    }

    public MediaPreviewDialog(Context context, MediaPreviewDialogCallback _callback) {
        super(context);
        // Android accepts window features only before the content view is set, which is done in
        // initRootView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.callback = _callback;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initRootView() {
        setContentView(R.layout.dialog_media_preview);
    }

    @Override
    protected void initUIComponents(View rootView) {
        imgvBtnBack = (ImageView) rootView.findViewById(R.id.nav_btn_back);
        imgvIconNavigation = (ImageView) rootView.findViewById(R.id.imgv_icon_nav);
        imgvImage = (ImageView) rootView.findViewById(R.id.imgv_image);
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        btnSend = (Button) rootView.findViewById(R.id.btn_send);
        btnSendSecure = (Button) rootView.findViewById(R.id.btn_send_secure);
    }

    @Override
    protected void setListeners() {
        imgvBtnBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        imgvImage.setOnClickListener(this);
        videoView.setOnCompletionListener(this);
        btnSendSecure.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        switch (mediaType) {
            case IMAGE:
                imgvIconNavigation.setImageResource(R.drawable.s16_image);
                try {
                    imgvImage.setImageURI(Uri.fromFile(mediaFile));
                } catch (OutOfMemoryError e) {
                    Toast.makeText(
                            getContext(),
                            getContext().getString(R.string.out_of_memory_error),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                break;
            case VIDEO:
                imgvIconNavigation.setImageResource(R.drawable.s23_video);
                // imgvImage becomes a play overlay over the video, and tapping it calls playVideo.
                imgvImage.setImageResource(R.drawable.s23_video_white);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.fromFile(mediaFile));
                // Positions the clip at 100 ms, the same point onCompletion rewinds to.
                videoView.seekTo(100);
                break;
            default:
                imgvIconNavigation.setImageResource(R.drawable.s16_file);
                imgvImage.setImageResource(R.drawable.selector_icon_file);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_btn_back:
                cancel();
                break;
            case R.id.imgv_image:
                // Taps on the image act only for videos; for images and other files they are
                // ignored.
                if (mediaType == MediaObj.MediaType.VIDEO) {
                    playVideo();
                }
                break;
            case R.id.btn_send:
                uploadMedia(MediaObj.MediaAttachmentType.DEFAULT);
                break;
            case R.id.btn_send_secure:
                uploadMedia(MediaObj.MediaAttachmentType.SECURE);
            default:
                break;
        }
    }

    private void playVideo() {
        imgvImage.setVisibility(View.GONE);
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    protected void hideLoadingDialog() {
        super.hideLoadingDialog();

        // numberOfDialog is inherited from MxTDialog. Once it reads zero or less after the parent
        // hides its dialog, the preview dismisses itself, so a finished upload closes the preview
        // whether it failed or succeeded.
        if (numberOfDialog.get() <= 0) {
            dismiss();
        }
    }

    private void uploadMedia(MediaObj.MediaAttachmentType mediaAttachmentType) throws NullPointerException {
        showLoadingDialog();
        WSManager.uploadMedia(getContext(), mediaFile, mediaAttachmentType, MediaObj.MediaObjectType.CHAT_ATTACHMENT, mediaType, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                // On error only the message is shown; the callback is skipped, but the loading
                // dialog is still hidden below.
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, getContext());
                } else if (callback != null) {
                    // The response object is looked up by MediaObj's class name and cast; if the
                    // callback is null the result is discarded.
                    MediaObj mediaObj = (MediaObj) response.getObject(MediaObj.class.getName());
                    callback.onUploaded(mediaObj);
                }

                hideLoadingDialog();
            }

        });
    }

    /**
     * Stores the file and type that loadData reads; nothing is redrawn here, so call it before the
     * dialog loads its data.
     */
    public void setDatas(File file, MediaObj.MediaType mediaType) {
        this.mediaFile = file;
        this.mediaType = mediaType;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds to the 100 ms point set in loadData and shows the overlay again, so another tap
        // replays the clip.
        videoView.seekTo(100);
        imgvImage.setVisibility(View.VISIBLE);
    }
}
