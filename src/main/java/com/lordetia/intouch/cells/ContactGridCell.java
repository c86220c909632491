/*
 * Holds a single avatar ImageView from the row; setDatas passes that view to the item's user
 * object, which draws the avatar into it.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;
import com.lordetia.intouch.models.ContactItem;

public class ContactGridCell extends NMCell {
	public ImageView imgView;

	public ContactGridCell(Context context, View row) {
		super(context, row);
	}

	@Override
	protected void initUIComponents(View row) {
		imgView = (ImageView) row.findViewById(R.id.imgv_avatar);
	}

	/**
	 * synchronized locks on this cell, so concurrent binds of the same cell take turns.
	 */
	public synchronized void setDatas(ContactItem item) {
		item.getUserObj().showAvatar(imgView);
	}
}
