/*
 * Shows a discussion's timeline, mixing comment rows with participant-joined rows. getItemViewType
 * returns 0 when the CommentItem holds a comment and 1 otherwise, and getView uses that type both
 * to choose the layout and to choose which data to bind. After binding, the row is passed to
 * MxTSwipeableBaseAdapter's getView, and its result is what the list receives. Flag presses and
 * attachment taps on comment rows go to two separate callbacks.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTSwipeableBaseAdapter;
import com.lordetia.intouch.callbacks.MediaClickCallback;
import com.lordetia.intouch.cells.DiscussionCommentsCell;
import com.lordetia.intouch.models.CommentItem;

import java.util.List;

public class DiscussionCommentsAdapter extends MxTSwipeableBaseAdapter<CommentItem> {

	private MediaClickCallback callback;
	private DiscussionCommentsAdapterCallback discussionAdapterCommentCallback;

	public DiscussionCommentsAdapter(Context context, List<CommentItem> objects, MediaClickCallback mediaClickCallback,
			DiscussionCommentsAdapterCallback discussionAdapterCommentCallback) {
		super(context, objects);
		this.callback = mediaClickCallback;
		this.discussionAdapterCommentCallback = discussionAdapterCommentCallback;

	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final CommentItem item = getItem(position);

		// The layout is chosen only for a fresh view; a recycled convertView already matches
		// because ListView reuses views only within the same type.
		if (convertView == null) {

			if (getItemViewType(position) == 0)
				convertView = inflater.inflate(R.layout.list_item_discussion_comment, parent, false);

			else
				convertView = inflater.inflate(R.layout.list_item_discussion_joined_participant, parent, false);
		}

		DiscussionCommentsCell cell;
		// The tag is checked separately from the convertView null check, so any view arriving
		// without a cell also gets one.
		if (convertView.getTag() == null) {
			cell = new DiscussionCommentsCell(getContext(), convertView);

			convertView.setTag(cell);
		} else {
			cell = (DiscussionCommentsCell) convertView.getTag();
		}

		if (getItemViewType(position) == 0) {
			cell.setDatas(item);
			cell.btFlag.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The flag callback is called without a null check, so a non-null one has to
					// be given whenever comment rows can appear.
					discussionAdapterCommentCallback.onFlag(item);
				}
			});
			cell.imgvAttachment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
						callback.onMediaClicked(item.getComment().attachment, parent, position);
				}
			});

		} else {
			// Participant rows bind the participant instead of the comment, using the other
			// layout's fields.
			cell.setDatas(item.getParticipant());
		}

		// The superclass's view is returned, not convertView itself.
		return super.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two values, 0 and 1, returned by getItemViewType.
		return 2;
	}

	public interface DiscussionCommentsAdapterCallback {
		public void onFlag(CommentItem comment);
	}

	@Override
	public int getItemViewType(int position) {
		CommentItem item = getItem(position);
		// An item carrying a comment gives 0 (comment layout); an item without one, such as a
		// joined participant, gives 1.
		return item.getComment() != null ? 0 : 1;
	}
}
