/*
 * Holds the single label of a menu section title, looked up in initUIComponents; the static
 * reuseIdentifier is shared by every instance.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class MenuTitleCell
		extends	NMCell {
	
	/** Reuse Identifier in this cell */
	public static int reuseIdentifier = 1;
	
	public TextView textView;
	
	public MenuTitleCell(Context context, View convertView) {
		super(context, convertView);
	}

	@Override
	protected void initUIComponents(View convertView) {

		textView = (TextView) convertView.findViewById(R.id.textview);
	}
}
