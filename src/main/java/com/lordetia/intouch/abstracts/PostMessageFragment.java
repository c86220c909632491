/*
 * Base for screens that compose and send messages: it builds an InputMessageCell on the root view
 * and registers itself as that cell's callback and as the sliding activity's soft-keyboard
 * listener. It keeps the cell's keyboard and mood-icon state in step with keyboard events and with
 * the fragment being hidden. Tapping an attachment either warns that a secure item is unavailable,
 * or downloads it, marks secure items viewed on the server and opens the cached file in another
 * app. Subclasses supply the send-button title and how their list changes after media is shown.
 */
package com.lordetia.intouch.abstracts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.callbacks.MediaClickCallback;
import com.lordetia.intouch.cells.InputMessageCell;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.customviews.NMFrameLayout;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.io.File;

public abstract class PostMessageFragment extends MxTFragment implements NMFrameLayout.OnSoftKeyboardListener, MediaClickCallback, InputMessageCell.InputMessageCallback {
    
    /**
     * Created in initUIComponents; the keyboard, refresh and hide handlers all dereference it, so
     * they rely on the UI having been set up first.
     */
    protected InputMessageCell inputMessageCell;
    
    @Override
    protected LogoButton.LogoButtonType getLogoButtonType() {
        // Phones get a back button and a reversed logo (see isRevertLogo); tablets keep the
        // parent's type.
        if (!MxTApplication.isTablet()) {
            return LogoButton.LogoButtonType.BACK;
        } else {
            return super.getLogoButtonType();
        }
    }

    @Override
    protected boolean isRevertLogo() {
        return !MxTApplication.isTablet();
    }
    
    @Override
    protected void initData() {

    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        inputMessageCell = new InputMessageCell(getSlidingActivity(), rootView);
        inputMessageCell.setCallback(this);
        inputMessageCell.setTitleBtnSend(getTitleButtonSend());
    }

    @Override
    protected void setListeners() {
        // getSlidingActivity may return null, and then no keyboard listener is registered here;
        // onHiddenParentChanged registers again when the fragment is shown.
        if (getSlidingActivity() != null) {
            getSlidingActivity().setOnSoftKeyboardListener(this);
        }
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
        if (type == BroadcastHelper.BroadcastType.MOOD_ICON) {
            inputMessageCell.refreshMoodIcon();
        }
    }
    
    @Override
    public void onHiddenParentChanged(boolean hidden) {
        super.onHiddenParentChanged(hidden);
        // On hiding, the mood icon is switched off and the cell is told the keyboard is down; on
        // showing, the fragment registers itself as keyboard listener again.
        if (hidden) {
            inputMessageCell.toggleMoodIcon(false);
            inputMessageCell.setKeyboardShow(false);
        } else {
            if (getSlidingActivity() != null) {
                getSlidingActivity().setOnSoftKeyboardListener(this);
            }
        }
    }

    @Override
    public void onMediaClicked(final MediaObj media, final ViewGroup view, final int position) {
        // Secure media that is not in the available state gets a message and no download; all
        // other media is downloaded before anything opens.
        if (media.getAttachmentMediaType() == MediaObj.MediaAttachmentType.SECURE && media.getMediaStatus() != MediaObj.MediaStatus.AVALIABLE) {
            new MxTAlertBuilder(getActivity()).setMessage(R.string.media_not_available).show();
        } else {
            media.download(getActivity(), true, new MediaObj.DownloadMediaCallback() {

                @Override
                public void onDownloadComplele(WSError error) {
                    if (!error.hasError()) {
                        // Secure media is reported as viewed as soon as the download succeeds and
                        // before the viewer starts, so it is marked even if no app can open the
                        // file.
                        if (media.getAttachmentMediaType() == MediaObj.MediaAttachmentType.SECURE) {
                            setMediaViewed(media.mediaId);
                        }
                        File cacheFile = media.getCacheFile(getActivity());
                        Intent intent = media.getViewIntent(cacheFile);
                        try {
                            // The list update runs only if the viewer starts; if
                            // startActivityForResult throws, control jumps to the catch and the
                            // list is left unchanged.
                            startActivityForResult(intent, 1302);
                            updateListViewAfterShowMedia(view, position);
                        } catch (ActivityNotFoundException e) {
                            // No app can open this media type
                            NMExecutorManager.getMainExecutor().execute(new Runnable() {
                                
                                @Override
                                public void run() {
                                    // The alert is posted through the main executor so it is built
                                    // on the UI thread, whichever thread delivered the download
                                    // callback.
                                    new MxTAlertBuilder(getActivity())
                                            .setMessage("Cannot open this file")
                                            .show();
                                }
                            });
                        }
                    } else {
                        WSManager.showErrorMessage(error, getSlidingActivity());
                    }
                }
            });
        }
    }

    @Override
    public void keyboardWillShow() {
        // An opening keyboard also switches the mood icon off; a closing keyboard only updates the
        // cell's keyboard flag.
        inputMessageCell.setKeyboardShow(true);
        inputMessageCell.toggleMoodIcon(false);
    }
    
    @Override
    public void keyboardWillHide() {
        inputMessageCell.setKeyboardShow(false);
    }
    
    @Override
    public void showLoading() {
        showLoadingDialog();
    }
    
    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }

    @Override
    public void onTyping() {
        
    }

    @Override
    public boolean canAddMedia() {
        return true;
    }
    
    private void setMediaViewed(String mediaId) {
        // Success is silent; only a failed request shows an error.
        WSManager.setMediaViewed(mediaId, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, getActivity());
                }
            }
        });
    }
    
    @Override
    public void onMediaUploaded(MediaObj mediaObj) {
        
    }
    
    protected abstract String getTitleButtonSend();
    
    protected abstract void updateListViewAfterShowMedia(ViewGroup view, int position);

}
