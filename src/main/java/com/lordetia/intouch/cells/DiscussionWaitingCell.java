/*
 * Extends ContactCell's view lookup with a resend button: super finds the parent's views first,
 * then bt_resend is found in the same row.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.lordetia.intouch.R;

public class DiscussionWaitingCell extends ContactCell {

	public Button btResend;

	public DiscussionWaitingCell(Context context, View row) {
		super(context, row);
	}

	@Override
	protected void initUIComponents(View row) {
		super.initUIComponents(row);
		btResend = (Button) row.findViewById(R.id.bt_resend);
	}

}
