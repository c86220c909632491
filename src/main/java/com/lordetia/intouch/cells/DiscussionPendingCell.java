/*
 * Reuses ContactCell's views for a pending add request: setRequested shows the participant to add
 * as the name and the request title as the detail line.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.lordetia.intouch.objects.RequestedObj;

public class DiscussionPendingCell extends ContactCell {
	public DiscussionPendingCell(Context context, View row) {
		super(context, row);
	}

	public Button btAdd, btDontAdd;

	@Override
	protected void initUIComponents(View row) {
		super.initUIComponents(row);
	}

	@Override
	public void setRequested(RequestedObj obj) {
		tvName.setText(obj.participantToAdd);
		tvDetail.setText(obj.getTitle());
	}

}
