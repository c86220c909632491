/*
 * Binds one message bubble: time, text, delivery status, the sender's avatar in group chats and an
 * attachment thumbnail. The sender is looked up among the chat's members by the message's sender
 * field, and its isNotMe result drives both the avatar and the thumbnail's activated state.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.MessageObj;
import com.lordetia.intouch.objects.UserObj;

public class ChatMessageCell extends NMCell {

    public TextView tvContent;

    public TextView tvDelivered;

    public TextView tvTime;

    public ImageView imgvAvatar;

    public ImageView imgvDrawable;

    public ImageView imgvCheck;

    public ChatMessageCell(Context context, View cellView) {
        super(context, cellView);
    }

    @Override
    protected void initUIComponents (View contentView) {
        tvContent = (TextView) contentView.findViewById(R.id.tv_message_content);

        tvDelivered = (TextView) contentView.findViewById(R.id.tv_message_delivered);

        tvTime = (TextView) contentView.findViewById(R.id.tv_message_time);

        imgvAvatar = (ImageView) contentView.findViewById(R.id.imgv_message_avatar);

        imgvDrawable = (ImageView) contentView.findViewById(R.id.imgv_message_drawable);

        imgvCheck = (ImageView) contentView.findViewById(R.id.imgv_check);
    }

    public void setData(ChatObj chatObj, MessageObj messageObj) {
        UserObj senderUser = chatObj.getMember(messageObj.sender);
        tvTime.setText(MxTUtils.getTimeDisplay(context, messageObj.getCreated()));

        tvContent.setText(messageObj.message);
        // Content is made visible on every bind because the attachment branch below may hide it.
        tvContent.setVisibility(View.VISIBLE);
        tvDelivered.setText(messageObj.messageDeliveryStatus);
        // Only messages from a known member other than the user touch the avatar: hidden in
        // one-to-one chats, loaded in group chats.
        if (senderUser != null && senderUser.isNotMe()) {
            if(!chatObj.isGroup()) {
                imgvAvatar.setVisibility(View.GONE);
            }else {
                imgvAvatar.setVisibility(View.VISIBLE);
                senderUser.showAvatar(imgvAvatar);
            }
        }

        if (messageObj.attachment != null && messageObj.hasAttachment()) {
            imgvDrawable.setVisibility(View.VISIBLE);
            // Clears any previous bitmap and background before showThumbnail draws into the view.
            imgvDrawable.setImageBitmap(null);
            imgvDrawable.setBackgroundColor(0);
            messageObj.attachment.showThumbnail(imgvDrawable, 0);

            // An attachment with null or empty text hides the text view and shows only the
            // thumbnail.
            if (messageObj.message == null || messageObj.message.isEmpty()) {
                tvContent.setVisibility(View.GONE);
            }
            // Activated marks attachments sent by someone else.
            imgvDrawable.setActivated(senderUser != null && senderUser.isNotMe());
        } else {
            imgvDrawable.setVisibility(View.GONE);
        }

    }
}
