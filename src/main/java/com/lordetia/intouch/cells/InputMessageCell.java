/*
 * Runs the message composer row: a text field, a send button, an attach button and a grid of mood
 * icons that can be shown or hidden. Button taps, grid taps and text edits all end in sendMessage,
 * which passes the staged media and the trimmed text to InputMessageCallback and then clears both.
 * Picked files go through MediaPreviewDialog until onUploaded stages them. Camera-captured mood
 * icons are uploaded, registered with the server, stored in AuthObj and announced by a MOOD_ICON
 * refresh broadcast. The keyboard state held in keyboardShow decides whether panels open at once
 * or after a 300 ms delay.
 */
package com.lordetia.intouch.cells;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.activities.TakeMoodIconActivity;
import com.lordetia.intouch.adapters.MoodIconAdapter;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.customviews.NMFrameLayout;
import com.lordetia.intouch.dialogs.MediaPreviewDialog;
import com.lordetia.intouch.dialogs.PickMediaPopover;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.BroadcastHelper.BroadcastType;
import com.lordetia.intouch.helpers.PickMediaHelper;
import com.lordetia.intouch.helpers.PickMediaHelper.PickMediaHelperCallback;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.MediaObj.MediaAttachmentType;
import com.lordetia.intouch.objects.MediaObj.MediaObjectType;
import com.lordetia.intouch.objects.MediaObj.MediaType;
import com.lordetia.intouch.objects.MoodIconObj;
import com.lordetia.intouch.objects.MoodIconObj.MoodIconType;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;
import com.lordetia.intouch.services.WSManager.WSManagerCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * The cell is itself every listener it needs, so initListeners, addMediaFile and onFinish register
 * this one instance on the views, the activity, the popover and the preview dialog.
 */
public class InputMessageCell extends NMCell
		implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextWatcher, NMFrameLayout.OnSoftKeyboardListener, PickMediaPopover.PickMediaPopoverCallback, MediaPreviewDialog.MediaPreviewDialogCallback {

	private ImageButton btAddFile, btAddMoodIcon;
	private Button btSend;
	private EditText edtInputMessage;
	private View frameMoodIcon;
	private GridView gvMoodIcon;
	private InputMessageCallback callback;

	/**
	 * keyboardShow follows keyboardWillShow and keyboardWillHide. When disableSendAfterUploaded is
	 * true, staged media is reported through onMediaUploaded with send enabled, instead of being
	 * sent at once.
	 */
	private boolean keyboardShow, disableSendAfterUploaded = false;
	/**
	 * Holds the trimmed text of the last send, so callers can still read it through getTypedText
	 * after the field has been cleared.
	 */
	private String typedText;

	private MediaPreviewDialog mediaPreview;
	private PickMediaPopover pickMediaPopover;
	/**
	 * The attachment for the next send. It is set by onUploaded or by tapping a user icon, and
	 * cleared by sendMessage and removeAttachment.
	 */
	private MediaObj selectedMedia;
	private MoodIconObj selectedDefaultIcon;

	/**
	 * refreshMoodIcon refills this same list in place, so the adapter that was built on it sees
	 * every change.
	 */
	private ArrayList<MoodIconObj> moodIconList;
	private MoodIconAdapter moodIconAdapter;

	private SlidingActivity activity;

	public InputMessageCell(SlidingActivity context, View convertView) {
		super(context, convertView);
		this.activity = context;
	}

	public void setDisableSendAfterUploaded(boolean disableSendAfterUploaded) {
		this.disableSendAfterUploaded = disableSendAfterUploaded;
	}

	public void setCallback(InputMessageCallback callback) {
		this.callback = callback;
	}

	public boolean isKeyboardShow() {
		return keyboardShow;
	}

	public void setKeyboardShow(boolean keyboardShow) {
		this.keyboardShow = keyboardShow;
	}

	public String getTypedText() {
		return typedText;
	}

	public EditText getEdtInputMessage() {
		return edtInputMessage;
	}

	public MediaObj getSelectedMedia() {
		return selectedMedia;
	}

	public void setSelectedMedia(MediaObj selectedMedia) {
		this.selectedMedia = selectedMedia;
	}

	/**
	 * btSend stays null until initUIComponents assigns it.
	 */
	public void setTitleBtnSend(String titleBtnSend) {
		if (btSend != null) {
			btSend.setText(titleBtnSend);
		}
	}

	/**
	 * Unlike setTitleBtnSend this has no null check, so it must only be called after
	 * initUIComponents.
	 */
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
		edtInputMessage.setOnFocusChangeListener(listener);
	}

	@Override
	protected void initUIComponents(View convertView) {
		// initData must run first because setAdapter below needs moodIconAdapter; it also fills
		// the list from AuthObj before any view is looked up.
		initData();
		frameMoodIcon = convertView.findViewById(R.id.frame_moodicons);
		gvMoodIcon = (GridView) convertView.findViewById(R.id.gv_moodicons);
		gvMoodIcon.setAdapter(moodIconAdapter);
		btSend = (Button) convertView.findViewById(R.id.bt_message_send);
		btAddFile = (ImageButton) convertView.findViewById(R.id.bt_message_add_file);
		btAddMoodIcon = (ImageButton) convertView.findViewById(R.id.bt_message_add_moodicon);
		edtInputMessage = (EditText) convertView.findViewById(R.id.edt_message_input);
		initListeners();
	}

	private void initData() {
		moodIconList = new ArrayList<MoodIconObj>();
		moodIconAdapter = new MoodIconAdapter(context, moodIconList);
		refreshMoodIcon();
	}

	private void initListeners() {
		btAddFile.setOnClickListener(this);
		btSend.setOnClickListener(this);
		btAddMoodIcon.setOnClickListener(this);
		gvMoodIcon.setOnItemClickListener(this);
		gvMoodIcon.setOnItemLongClickListener(this);
		edtInputMessage.addTextChangedListener(this);
		// Keyboard events keep keyboardShow current; without an activity that flag stays at its
		// default of false.
		if (activity != null) {
			activity.setOnSoftKeyboardListener(this);
		}
	}

	/* OnClick Listener */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_message_add_file: {
			// With the keyboard up, the popover opens 300 ms after the keyboard is hidden, the
			// same delay toggleMoodIcon uses for the mood panel.
			if (keyboardShow) {
				NMCommonHelper.hideSoftKeyboard(activity, edtInputMessage);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						addMediaFile();
					}
				}, 300);
			} else {
				addMediaFile();
			}
			break;
		}
		case R.id.bt_message_add_moodicon: {
			toggleMoodIcon();
			break;
		}
		case R.id.bt_message_send: {
			sendMessage();
			break;
		}
		default:
			break;
		}
	}

	/* Item Click Listener */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MoodIconObj icon = moodIconAdapter.getItem(position);
		// The tapped icon is kept as selectedDefaultIcon, and as the media to send when it is a
		// user icon. handleCreateMoodIcon reads selectedDefaultIcon's type later to decide which
		// default tile a newly captured icon replaces.
		selectedDefaultIcon = icon;
		// A user icon (OTHER) is sent or staged at once. Any other tile, a default icon or the ADD
		// tile, starts the camera flow so a new icon can be captured.
		if (icon.type == MoodIconType.OTHER) {
			selectedMedia = icon;
			// select
			if (disableSendAfterUploaded && callback != null) {
				callback.onMediaUploaded(icon);
				btSend.setEnabled(true);
			} else {
				sendMessage();
			}
		} else {
			pickMoodIcon();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final MoodIconObj item = moodIconAdapter.getItem(position);
		// Only user icons can be deleted. Returning true consumes the long press on every tile, so
		// a long press never also counts as a normal tap.
		if (item.type == MoodIconType.OTHER) {
			new MxTAlertBuilder(activity).setMessage(R.string.delete_moodicon_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteMoodIcon(item);
				}
			}).setNegativeButton(R.string.no, null).show();
		}
		return true;
	}

	/* Edit Text Watcher */
	@Override
	public void afterTextChanged(Editable s) {
		// Whitespace-only text disables send. Because sendMessage clears the field, this branch
		// also turns send off after each message.
		if (!s.toString().trim().isEmpty()) {
			if (callback != null)
				callback.onTyping();
			btSend.setEnabled(true);
		} else {
			btSend.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/* On Soft Keyboard Listener */
	@Override
	public void keyboardWillShow() {
		// Showing the keyboard always hides the mood panel, so the two never appear together.
		keyboardShow = true;
		toggleMoodIcon(false);
	}

	@Override
	public void keyboardWillHide() {
		keyboardShow = false;
	}

	/* Pick Media Preview Listener */
	@Override
	public void onFinish(File file, MediaType type) {
		// A new preview dialog is built for each picked file, with this cell passed as its
		// callback.
		mediaPreview = new MediaPreviewDialog(context, this);
		mediaPreview.setDatas(file, type);
		mediaPreview.show();
	}

	@Override
	public void onUploaded(MediaObj media) {
		selectedMedia = media;
		if(disableSendAfterUploaded && callback != null){
			callback.onMediaUploaded(media);
			btSend.setEnabled(true);
		}else{
			sendMessage();
			// Only on the direct-send path is the preview closed and send disabled.
			if (mediaPreview != null && mediaPreview.isShowing()) {
				mediaPreview.dismiss();
				btSend.setEnabled(false);
			}			
		}
	}

	/* Helper Method */
	private void pickMoodIcon() {
		// The captured image is handed to uploadIcon; the request code is ignored.
		Intent cameraIntent = new Intent(activity, TakeMoodIconActivity.class);
		PickMediaHelper.captureImage(activity, cameraIntent, new PickMediaHelperCallback() {

			@Override
			public void onFinish(File imageFile, int requestCode) {
				uploadIcon(imageFile);
			}
		});
	}

	private void addMediaFile() {
		if (callback != null && callback.canAddMedia()) {
			pickMediaPopover = new PickMediaPopover(activity, btAddFile);
			pickMediaPopover.setPopoverAlign(5);
			pickMediaPopover.setPopoverArrowDirection(2);
			pickMediaPopover.setCallback(this);
			pickMediaPopover.show();
		}
	}

	/**
	 * First step of a three-step chain: upload the image, then createMoodIcon on the server, then
	 * handleCreateMoodIcon saves it locally. Each server call brackets itself with showLoading and
	 * hideLoading.
	 */
	private void uploadIcon(final File imageFile) {
		if (callback != null) {
			callback.showLoading();
		}
		WSManager.uploadMedia(context, imageFile, MediaAttachmentType.DEFAULT, MediaObjectType.MOOD_ICON, MediaType.IMAGE, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse reponse) {
				if (!error.hasError()) {
					MediaObj media = (MediaObj) reponse.getObject(MediaObj.class.getName());
					final MoodIconObj icon = new MoodIconObj();
					// Only the upload's mediaId is carried into the new icon, and the local image
					// is cached under that icon after the create request has been sent.
					icon.mediaId = media.mediaId;
					createMoodIcon(icon);
					icon.cacheFile(activity, imageFile);
				} else {
					WSManager.showErrorMessage(error, activity);
				}
				if (callback != null) {
					callback.hideLoading();
				}
			}
		});
	}

	private void createMoodIcon(final MediaObj icon) {
		if (callback != null) {
			callback.showLoading();
		}
		WSManager.creatMoodIcon(icon.mediaId, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse reponse) {
				if (error.hasError()) {
					WSManager.showErrorMessage(error, activity);
				} else {
					handleCreateMoodIcon(icon);
				}
				if (callback != null) {
					callback.hideLoading();
				}
			}
		});
	}

	private void handleCreateMoodIcon(MediaObj icon) {
		AuthObj authObj = AuthObj.load();
		authObj.moodIcons.add(icon.mediaId);
		AuthObj.save(authObj);
		// The ADD tile goes to checkRemoveDefault, while a tapped default tile is removed as the
		// tile the new icon replaces. OTHER never reaches this point, because tapping a user icon
		// sends it rather than opening the camera.
		if (selectedDefaultIcon.type == MoodIconType.ADD) {
			MoodIconObj.checkRemoveDefault();
		} else if (selectedDefaultIcon.type != MoodIconType.OTHER) {
			MoodIconObj.removeDefaultIcon(selectedDefaultIcon);
		}
		BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.MOOD_ICON);
	}

	private void deleteMoodIcon(final MoodIconObj item) {
		if (callback != null) {
			callback.showLoading();
		}
		WSManager.deleteMoodIcon(item.mediaId, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse reponse) {
				if (error.hasError()) {
					WSManager.showErrorMessage(error, activity);
				} else {
					handleRemoveMoodIcon(item);
				}
				if (callback != null) {
					callback.hideLoading();
				}
			}
		});
	}

	private void handleRemoveMoodIcon(MoodIconObj item) {
		AuthObj authObj = AuthObj.load();
		authObj.moodIcons.remove(item.mediaId);
		AuthObj.save(authObj);
		// Keeps four slots filled. For example, deleting one of three user icons leaves 2, so
		// addDefaultAfterDeleteUserMoodIcon(4 - 2 = 2) is called.
		if (authObj.moodIcons.size() < 4) {
			MoodIconObj.addDefaultAfterDeleteUserMoodIcon(4 - authObj.moodIcons.size());
		}
		BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.MOOD_ICON);
	}

	private void toggleMoodIcon() {
		if (frameMoodIcon.getVisibility() == View.VISIBLE) {
			toggleMoodIcon(false);
			// Closing the panel gives input back to the keyboard on whichever view has focus.
			NMCommonHelper.showSoftKeyboard(activity, activity.getCurrentFocus());
		} else {
			toggleMoodIcon(true);
		}
	}

	private void sendMessage() {
		// A secure attachment is marked with the conversation's participant ids before the
		// callback receives it.
		if (selectedMedia != null && selectedMedia.getAttachmentMediaType() == MediaAttachmentType.SECURE) {
			selectedMedia.markUploadedMediaAsSecure(getParticipantIdList(), null);
		}
		// The text is read before the field is cleared. The callback may receive null media, empty
		// text, or both.
		typedText = edtInputMessage.getText().toString().trim();
		if (callback != null) {
			callback.onSendMessage(selectedMedia, typedText);
		}
		selectedMedia = null;
		// Clearing the field triggers afterTextChanged, which disables send again.
		edtInputMessage.setText(null);
	}

	@Override
	public ArrayList<String> getParticipantIdList() {
		return callback != null ? callback.getParticipantIdList() : null;
	}

	public void refreshMoodIcon() {
		// User icons come first, built from their saved ids alone. For example, 2 saved ids give 2
		// OTHER entries, then getSavedDefaultMoodIconList(4 - 2 = 2) is asked for the rest.
		ArrayList<String> userIcons = AuthObj.load().moodIcons;
		moodIconList.clear();
		int i;
		for (i = 0; i < userIcons.size(); i++) {
			MoodIconObj icon = new MoodIconObj();
			icon.mediaId = userIcons.get(i);
			icon.type = MoodIconType.OTHER;
			icon.mediaType = MediaType.IMAGE.name();
			icon.attachmentMediaType = MediaAttachmentType.DEFAULT.name();
			icon.objectType = MediaObjectType.MOOD_ICON.name();
			moodIconList.add(icon);
		}
		final int numDefaultIconNeeded = 4 - moodIconList.size();
		ArrayList<MoodIconObj> defaultIconList = MoodIconObj.getSavedDefaultMoodIconList(numDefaultIconNeeded);
		for (i = 0; i < defaultIconList.size(); i++) {
			moodIconList.add(defaultIconList.get(i));
		}
		moodIconAdapter.notifyDataSetChanged();
	}

	public void toggleMoodIcon(boolean show) {
		if (show) {
			// The keyboard is always hidden first. If it was not reported as up, the panel shows
			// immediately.
			NMCommonHelper.hideSoftKeyboard(activity, edtInputMessage);
			if (keyboardShow) {
				// Wait for the keyboard hiding animation to complete
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						frameMoodIcon.setVisibility(View.VISIBLE);
						btAddMoodIcon.setImageResource(R.drawable.ic_new_keyboard);
					}
				}, 300);
			} else {
				frameMoodIcon.setVisibility(View.VISIBLE);
				btAddMoodIcon.setImageResource(R.drawable.ic_new_keyboard);
			}
		} else {
			frameMoodIcon.setVisibility(View.GONE);
			// The button icon swaps between keyboard and smile to show what the next tap will
			// bring up.
			btAddMoodIcon.setImageResource(R.drawable.ic_new_smile);
		}
	}

	public void removeAttachment() {
		selectedMedia = null;
	}

	/******************************************************************************************************************/

	public interface InputMessageCallback {

		ArrayList<String> getParticipantIdList();

		void onSendMessage(MediaObj selectedMedia, String typedText);
		
		void onMediaUploaded(MediaObj media);

		void onTyping();

		boolean canAddMedia();

		void showLoading();

		void hideLoading();
	}
}
