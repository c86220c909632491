/*
 * Holds the views of one contact preference row: a one-line type label, a two-line frame with its
 * own type and value labels, a type icon and a reorder handle. It only finds them in
 * initUIComponents; choosing which layout shows and filling the fields is left to code that reads
 * the public fields.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class ContactPrefCell extends NMCell {

	public TextView tvTypeOneline;

	public TextView tvTypeTwoLine;

	public TextView tvValueTwoLine;

	public View frameTwoLine;

	public ImageView imgvType;

	public ImageView imgvReorder;

	public ContactPrefCell(Context context, View row) {
		super(context, row);
	}

	@Override
	protected void initUIComponents(View row) {
		tvTypeOneline = (TextView) row.findViewById(R.id.tv_contact_one_line_type);
		tvTypeTwoLine = (TextView) row.findViewById(R.id.tv_contact_two_line_type);
		tvValueTwoLine = (TextView) row.findViewById(R.id.tv_contact_two_line_value);
		// Found without a cast, so any container type used for the two-line frame in the layout
		// works here.
		frameTwoLine = row.findViewById(R.id.frame_contact_two_line);
		imgvType = (ImageView) row.findViewById(R.id.imgv_contact_type);
		imgvReorder = (ImageView) row.findViewById(R.id.imgv_contact_reorder);
	}

}
