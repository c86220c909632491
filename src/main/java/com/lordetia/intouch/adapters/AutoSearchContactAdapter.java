/*
 * Shows contact suggestions in a search dropdown as each contact's full name. It uses the same row
 * layout and minimum height as the chat search list and caches the row's text view in its tag.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.UserObj;

import java.util.List;

/**
 * An adapter for auto search listview
 */
public class AutoSearchContactAdapter extends NMArrayAdapter<ContactItem> {

    public AutoSearchContactAdapter(Context context, List<ContactItem> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ContactItem item = getItem(position);

        // Each item must carry a user, because its full name is read without a null check.
        UserObj userObj = item.getUserObj();

        TextView textView;

        if (convertView != null) {
            textView = (TextView) convertView.getTag();
        }
        else {
            convertView = inflater.inflate(R.layout.list_item_auto_search_contact, parent, false);
            convertView.setMinimumHeight(getContext().getResources().getDimensionPixelOffset(R.dimen.new_post_item_height));
            textView = (TextView) convertView.findViewById(R.id.text_view);
            convertView.setTag(textView);
        }

        textView.setText(userObj.getFullName());

        return convertView;
    }
}
