/*
 * Row showing a label and a numeric count side by side; the two views are found in
 * initUIComponents and filled together by setData.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class ContactNewPendingCell extends NMCell {
	public static int reuseIdentifier = 3;
	public TextView tvLabel;
	public TextView tvCount;

	public ContactNewPendingCell(Context context, View convertView) {
		super(context, convertView);

	}

	@Override
	protected void initUIComponents(View view) {

		tvLabel = (TextView) view.findViewById(R.id.tv_title);
		tvCount = (TextView) view.findViewById(R.id.tv_count);

	}

	/**
	 * count is written with String.valueOf, so 0 shows as "0"; nothing here hides the count view.
	 */
	public void setData(String label, int count) {
		tvLabel.setText(label);
		tvCount.setText(String.valueOf(count));
	}

}
