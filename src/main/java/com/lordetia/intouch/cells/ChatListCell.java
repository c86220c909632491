/*
 * Binds one conversation row: the members' names, the formatted time, an unread marker and a
 * preview of the last message or its attachment.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.ChatItem;
import com.lordetia.intouch.objects.MessageObj;

public class ChatListCell extends NMCell {

    public static int reuseIdentifier = 1;
    public TextView tvpartner;
    public TextView tvTime;
    public TextView tvSubContent;
    public View divider;

    public ChatListCell(Context context, View cellView) {
        super(context, cellView);
    }


    @Override
    protected void initUIComponents(View contentView) {
        tvpartner = (TextView) contentView.findViewById(R.id.tv_chat_partner);

        tvTime = (TextView) contentView.findViewById(R.id.tv_chat_time);

        tvSubContent = (TextView) contentView.findViewById(R.id.tv_chat_sub_content);
    }

    public void setData(ChatItem itemData) {
        MessageObj messageObj = itemData.getMessage();
        // Rows without a chat are not updated at all.
        if(itemData.getChat() != null) {
            tvpartner.setText(itemData.getChat().getNameOfUsers(context));
            tvTime.setText(MxTUtils.getTimeDisplay(context, itemData.getTime()));
            // Unread rows show a circle drawable before the name; read rows get 15dp left padding
            // instead.
            tvpartner.setPadding(itemData.isRead() ? NMUIHelper.dpToPx(15, context) : 0, 0, 0, 0);
            tvpartner.setCompoundDrawablesWithIntrinsicBounds((itemData.isRead() ? 0 : R.drawable.shape_circle_image), 0, 0, 0);

            if (messageObj != null) {
                tvSubContent.setText(messageObj.message);

                // With an attachment the preview gets its media icon, and an empty but non-null
                // message text is replaced by the media title so the preview is not blank.
                if (messageObj.attachment != null && messageObj.hasAttachment()) {
                    tvSubContent.setCompoundDrawablesWithIntrinsicBounds(messageObj.attachment.getMediaResId(), 0, 0, 0);

                    if (messageObj.message != null && messageObj.message.isEmpty()) {
                        tvSubContent.setText(messageObj.attachment.getMediaTitle());
                    }
                } else {
                    // Drawables are reset explicitly in each branch because the view keeps those
                    // from an earlier bind.
                    tvSubContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                tvSubContent.setText(null);
                tvSubContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }
}
