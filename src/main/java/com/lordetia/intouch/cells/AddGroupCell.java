/*
 * Binds one group row of the add list: the group's title, and a check image selected when the
 * group's id is in the callback's group list.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;
import com.lordetia.intouch.callbacks.AddContactAdapterCallback;
import com.lordetia.intouch.objects.GroupObj;

import java.util.ArrayList;

public class AddGroupCell extends NMCell {

    public static int reuseIdentifier = 10;

    public TextView tvName;
    public ImageView imgvCheck;

    public AddGroupCell(Context context, View cellView) {
        super(context, cellView);
    }

    @Override
    protected void initUIComponents(View contentView) {
        tvName = (TextView) contentView.findViewById(R.id.tv_name);
        imgvCheck = (ImageView) contentView.findViewById(R.id.imgv_check);
    }

    public void setData(GroupObj data, AddContactAdapterCallback callback) {
        // A null group leaves the row as it was; a null callback or list leaves the check
        // unselected.
        if (data != null) {
            tvName.setText(data.title);
            imgvCheck.setSelected(getGroupList(callback) != null &&
                    getGroupList(callback).contains(data.groupId));
        }
    }

    /**
     * Null-safe read of the callback's group list.
     */
    private ArrayList<String> getGroupList(AddContactAdapterCallback callback) {
        return callback != null ? callback.getGroupList() : null;
    }

}
