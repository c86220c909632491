/*
 * Section header row that only looks up one text label, tv_header_abc, which callers set through
 * the public field.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class ContactHeaderCell extends NMCell {
	/**
	 * Same value as ContactGroupCellHeader's identifier, and likewise a mutable static.
	 */
	public static int reuseIdentifier = 1;
	public TextView textView;

	public ContactHeaderCell(Context context, View convertView) {
		super(context, convertView);
	}

	@Override
	protected void initUIComponents(View row) {
		textView = (TextView) row.findViewById(R.id.tv_header_abc);
	}

}
