/*
 * Starts a chat: the user picks members as user ids or email addresses, types in InputMessageCell
 * and may attach media. onSendMessage validates the choice, then either creates the chat directly
 * or, when emails are present, hands the guests to the invite helper, whose beforeInvite and
 * afterInvite hooks create the chat and then open it. createChat stores the server's chat id in
 * newChatId and sends invites for it. gotoDetail queues the typed message and media in
 * ChatDetailFragment.willSendMessage and opens the chat. Keyboard and hidden-state events keep the
 * input cell's mood icon and keyboard flag in step.
 */
package com.lordetia.intouch.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.NewPostFragment;
import com.lordetia.intouch.cells.InputMessageCell;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.customviews.NMFrameLayout;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.MessageObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.Calendar;

public class NewChatFragment extends NewPostFragment implements InputMessageCell.InputMessageCallback, NMFrameLayout.OnSoftKeyboardListener {

    /**
     * The count includes the current user, so at most 4 others can be chosen.
     */
    public static final int maximumChatGroupMembers = 5;

    private InputMessageCell inputMessageCell;

    private String newChatId;
    private String message;

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.nav_title_new_chat);
    }

    @Override
    protected String getLabel() {
        return getString(R.string.new_post_to);
    }

    @Override
    protected boolean canAddMore(int current, int willAdd) {
        // One slot is kept for the creator, whom createChat adds. For example, with 3 chosen,
        // adding 2 gives 5 > 4, so an alert shows and false is returned.
        if (current + willAdd > maximumChatGroupMembers - 1) {
            new MxTAlertBuilder(getActivity()).setMessage(R.string.cannot_add_more_chat).show();
            return false;
        }
        return true;
    }

    @Override
    protected View getContainView(ViewGroup rootView) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_new_chat, rootView, false);
    }

    @Override
    protected void initContainView(View rootView) {
        inputMessageCell = new InputMessageCell(getSlidingActivity(), rootView);
        inputMessageCell.setTitleBtnSend(getString(R.string.send));
        inputMessageCell.setDisableSendAfterUploaded(true);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        if (getSlidingActivity() != null) {
            getSlidingActivity().setOnSoftKeyboardListener(this);
        }
        inputMessageCell.setCallback(this);
        inputMessageCell.setOnFocusChangeListener(this);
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
        if (hidden) {
            // While hidden, the mood icon is closed and the cell is told the keyboard is down.
            inputMessageCell.toggleMoodIcon(false);
            inputMessageCell.setKeyboardShow(false);
        } else {
            if (getSlidingActivity() != null) {
                // Registers again so keyboard events reach this fragment once it is visible.
                getSlidingActivity().setOnSoftKeyboardListener(this);
            }
        }
    }

    @Override
    public void beforeInvite() {
        // With chosen users, the chat is created first with selectedMedia and invites follow in
        // its callback. With emails only, the invite goes out against the current user's id and no
        // chat is created.
        if (getIdList().size() > 0) {
            createChat(selectedMedia);
        } else {
            getInviteHelper().sendInvite(AuthObj.load().userId, null);
        }
    }

    @Override
    public void afterInvite() {
        gotoDetail();
    }

    @Override
    public ArrayList<String> getParticipantIdList() {
        return null;
    }

    @Override
    public void onSendMessage(MediaObj media, String message) {
        // Kept for gotoDetail, which queues it as the first message of the new chat.
        this.message = message;
        checkInputView();
        if (validate()) {
            /** invite by email if have email else send message */
            if (getEmails().isEmpty()) {
                createChat(media);
            } else {
                // The media is not passed on here, and beforeInvite creates the chat with the
                // selected media.
                getInviteHelper().inviteGuest(getInviteList(), message);
            }
        }
    }

    @Override
    public void onMediaUploaded(MediaObj media) {
        if (media != null) {
            imgvAttachedMedia.setImageResource(media.getMediaResId());

            // If the preview is already showing, a zoom animation marks the replaced media;
            // otherwise the preview is revealed.
            if (layoutAttachedMedia.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_anim);
                imgvAttachedMedia.startAnimation(animation);
            } else {
                layoutAttachedMedia.setVisibility(View.VISIBLE);
            }
        }

        // Assigned even when media is null, which clears the attachment that beforeInvite,
        // onResume and gotoDetail use.
        selectedMedia = media;
    }

    @Override
    public void onTyping() {

    }

    @Override
    public boolean canAddMedia() {
        return true;
    }

    @Override
    public void keyboardWillShow() {
        inputMessageCell.setKeyboardShow(true);
        // Opening the keyboard closes the mood icon, so the two are not shown together.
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
    public void onResume() {
        super.onResume();

        if (selectedMedia != null) {
            // Pushes the remembered attachment back into the input cell on each resume.
            inputMessageCell.setSelectedMedia(selectedMedia);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.imgv_remove_media:
                inputMessageCell.removeAttachment();
                break;
        }
    }

    private void createChat(MediaObj media) {
        showLoadingDialog();
        final ArrayList<String> idList = getIdList();

        final ChatObj chat = new ChatObj();
        chat.initiatedUserId = AuthObj.load().userId;
        // chatUsers takes the chosen ids before the current user is appended to idList below, so
        // the creator is listed only once.
        chat.chatUsers.addAll(idList);
        chat.chatUsers.add(AuthObj.load().userId);
        chat.created = Calendar.getInstance().getTime();
        chat.lastUpdated = Calendar.getInstance().getTime();
        chat.synced = 1;

        /** mark a secure attachment as secure for the chat members */
        if (media != null && media.getAttachmentMediaType() == MediaObj.MediaAttachmentType.SECURE) {
            // The current user is added so the secure marking covers every chat member, sender
            // included.
            idList.add(AuthObj.load().userId);
            media.markUploadedMediaAsSecure(idList, null);
        }

        WSManager.createChat(chat, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (!error.hasError()) {
                    // get chat id
                    newChatId = (String) response.getObject(NewChatFragment.class.getName());

                    // send invite
                    getInviteHelper().sendInvite(newChatId, null);
                } else {
                    WSManager.showErrorMessage(error, getActivity());
                }

                // Runs on both outcomes, so an error never leaves the loading dialog open.
                hideLoadingDialog();
            }
        });
    }

    private void gotoDetail() {
        hideLoadingDialog();

        // show message after create new chat
        if (newChatId != null) {
            final MessageObj message = new MessageObj();
            message.chatId = newChatId;
            message.attachment = selectedMedia;
            message.message = this.message;
            ChatDetailFragment.willSendMessage = message;
        }

        // move to chat detail
        getParentFragment().getChildFragmentManager().popBackStackImmediate();
        getSlidingActivity().openItem(0, newChatId);
    }

    private boolean validate() {
        if (getEmails().isEmpty() && getIdList().isEmpty()) {
            new MxTAlertBuilder(getActivity()).setMessage(R.string.require_choose_member).show();
            return false;
        } else if (getIdList().size() + getEmails().size() > maximumChatGroupMembers - 1) {
            new MxTAlertBuilder(getActivity()).setMessage(R.string.group_chat_maximum_member).show();
            return false;
        }

        return true;
    }

}
