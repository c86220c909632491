/*
 * Fills one discussion list row from a DiscussionItem: the title passed through paintBold with the
 * search string, the last text, time, starter name, unread and pending counts, and an attachment
 * icon. A new-message marker shows for unread comments or for an unread discussion started by
 * someone else. The pending count shows only when the current user started the discussion. With a
 * last comment present, its sender and attachment drive the starter and icon; without one, the
 * discussion's starter is shown and the icon hidden.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.DiscussionItem;
import com.lordetia.intouch.objects.CommentObj;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.MediaObj;

public class DiscussionListCell extends NMCell {
	/**
	 * Format strings read once in the constructor and filled with a count on each bind.
	 */
	private String xUnreadComment, xPending;
	public TextView tvTime, tvDescription, tvStarter, tvTitle, tvNumUnreadComments, tvPending;
	public static int reuseIdentifier = 2;
	public View imgvNewMessage;
	public ImageView imgvAttachment;

	public DiscussionListCell(Context context, View row) {
		super(context, row);

		xUnreadComment = context.getString(R.string.x_new_ncomments);
		xPending = context.getString(R.string.number_pending);
	}

	@Override
	protected void initUIComponents(View row) {
		tvTime = (TextView) row.findViewById(R.id.tv_discussion_time);
		tvDescription = (TextView) row.findViewById(R.id.tv_discussion_description);
		tvStarter = (TextView) row.findViewById(R.id.tv_discussion_starter);
		tvTitle = (TextView) row.findViewById(R.id.tv_discussion_title);
		tvNumUnreadComments = (TextView) row.findViewById(R.id.tv_discussion_num_new_comments);
		tvPending = (TextView) row.findViewById(R.id.tv_discussion_num_pending_members);
		imgvNewMessage = row.findViewById(R.id.image_new_message);
		imgvAttachment = (ImageView) row.findViewById(R.id.imgv_discussion_attachment);
	}

	public void setData(DiscussionItem item, String searchString) {
		DiscussionObj discussionObj = item.getDiscussion();
		final CommentObj commentObj = discussionObj.lastComment;

		tvTitle.setText(NMCommonHelper.paintBold(discussionObj.discussionTitle, searchString));
		tvDescription.setText(item.getLastText());

		// new-message marker: unread discussion started by someone else, or unread comments
		if ((discussionObj.isRead() == false && discussionObj.startUser != null
				&& discussionObj.startUser.isNotMe()) || item.getUnreadComment() > 0) {
			imgvNewMessage.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, unlike the GONE used below, keeps the marker's space, so read and unread
			// rows share the same layout.
			imgvNewMessage.setVisibility(View.INVISIBLE);
		}

		if (item.getUnreadComment() > 0) {
			tvNumUnreadComments.setVisibility(View.VISIBLE);
			// The unread count fills the format string's placeholder; with 3 unread the label is
			// the resource text carrying 3, and with 0 the view is hidden instead.
			tvNumUnreadComments.setText(String.format(xUnreadComment, item.getUnreadComment()));
		} else {
			tvNumUnreadComments.setVisibility(View.GONE);
		}

		// isNotMe false means the current user started it, so 2 pending on one's own discussion
		// shows the label; a null starter or 0 pending hides it.
		if (discussionObj.getPending() > 0 && discussionObj.startUser != null && !discussionObj.startUser.isNotMe()) {
			tvPending.setVisibility(View.VISIBLE);
			tvPending.setText(String.format(xPending, discussionObj.getPending()));
		} else {
			tvPending.setVisibility(View.GONE);
		}

		// A null last-updated date passes null to setText, which leaves the time view empty.
		tvTime.setText(discussionObj.getLastUpdated() != null ? MxTUtils.getTimeDisplay(context,
				discussionObj.getLastUpdated()) : null);

		if (commentObj != null) {
			// The starter line shows the last comment's sender, or empty when that sender is null.
			tvStarter.setText(commentObj.sender != null ? commentObj.sender.getFullName() : null);
			if (MediaObj.check(commentObj.attachmentId) && commentObj.attachment != null) {
				imgvAttachment.setVisibility(View.VISIBLE);
				// Shows a per-media-type icon resource from the attachment rather than loading a
				// thumbnail.
				imgvAttachment.setImageResource(commentObj.attachment.getMediaResId());
			} else {
				imgvAttachment.setVisibility(View.GONE);
			}
		} else {
			tvTime.setText(discussionObj.getLastUpdated() != null ? MxTUtils.getTimeDisplay(context,
					discussionObj.getLastUpdated()) : null);
			// Without a last comment, the starter line falls back to the discussion's start user,
			// or empty when none.
			tvStarter.setText(discussionObj.startUser != null ? discussionObj.startUser.getFullName() : null);
			imgvAttachment.setVisibility(View.GONE);
		}
	}

}
