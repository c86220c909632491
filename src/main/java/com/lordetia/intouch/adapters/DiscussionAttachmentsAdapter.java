/*
 * Lists a discussion's attachments, each row showing a title and either a thumbnail or a generic
 * file icon. The DiscussionAttachmentsCell is cached in the view tag. Tapping a row that has an
 * attachment passes that attachment, the parent list and the position to the MediaClickCallback,
 * while rows without one ignore taps.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.callbacks.MediaClickCallback;
import com.lordetia.intouch.cells.DiscussionAttachmentsCell;
import com.lordetia.intouch.models.DiscussionAttachmentsItem;

import java.util.List;

public class DiscussionAttachmentsAdapter extends NMArrayAdapter<DiscussionAttachmentsItem> {

	private MediaClickCallback callback;

	public DiscussionAttachmentsAdapter(Context context, List<DiscussionAttachmentsItem> objects,
			MediaClickCallback mediaClickCallback) {
		super(context, objects);
		this.callback = mediaClickCallback;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final DiscussionAttachmentsItem item = getItem(position);

		DiscussionAttachmentsCell cell;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_discussion_attachments, parent, false);
			cell = new DiscussionAttachmentsCell(getContext(), convertView);

			convertView.setTag(cell);
		} else {
			cell = (DiscussionAttachmentsCell) convertView.getTag();
		}

		cell.name.setText(item.getTitle());
		
		// The file icon is set explicitly in the else branch, so a recycled view does not keep a
		// thumbnail from its previous row.
		if(item.hasAttachment()){
			item.attachment.showThumbnail(cell.imgvAttachment, 0);
		} else {
			cell.imgvAttachment.setImageResource(R.drawable.selector_icon_file);
		}
		
		// The listener is replaced on every bind so that it captures this row's item and position.
		// A null callback or a row without an attachment makes the tap do nothing.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (callback != null && item.hasAttachment())
					callback.onMediaClicked(item.attachment, parent, position);
			}
		});
		return convertView;
	}
}
