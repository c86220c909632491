/*
 * Binds one row of a pick-contacts list, which holds either a plain email entry or an existing
 * user. The check image's selected and activated states come from id and email lists supplied by
 * the AddContactAdapterCallback, which also decides whether the avatar shows. The private helpers
 * turn a null callback into null lists and a hidden avatar, so the cell works without one.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;
import com.lordetia.intouch.callbacks.AddContactAdapterCallback;
import com.lordetia.intouch.models.AddEmailItem;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;

public class AddCell extends NMCell {

    public TextView tvName;
    public TextView tvDetail;
    public ImageView imgvAvatar;
    public ImageView imgvCheck;

    public AddCell(Context context, View cellView) {
        super(context, cellView);
    }

    @Override
    protected void initUIComponents(View contentView) {
        tvName = (TextView) contentView.findViewById(R.id.tv_name);
        tvDetail = (TextView) contentView.findViewById(R.id.tv_detail);
        imgvAvatar = (ImageView) contentView.findViewById(R.id.imgv_avatar);
        imgvCheck = (ImageView) contentView.findViewById(R.id.imgv_check);
    }

    /**
     * A null item changes nothing, so the previous content stays on screen.
     */
    public void setData(ContactItem item, AddContactAdapterCallback callback) {
        if (item != null) {

            if (item instanceof AddEmailItem) {
                String email = ((AddEmailItem) item).getEmail();
                tvName.setText(email);
                tvDetail.setText(((AddEmailItem) item).getDetail());
                // Email rows are selected when the address is in the callback's email list;
                // activated is always cleared for them and the default avatar drawable is set.
                imgvCheck.setSelected(getEmailList(callback) != null &&
                        getEmailList(callback).contains(email));
                imgvCheck.setActivated(false);
                imgvAvatar.setImageResource(R.drawable.default_avatar);
            } else {
                UserObj userObj = item.getUserObj();
                tvName.setText(userObj.getFullName());
                tvDetail.setText(userObj.getTitle());
                // User rows: activated marks a userId in the waiting list and selected one in the
                // selected list; the lists are checked independently, so a row can be both.
                imgvCheck.setActivated(getWaitingList(callback) != null &&
                        getWaitingList(callback).contains(userObj.userId));
                imgvCheck.setSelected(getSelectedIdList(callback) != null &&
                        getSelectedIdList(callback).contains(userObj.userId));
                userObj.showAvatar(imgvAvatar);
            }

            // Visibility is set after the image on every bind, so both row types follow
            // withAvatar.
            if (showAvatar(callback))
                imgvAvatar.setVisibility(View.VISIBLE);
            else
                imgvAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Each helper returns null or false when there is no callback.
     */
    private ArrayList<String> getSelectedIdList(AddContactAdapterCallback callback) {
        return callback != null ? callback.getSelectedIdList() : null;
    }

    private ArrayList<String> getWaitingList(AddContactAdapterCallback callback) {
        return callback != null ? callback.getWaitingIdList() : null;
    }

    private ArrayList<String> getEmailList(AddContactAdapterCallback callback) {
        return callback != null ? callback.getEmailList() : null;
    }

    private boolean showAvatar(AddContactAdapterCallback callback) {
        return callback != null ? callback.withAvatar() : false;
    }
}
