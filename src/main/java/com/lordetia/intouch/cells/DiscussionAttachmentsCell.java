/*
 * Looks up an attachment name label and an attachment image in the row and exposes them as public
 * fields. No binding code is here, so the caller fills both after construction.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class DiscussionAttachmentsCell extends NMCell {
	public DiscussionAttachmentsCell(Context context, View row) {
		super(context, row);
	}

	public TextView name;
	public ImageView imgvAttachment;

	@Override
	protected void initUIComponents(View row) {
		imgvAttachment = (ImageView) row.findViewById(R.id.discussion_imgv_attachment);
		name = (TextView) row.findViewById(R.id.discussion_tv_attachments);
	}
}
