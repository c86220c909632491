/*
 * Renders chat messages in a list, choosing another member's bubble layout or the own-message
 * layout by sender, and supports a selection mode. getView and getItemViewType apply the same
 * sender test, so a recycled view always matches the layout of the row it is given to.
 * setOnEditing turns the check marks on or off and redraws. The selected message ids live in a
 * list supplied through setSelectedMessages, and check-mark taps add ids to it and remove ids from
 * it.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.callbacks.MediaClickCallback;
import com.lordetia.intouch.cells.ChatMessageCell;
import com.lordetia.intouch.models.ChatItem;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.MessageObj;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends NMArrayAdapter<ChatItem> {

  private MediaClickCallback callback;
  private ChatObj chat;
  private boolean isOnEditing;
  /**
   * Held as the caller's list, so check-mark taps change it directly. It must be set before
   * editing mode is switched on, because getView reads it whenever isOnEditing is true.
   */
  private ArrayList<String> selectedMessages;

  public ChatMessageAdapter(Context context, ChatObj chat, List<ChatItem> objects,
      MediaClickCallback mediaClickCallback) {
    super(context, objects);
    callback = mediaClickCallback;
    this.chat = chat;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    final ChatItem item = getItem(position);
    final MessageObj message = item.getMessage();
    // A null message, or a sender not found among the chat members, falls through to the
    // own-message layout below.
    UserObj senderUser = message != null ? chat.getMember(message.sender) : null;
    ChatMessageCell cell;
    View view;
    if (convertView == null) {
      if (senderUser != null && senderUser.isNotMe()) {
        view = inflater.inflate(R.layout.list_item_chat_message_not_mine, parent, false);
      } else {
        view = inflater.inflate(R.layout.list_item_chat_message_mine, parent, false);
      }
      cell = new ChatMessageCell(getContext(), view);
      view.setTag(cell);
    } else {
      view = convertView;
      cell = (ChatMessageCell) view.getTag();
    }
    cell.setData(chat, message);
    if (isOnEditing) {
      cell.imgvCheck.setVisibility(View.VISIBLE);
      // Check state is rebuilt from the id list on every bind, so a recycled row or a stale
      // ChatItem flag never shows the wrong mark. In this mode every item needs a non-null
      // message.
      item.setChecked(selectedMessages.contains(item.getMessage().messageId));
      cell.imgvCheck.setSelected(item.isChecked());
      cell.imgvCheck.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Flips the view's own selected state, then copies it into the item and the id list so
          // all three stay in step.
          boolean isSelected = !v.isSelected();
          v.setSelected(isSelected);
          item.setChecked(isSelected);
          if (isSelected) {
            selectedMessages.add(item.getMessage().messageId);
          } else {
            selectedMessages.remove(item.getMessage().messageId);
          }
        }
      });
    } else {
      cell.imgvCheck.setVisibility(View.GONE);
    }
    // Taps on messages without an attachment do nothing. The parent and position are passed on so
    // the callback can locate the row.
    cell.imgvDrawable.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (message != null && message.attachment != null) {
          callback.onMediaClicked(message.attachment, parent, position);
        }
      }
    });
    return view;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    ChatItem item = getItem(position);
    final MessageObj message = item.getMessage();
    if (message != null) {
      UserObj user = chat.getMember(message.sender);
      if (user != null && user.isNotMe()) {
        return 0;
      }
    }
    return 1;
  }

  public void setOnEditing(boolean onEditing) {
    isOnEditing = onEditing;
    notifyDataSetChanged();
  }

  public void setSelectedMessages(ArrayList<String> selectedMessages) {
    this.selectedMessages = selectedMessages;
  }
}
