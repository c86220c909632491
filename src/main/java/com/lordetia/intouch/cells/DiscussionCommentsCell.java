/*
 * Binds a row in a discussion thread, either a comment or a participant-joined notice, through two
 * setDatas overloads that share the name, avatar and first-contact-icon views. For a comment it
 * sets text, time, sender details, the flag button's label and state, and an attachment thumbnail.
 * For a participant it sets only time, name, avatar and icon. In both, the first of the person's
 * today contact preferences becomes a tappable icon that runs that preference's action.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.CommentItem;
import com.lordetia.intouch.objects.CommentObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.ParticipantObj;
import com.lordetia.intouch.objects.WorkingPreferenceObj;

import java.util.ArrayList;

public class DiscussionCommentsCell extends NMCell {
	public TextView tvName, tvContent, tvTime;
	public ImageView imgvAvatar, imgvAttachment, imgvFirstIcon;
	public View frameSwipe;
	public Button btFlag;
	/**
	 * Button labels read once in the constructor, so each bind only picks one of two cached
	 * strings.
	 */
	private String FLAG, UN_FLAG;
	/**
	 * Private copy of the constructor's context that hides any inherited field of the same name;
	 * both overloads and the icon click listeners read this one.
	 */
	private Context context;

	public DiscussionCommentsCell(Context context, View row) {
		super(context, row);
		
		this.context = context;
		FLAG = context.getResources().getString(R.string.flag);
		// UN_FLAG holds the flagged text and is the label shown when a comment is already flagged.
		UN_FLAG = context.getResources().getString(R.string.flagged);
	}

	@Override
	protected void initUIComponents(View row) {
		tvName = (TextView) row.findViewById(R.id.discussion_tv_comment_name);
		tvContent = (TextView) row.findViewById(R.id.discussion_tv_comment_content);
		tvTime = (TextView) row.findViewById(R.id.discussion_tv_comment_time);
		imgvAvatar = (ImageView) row.findViewById(R.id.discussion_imgv_comment_avatar);
		imgvAttachment = (ImageView) row.findViewById(R.id.discussion_imgv_comment_attachment);
		frameSwipe = (View) row.findViewById(R.id.discussion_layout_infor);
		btFlag = (Button) row.findViewById(R.id.discussion_flag);
		imgvFirstIcon = (ImageView) row.findViewById(R.id.discussion_contact_first_item);
	}

	public void setDatas(CommentItem item) {
		final CommentObj commentObj = item.getComment();
		// commentText must be non-null here because it is trimmed before display.
		tvContent.setText(commentObj.commentText.trim());
		tvTime.setText(MxTUtils.getTimeDisplay(context, commentObj.getCreated()));

		// Name, avatar and the first-contact icon come from the sender and are cleared when there
		// is none.
		if (commentObj.sender != null) {
			tvName.setText(commentObj.sender.getFullName());
			commentObj.sender.showAvatar(imgvAvatar);

			final ArrayList<WorkingPreferenceObj> contactPrefList = commentObj.sender.getTodayContactPrefList();
			// Only element 0 of today's list is used. The listener captures that list, so a tap
			// acts on the preference that was shown when the row was bound.
			if (contactPrefList.size() > 0) {
				imgvFirstIcon.setImageResource(contactPrefList.get(0).getIconRes());
				imgvFirstIcon.setVisibility(View.VISIBLE);
				imgvFirstIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commentObj.sender.handleAction(context, contactPrefList.get(0));
					}
				});

			} else {
				imgvFirstIcon.setVisibility(View.GONE);
			}
		} else {
			tvName.setText("");
			imgvAvatar.setImageResource(R.drawable.default_avatar);
			// The listener is removed here as well as hiding the icon, so a reused row cannot run
			// the previous sender's action.
			imgvFirstIcon.setOnClickListener(null);
			imgvFirstIcon.setVisibility(View.GONE);
		}

		// Label and selected state come from the same isFlagged value: flagged gives the flagged
		// text and selected, otherwise the flag text and not selected.
		btFlag.setText(commentObj.isFlagged() ? UN_FLAG : FLAG);
		btFlag.setSelected(commentObj.isFlagged());

		// The thumbnail shows only when an attachment object exists and MediaObj.check accepts its
		// id; failing either hides the view.
		if (commentObj.attachment != null && MediaObj.check(commentObj.attachmentId)) {
			imgvAttachment.setVisibility(View.VISIBLE);
			// Clears the old bitmap first so a reused row does not keep the previous comment's
			// image until showThumbnail sets a new one.
			imgvAttachment.setImageBitmap(null);
			commentObj.attachment.showThumbnail(imgvAttachment, R.drawable.discussions_avatar_bg);
		} else {
			imgvAttachment.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds a participant-joined row. Content, flag and attachment views are not touched, and
	 * time, name, avatar and contact icon are cleared when participant is null.
	 */
	public void setDatas(final ParticipantObj part) {
		if (part.participant != null) {

			// The join time goes into tvTime through the joined-participant format string, so this
			// row's time line reads as a join notice rather than a bare time.
			CharSequence joinDateDisplay = MxTUtils.getTimeDisplay(context, part.getJoinDate(), false);
			String msg = context
					.getString(R.string.discussion_joined_participant, joinDateDisplay);
			tvTime.setText(msg);
			tvName.setText(part.participant.getFullName());
			part.participant.showAvatar(imgvAvatar);

			final ArrayList<WorkingPreferenceObj> contactPrefList = part.participant.getTodayContactPrefList();
			if (contactPrefList.size() > 0) {
				imgvFirstIcon.setImageResource(contactPrefList.get(0).getIconRes());
				imgvFirstIcon.setVisibility(View.VISIBLE);
				imgvFirstIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						part.participant.handleAction(context, contactPrefList.get(0));
					}
				});

			} else {
				imgvFirstIcon.setVisibility(View.GONE);
			}
		} else {
			tvTime.setText("");
			tvName.setText("");
			imgvAvatar.setImageResource(R.drawable.default_avatar);
			imgvFirstIcon.setOnClickListener(null);
			imgvFirstIcon.setVisibility(View.GONE);
		}
	}

}
