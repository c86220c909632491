/*
 * Shows chat message suggestions in a search dropdown, with the current keyword painted bold
 * inside each message. The keyword starts empty, and one set through setKeyword affects rows as
 * they are bound afterwards.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.MessageObj;

import java.util.List;

/**
 * An adapter for auto search listview of chat messages
 */
public class AutoSearchChatAdapter extends NMArrayAdapter<MessageObj> {

    private String keyword = "";

    public AutoSearchChatAdapter(Context context, List<MessageObj> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MessageObj message = getItem(position);

        TextView textView;
        // A recycled row keeps its text view in the tag, so no lookup is needed on reuse.
        if (convertView != null) {
            textView = (TextView) convertView.getTag();
        }
        else {
            convertView = inflater.inflate(R.layout.list_item_auto_search_contact, parent, false);
            convertView.setMinimumHeight(getContext().getResources().getDimensionPixelOffset(R.dimen.new_post_item_height));
            textView = (TextView) convertView.findViewById(R.id.text_view);
            convertView.setTag(textView);
        }

        textView.setText(NMCommonHelper.paintBold(message.message, keyword));

        return convertView;
    }

    /**
     * Only stores the keyword and does not refresh the list, so rows already on screen keep their
     * old highlighting until they are bound again.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
