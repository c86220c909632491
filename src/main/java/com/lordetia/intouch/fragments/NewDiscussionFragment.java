/*
 * Collects a topic, a description, optional media and participants for a new discussion, then
 * creates it on the server. The Create button shows only while both trimmed fields are non-empty.
 * Tapping it validates the fields and then either creates the discussion directly or, when guest
 * emails are present, starts the invite flow, whose beforeInvite callback does the create. A
 * successful create stores the returned id and timestamps locally and calls sendInvite.
 * afterInvite then refreshes the new discussion and opens its detail view.
 */
package com.lordetia.intouch.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.NewPostFragment;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.dialogs.MediaPreviewDialog;
import com.lordetia.intouch.dialogs.PickMediaPopover;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class NewDiscussionFragment.
 */
public class NewDiscussionFragment extends NewPostFragment implements View.OnClickListener,
		TextWatcher, PickMediaPopover.PickMediaPopoverCallback, MediaPreviewDialog.MediaPreviewDialogCallback {
	private EditText edtTopicName;
	private EditText edtDescription;
	private TextView btCreate;

	/**
	 * Trimmed texts cached by afterTextChanged; validate reads these cached values rather than the
	 * fields, so they reflect the last text edit.
	 */
	private String subject;
	private String description;

	protected ImageView imgvAddMedia;

	/**
	 * Server id of the created discussion, set in the createDiscussions callback and later used by
	 * reloadWaiting and gotoDetail.
	 */
	private String newDiscussionId;

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.nav_title_new_discussion);
	}

	@Override
	protected String getLabel() {
		return getString(R.string.new_post_members);
	}

	@Override
	protected boolean canAddMore(int currentSize, int moreSize) {
		// No limit is applied, so any number of members may be added.
		return true;
	}

	@Override
	protected View getContainView(ViewGroup container) {
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_new_discussion, container, false);
	}

	@Override
	protected void initContainView(View root) {
		edtTopicName = (EditText) root.findViewById(R.id.edt_new_post_topic);
		edtDescription = (EditText) root
				.findViewById(R.id.edt_new_post_description);
		btCreate = (TextView) root.findViewById(R.id.btn_create);

		// The add-media button belongs to the sliding activity, not this layout, so onDestroy
		// hides it again and restores its icon and background.
		imgvAddMedia = getSlidingActivity().getBtnAddMedia();
		getSlidingActivity().setShowAddMediaButton(true);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		btCreate.setOnClickListener(this);
		edtTopicName.setOnFocusChangeListener(this);
		edtDescription.setOnFocusChangeListener(this);
		edtTopicName.addTextChangedListener(this);
		edtDescription.addTextChangedListener(this);
		imgvAddMedia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addMediaFile();
			}
		});
	}

	protected void addMediaFile() {
		pickMediaPopover = new PickMediaPopover(getNMActivity(), imgvAddMedia);
		pickMediaPopover.setPopoverAlign(Gravity.RIGHT);
		pickMediaPopover.setPopoverArrowDirection(1);
		pickMediaPopover.setCallback(this);
		pickMediaPopover.show();
	}

	@Override
	public void onFinish(File file, MediaObj.MediaType mediaType) {
		// A picked file goes to a preview dialog, whose onUploaded callback delivers the uploaded
		// media to this fragment.
		mediaPreview = new MediaPreviewDialog(getActivity(), this);
		mediaPreview.setDatas(file, mediaType);
		mediaPreview.show();
	}

	@Override
	public void onUploaded(MediaObj media) {
		if (media != null) {
			imgvAttachedMedia.setImageResource(media.getMediaResId());
			// If an attachment is already shown, the thumbnail is replaced and zoom-animated;
			// otherwise the attachment layout becomes visible. A null media leaves the views as
			// they are but still clears selectedMedia.
			if (layoutAttachedMedia.getVisibility() == View.VISIBLE) {
				Animation zoom = AnimationUtils.loadAnimation(getActivity(),
						R.anim.zoom_anim);
				imgvAttachedMedia.startAnimation(zoom);
			} else {
				layoutAttachedMedia.setVisibility(View.VISIBLE);
			}
		}
		selectedMedia = media;
	}

	@Override
	public ArrayList<String> getParticipantIdList() {
		return null;
	}

	@Override
	public void onDestroy() {
		getSlidingActivity().setShowAddMediaButton(false);
		imgvAddMedia.setImageResource(R.drawable.s20_camera);
		imgvAddMedia.setBackgroundResource(R.color.common_background_section);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_create:
			checkInputView();
			if (validate()) {
				// With no guest emails the discussion is created at once; otherwise inviteGuest
				// runs first and creation happens in beforeInvite.
				if (getEmails().isEmpty()) {
					createDiscussions(selectedMedia);
				} else {
					getInviteHelper().inviteGuest(getInviteList(),
							edtTopicName.getText().toString().trim());
				}
			}
			break;
		}
	}

	@Override
	public void beforeInvite() {
		// Called by the invite flow before invites go out, so the discussion exists when
		// sendInvite needs its id.
		createDiscussions(selectedMedia);
	}

	@Override
	public void afterInvite() {
		reloadWaiting();
	}

	@Override
	public void afterTextChanged(Editable s) {
		subject = edtTopicName.getText().toString().trim();
		description = edtDescription.getText().toString().trim();
		// Whitespace-only text counts as empty, e.g. "   " as a topic keeps the button hidden.
		boolean enable = (!subject.isEmpty() && !description.isEmpty());
		if (enable) {
			btCreate.setVisibility(View.VISIBLE);
		} else {
			btCreate.setVisibility(View.GONE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Validate.
	 * 
	 * @return true, if successful.
	 */
	private boolean validate() {
		boolean result = false;
		// The subject is checked before the description, so only the first missing field gets
		// focus, an alert and the soft keyboard.
		if (subject.isEmpty()) {
			edtTopicName.requestFocus();
			new MxTAlertBuilder(getActivity()).setMessage(
					R.string.require_discussion_subject).show();
			NMCommonHelper.showSoftKeyboard(getActivity(), edtTopicName);
		} else if (description.isEmpty()) {
			edtDescription.requestFocus();
			new MxTAlertBuilder(getActivity()).setMessage(
					R.string.require_discussion_description).show();
			NMCommonHelper.showSoftKeyboard(getActivity(), edtDescription);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Create discussions.
	 * 
	 * @param media
	 *            the media
	 */
	private void createDiscussions(MediaObj media) {
		showLoadingDialog();
		final DiscussionObj discussion = new DiscussionObj();
		discussion.initiatedUserId = AuthObj.load().userId;
		discussion.discussionTitle = edtTopicName.getText().toString().trim();
		discussion.description = edtDescription.getText().toString().trim();
		ArrayList<String> idList = getIdList();
		for (int i = 0; i < idList.size(); i++) {
			discussion.addParticipant(idList.get(i));
		}
		// Add the current user
		discussion.addParticipant(AuthObj.load().userId);
		if (media != null) {
			// For a secure attachment the current user is appended to idList only for this call,
			// after the participants were added, so the media is marked secure for every
			// participant plus the current user.
			if (media.getAttachmentMediaType() == MediaObj.MediaAttachmentType.SECURE) {
				idList.add(AuthObj.load().userId);
				media.markUploadedMediaAsSecure(idList, null);
			}
			discussion.mediaid = media.mediaId;
		}
		WSManager.createDiscussions(discussion, new WSManager.WSManagerCallback() {
			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				// On success the response JSON supplies discussionId, createdTime and
				// lastUpdatedTime; both times use the same date pattern.
				if (!error.hasError()) {
					try {
						JSONObject json = new JSONObject(
								response.getResponseString());
						newDiscussionId = json.getString("discussionId");
						discussion.discussionId = newDiscussionId;
						discussion.created = NMDateTimeHelper.parseDate(
								json.getString("createdTime"),
								"E MMM d kk:mm:ss z yyyy");
						discussion.lastUpdated = NMDateTimeHelper.parseDate(
								json.getString("lastUpdatedTime"),
								"E MMM d kk:mm:ss z yyyy");
						// The record is flagged as synced because the server already holds it,
						// then inserted locally.
						discussion.synced = 1;
						new DiscussionDAO().insert(discussion);
						// A JSONException skips the local insert and the invite, but the loading
						// dialog is still hidden below.
						getInviteHelper().sendInvite(null, newDiscussionId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					WSManager.showErrorMessage(error, getActivity());
				}
				hideLoadingDialog();
			}
		});
	}

	/**
	 * Reload discussion on server before goto detail.
	 */
	private void reloadWaiting() {
		showLoadingDialog();
		// Navigation runs in the callback whatever the error, so the detail view opens even if the
		// refresh fails.
		WSManager.refreshRequested(newDiscussionId, 1l, 5000, 0, true,
				new WSManager.WSManagerCallback() {

					@Override
					public void onFinished(WSError error, NMURLResponse response) {
						hideLoadingDialog();
						gotoDetail();
					}
				});
	}

	/**
	 * Goto the new discussion detail.
	 */
	private void gotoDetail() {
		// This screen is popped from the parent's child back stack before the new discussion is
		// opened by its id.
		getParentFragment().getChildFragmentManager()
				.popBackStackImmediate();
		getSlidingActivity().openItem(1, newDiscussionId);
	}
}
