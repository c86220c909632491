/*
 * Shows one contact's details and lets the user share the contact, mark it as a favorite and edit
 * a personal note about it. The details are name, avatar, position, status, address, today's
 * contact preferences in a list, and the note in a list footer. The owner must call
 * setSelectedItem before the fragment builds its views, because initData and initUIComponents read
 * the item straight away. On each resume, and on each USER_INFOR or CONTACT refresh, the user is
 * reloaded from the database on a background executor, and the views are then filled on the main
 * executor. Favorite and note edits go through web service calls, and the locally stored auth or
 * user object is updated only when the call succeeds.
 */
package com.lordetia.intouch.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDetailFragment;
import com.lordetia.intouch.adapters.ContactDetailAdapter;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.NoteObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.WorkingPreferenceObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;

public class ContactDetailFragment extends MxTDetailFragment implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener {
	private View frameAddress;
	private TextView tvName;
	private TextView tvPosition;
	private TextView tvOnlineStatus;
	private TextView tvNote;
	private TextView tvAddress;
	private TextView tvEditContact;
	private ListView lvContact;
	private EditText edtNote;
	private ImageView imgvAvatar;
	private ImageView imgvShare;
	private ImageView imgvFavorite;
	private ContactDetailAdapter adapter;
	/**
	 * Backing list that the adapter was built on; it is cleared and refilled in place so the
	 * adapter sees the new rows after notifyDataSetChanged.
	 */
	private ArrayList<WorkingPreferenceObj> listContactPreferences;

	/**
	 * Replaced with the freshly loaded user after every database reload, so later clicks share and
	 * store the latest data.
	 */
	private ContactItem selectedItem;
	/**
	 * Read once from the saved favorites to set the star's first state; after that the star's
	 * selected flag is the live state.
	 */
	private boolean isFavorite = false;
	private boolean showFullScreen;

	public void setSelectedItem(ContactItem selectedItem) {
		this.selectedItem = selectedItem;
	}
	
	public void setShowFullScreen(boolean showFullScreen) {
		this.showFullScreen = showFullScreen;
	}

	@Override
	protected void initData() {
		listContactPreferences = new ArrayList<WorkingPreferenceObj>();
		adapter = new ContactDetailAdapter(getActivity(), listContactPreferences);

		// Throws if setSelectedItem was not called first, since the item's user id is read here.
		isFavorite = AuthObj.load().favorites.contains(selectedItem.getUserObj().userId);
	}
	
	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contacts_details, container, false);
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		lvContact = (ListView) rootView.findViewById(R.id.lv_contact_detail);
		UserObj user = selectedItem.getUserObj();

		// The footer holds the note and address views, so it is inflated even for guests, whose
		// views are then found but never shown.
		View noteFooter = LayoutInflater.from(getActivity()).inflate(R.layout.layout_contact_detail_note_footer, lvContact, false);
		//hide footer for guest users
		if (!AuthObj.load().amILoginAsGuest()) {
			lvContact.addFooterView(noteFooter);	
		}
		lvContact.setAdapter(adapter);

		imgvAvatar = (ImageView) rootView.findViewById(R.id.imgv_nav_left);
		
		tvName = (TextView) rootView.findViewById(R.id.tv_name);
		tvPosition = (TextView) rootView.findViewById(R.id.tv_position);
		tvOnlineStatus = (TextView) rootView.findViewById(R.id.tv_onl_status);
		imgvShare = (ImageView) rootView.findViewById(R.id.contact_detail_imgv_share);
		imgvFavorite = (ImageView) rootView.findViewById(R.id.contact_detail_imgv_favorite);
		imgvFavorite.setSelected(isFavorite);
		tvEditContact = (TextView) rootView.findViewById(R.id.tv_edit_contact);
		
		edtNote = (EditText) noteFooter.findViewById(R.id.edt_contact_note);
		tvNote = (TextView) noteFooter.findViewById(R.id.tv_note);
		tvAddress = (TextView) noteFooter.findViewById(R.id.tv_contact_address_detal);
		frameAddress = noteFooter.findViewById(R.id.frame_address);

		// The edit link is shown only when the contact is the logged-in user, and it opens the
		// profile menu.
		if(!user.isNotMe()) {
			tvEditContact.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setListeners() {
		imgvAvatar.setOnClickListener(this);
		imgvShare.setOnClickListener(this);
		imgvFavorite.setOnClickListener(this);
		tvEditContact.setOnClickListener(this);
		
		edtNote.setOnEditorActionListener(this);
		edtNote.setOnKeyListener(this);
		tvNote.setOnClickListener(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
	}

	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
		// Other broadcast types, such as FAVORITE, do not reload the contact.
		if (type == BroadcastHelper.BroadcastType.USER_INFOR || type == BroadcastHelper.BroadcastType.CONTACT) {
			loadDB();
		}
	}

	@Override
	public void onResume() {
		loadDB();
		super.onResume();
	}

	@Override
	protected LogoButton.LogoButtonType getLogoButtonType() {
		return showFullScreen ? LogoButton.LogoButtonType.BACK : super.getLogoButtonType();
	}

	@Override
	protected boolean isRevertLogo() {
		return showFullScreen ? true : super.isRevertLogo();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_detail_imgv_share:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, selectedItem.getUserObj().getInforToShare());
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Infor: " + selectedItem.getUserObj().getFullName());
			startActivity(sharingIntent);
			break;

		case R.id.contact_detail_imgv_favorite:
			// The star is flipped before the request so the UI responds at once; the callbacks
			// flip it back if the server call fails.
			imgvFavorite.setSelected(!imgvFavorite.isSelected());
			if (imgvFavorite.isSelected()) {
				addFavorite(selectedItem.getUserObj());
			} else {
				removeFavorite(selectedItem.getUserObj());
			}
			break;
		case R.id.tv_edit_contact:
			getSlidingActivity().openMenu(MenuListFragment.MenuItemType.PROFILE.value);
			break;
		case R.id.tv_note:
			switchNoteView(true);
			NMCommonHelper.showSoftKeyboard(getActivity(), edtNote);
			break;
		default:
			break;
		}
	}

	private void switchNoteView(boolean showEditText) {

		if (showEditText) {
			tvNote.setVisibility(View.GONE);
			edtNote.setVisibility(View.VISIBLE);
			edtNote.requestFocus();
			// Seeds the editor with the displayed note, trimmed, and puts the cursor at its end so
			// typing continues the text.
			edtNote.setText(tvNote.getText().toString().trim());
			edtNote.setSelection(edtNote.getText().length());
		} else {
			tvNote.setVisibility(View.VISIBLE);
			edtNote.clearFocus();
			edtNote.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			NMCommonHelper.hideSoftKeyboard(getActivity(), edtNote);
			addNote();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter is consumed for both key down and key up so the field never gets a newline, but
		// only key down saves, which stops one press from saving twice.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// Perform action on key press
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				NMCommonHelper.hideSoftKeyboard(getActivity(), edtNote);
				addNote();
			}
			return true;
		}
		return false;
	}

	private void addNote() {
		// hide note input
		switchNoteView(false);
		NMCommonHelper.hideSoftKeyboard(getActivity(), edtNote);

		// edtNote still holds the typed text after it is hidden, so it is read here and shown in
		// tvNote before the server confirms it.
		String note = edtNote.getText().toString().trim();
		tvNote.setText(note);
		addNote(note);
	}

	private void showNote(NoteObj note) {
		// A null or empty last note leaves the current text unchanged rather than blanking it.
		if (note != null && note.getLastNote() != null && !note.getLastNote().isEmpty()) {
			tvNote.setText(note.getLastNote());
		}
	}

	private void loadDB() {
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// Runs on the database executor; the result is handed to the main executor because
				// list and view changes must happen on the UI thread.
				final UserObj user = new UserDAO().get(selectedItem.getUserObj().userId);
				NMExecutorManager.getMainExecutor().execute(new Runnable() {
					@Override
					public void run() {
						listContactPreferences.clear();
						selectedItem.setUserObj(user);
						// Clear and refill happen in the same main-thread task, followed by
						// notifyDataSetChanged in setData, so the list is never drawn half filled.
						listContactPreferences.addAll(user.getTodayContactPrefList());
						adapter.setUserObj(user);
						setData();
					}
				});
			}
		});
	}
	
	private void setData() {
		final UserObj user = selectedItem.getUserObj();
		tvName.setText(user.getFullName());
		user.showAvatar(imgvAvatar);
		
		// Notes are kept in the logged-in user's stored object and looked up by the contact's id,
		// not read from the contact itself.
		NoteObj note = UserObj.load().getNote(user.userId);
		showNote(note);
		// The address frame is shown only when the address is public and present; otherwise the
		// whole frame is hidden.
		if (!user.primaryLocationIsPrivate && user.primaryLocation != null) {
			tvAddress.setText(user.primaryLocation.getFullAddress());
			tvAddress.setVisibility(View.VISIBLE);
			frameAddress.setVisibility(View.VISIBLE);
		} else {
			frameAddress.setVisibility(View.GONE);
		}
		
		tvPosition.setText(user.jobTitle);
		tvOnlineStatus.setText(user.currentStatus);

		adapter.notifyDataSetChanged();
	}

	/** Service Call */

	private void addFavorite(final UserObj user) {
		showLoadingDialog();

		WSManager.addFavorite(user.userId, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError wsError, NMURLResponse output) {
				// On success the favorite is saved locally and a FAVORITE refresh is broadcast so
				// favorite lists reload; on failure the star is unselected again and the error is
				// shown.
				if (!wsError.hasError()) {
					AuthObj.addFavorites(user);
					BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.FAVORITE);
				} else {
					imgvFavorite.setSelected(false);
					WSManager.showErrorMessage(wsError, getActivity());
				}
				hideLoadingDialog();
			}
		});
	}

	private void removeFavorite(final UserObj user) {
		showLoadingDialog();

		WSManager.removeFavorite(user.userId, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError wsError, NMURLResponse output) {
				// Mirrors addFavorite: on failure the star is set back to selected, because the
				// user was still a favorite.
				if (!wsError.hasError()) {
					AuthObj.removeFavorites(user.userId);
					BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.FAVORITE);
				} else {
					imgvFavorite.setSelected(true);
					WSManager.showErrorMessage(wsError, getActivity());
				}
				hideLoadingDialog();
			}
		});
	}

	private void addNote(final String note) {
		showLoadingDialog();
		final String userId = selectedItem.getUserObj().userId;
		WSManager.addNote(userId, note, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError wsError, NMURLResponse output) {
				if (wsError.hasError()) {
					WSManager.showErrorMessage(wsError, getActivity());
				} else {
					// On success the stored user object is loaded, given a NoteObj for this
					// contact if it has none, gets the note appended, and is saved. Each saved
					// note is added to the history rather than replacing the last one.
					UserObj user = UserObj.load();
					NoteObj noteObj = user.getNote(userId);

					if (noteObj == null) {
						noteObj = new NoteObj();
						noteObj.userId = userId;
						user.notes.add(noteObj);
					}

					noteObj.notes.add(note);
					UserObj.save(user);
				}

				hideLoadingDialog();
			}
		});
	}

	public ContactItem getSelectedItem() {
		return selectedItem;
	}
}
