/*
 * Footer row of a contact group list that only looks up its add-member label; text and clicks are
 * set by whoever reads the public field.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class ContactGroupCellFooter extends NMCell {
	/**
	 * Differs from ContactGroupCellHeader's value of 1. It is a mutable static, so any assignment
	 * changes it for every instance.
	 */
	public static int reuseIdentifier = 2;
	public TextView tvAddGroupMember;

	public ContactGroupCellFooter(Context context, View convertView) {
		super(context, convertView);
	}

	@Override
	protected void initUIComponents(View view) {
		tvAddGroupMember = (TextView) view.findViewById(R.id.tv_add_group_member);
	}

}
