/*
 * Holds a status row's text view and its end-side icon, both looked up once in initUIComponents so
 * callers can update them.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class StatusCell extends NMCell {

	public TextView tvStatus;
	public Drawable drawable;
	
	public StatusCell(Context context, View convertView) {
		super(context, convertView);
	}

	@Override
	protected void initUIComponents(View rootView) {

		tvStatus = (TextView) rootView.findViewById(R.id.tv_status);
		// getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is
		// the right drawable, which is null if the layout sets none.
		drawable = tvStatus.getCompoundDrawables()[2];
	}
}
