/*
 * Binds each invite to a recycled row showing its email and sends taps on the row's delete icon to
 * the callback with that row's position, leaving the removal itself to the callback.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.wsresponses.InviteUserObj;

import java.util.ArrayList;

/**
 * The guests about to be invited: each row shows the email and a delete button.
 */
public class InviteGuestAdapter extends NMArrayAdapter<InviteUserObj> {

    private InviteGuestAdapterCallback callback;

    /**
     * The guest list is kept, not copied, so the callback can remove from it and then call
     * notifyDataSetChanged.
     */
    public InviteGuestAdapter(Context context, ArrayList<InviteUserObj> guests, InviteGuestAdapterCallback callback) {
        super(context, guests);
        this.callback = callback;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_invite_guest, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_guest_email)).setText(getItem(position).email);
        // A fresh listener is set on every bind, replacing the one from the row's previous use, so
        // a recycled row reports its current position and not an old one.
        convertView.findViewById(R.id.imgv_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.onDeleteGuest(position);
            }
        });
        return convertView;
    }

    public interface InviteGuestAdapterCallback {
        void onDeleteGuest(int position);
    }
}
