/*
 * Holds a menu row's label and toggle, looked up by id in initUIComponents and kept as public
 * fields for the list adapter to fill.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class MenuCell 
	extends NMCell {
	
	public TextView textView;
	public ToggleButton toggle;
	
	public MenuCell(Context context, View convertView) {
		super(context, convertView);
	}

	@Override
	protected void initUIComponents(View convertView) {
		
		textView = (TextView) convertView.findViewById(R.id.textview);
		toggle = (ToggleButton) convertView.findViewById(R.id.toggle);
	}
}
