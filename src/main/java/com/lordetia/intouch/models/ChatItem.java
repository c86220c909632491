/*
 * Holds a chat, and optionally one of its messages, as a single list cell item with a checked
 * flag. Time and read state come from the message when one is set and fall back to the chat
 * otherwise, and the item can always be deleted.
 */
package com.lordetia.intouch.models;

import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.MessageObj;

import java.util.Date;

public class ChatItem extends NMCellItem {

    private ChatObj chat;

    private MessageObj message;

    private boolean isChecked;

    public ChatObj getChat() {
        return chat;
    }

    public void setChat(ChatObj chat) {
        this.chat = chat;
    }

    public MessageObj getMessage() {
        return message;
    }

    public void setMessage(MessageObj message) {
        this.message = message;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public Date getTime() {
        // With no message set, chat must be non-null or this throws a NullPointerException.
        return message != null ? message.getCreated() : chat.getCreated();
    }

    public boolean isRead() {
        // A chat item without a message always counts as read.
        return message != null ? message.isRead() : true;
    }

    public void setRead() {
        if (message != null)
            message.readStatus = ReadStatus.READ;
    }

    @Override
    public boolean canDelete() {
        return true;
    }
}
