/*
 * Shows and edits the signed-in user's stored profile and uploads a new avatar. setData fills the
 * fields from UserObj and maps the stored time zone to an index in the GMT lists; it runs on setup
 * and whenever a USER_INFOR refresh completes. The navigation bar's right action validates the
 * fields, copies them onto the user and sends them to the server; only on success is the user
 * saved locally and a USER_INFOR refresh broadcast. The avatar path runs capture or pick, then
 * crop, then upload, then the avatar-id update, each step continuing in a callback.
 */
package com.lordetia.intouch.fragments;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMenuDetailFragment;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.customviews.NavigationBar;
import com.lordetia.intouch.dialogs.ChooseListPopover;
import com.lordetia.intouch.dialogs.GmtDialog;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.PickMediaHelper;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The Class ProfileFragment.
 */
public class ProfileFragment extends MxTMenuDetailFragment implements
		View.OnClickListener, NavigationBar.NavigationBarCallback, PickMediaHelper.PickMediaHelperCallback {
	private NavigationBar navigationBar;

	private EditText edtFName;
	private EditText edtLName;
	private EditText edtMName;
	private EditText edtNickName;
	private EditText edtTitle;

	private EditText edtOPhone;
	private EditText edtMPhone;
	private EditText edtCEmail;
	private EditText edtPEmail;

	private EditText edtStrett1;
	private EditText edtStreet2;
	private EditText edtCity;
	private EditText edtState;
	private EditText edtPostal;
	private EditText edtCountry;
	private TextView tvGMT;

	private ImageView imgvAvatar;
	/**
	 * Parallel lists from the gmt_name and gmt_value arrays: the same index gives a display label
	 * and its numeric offset string.
	 */
	private ArrayList<String> gmtName;
	private ArrayList<String> gmtValue;
	/**
	 * Index into both GMT lists; set by setData and by the picker, and read when saving.
	 */
	private int gmtIndex;

	@Override
	protected void initData() {
		gmtName = new ArrayList<String>();
		gmtValue = new ArrayList<String>();
		String[] name = getResources().getStringArray(R.array.gmt_name);
		String[] value = getResources().getStringArray(R.array.gmt_value);
		// Iterates over the names, so gmt_value must have at least as many entries as gmt_name.
		for (int i = 0; i < name.length; i++) {
			gmtName.add(name[i]);
			gmtValue.add(value[i]);
		}
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater
				.inflate(R.layout.fragment_profile, container, false);
		return root;
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		navigationBar = (NavigationBar) rootView
				.findViewById(R.id.navigation_bar);
		// The left button, which finishes the activity, is hidden on tablets.
		navigationBar.setNavLeftVisible(!MxTApplication.isTablet());
		imgvAvatar = (ImageView) rootView.findViewById(R.id.imgv_profile_avatar);
		edtFName = (EditText) rootView.findViewById(R.id.edt_profile_firstname);
		edtMName = (EditText) rootView
				.findViewById(R.id.edt_profile_middlename);
		edtLName = (EditText) rootView.findViewById(R.id.edt_profile_lastname);
		edtNickName = (EditText) rootView.findViewById(R.id.edt_profile_nickname);
		edtTitle = (EditText) rootView.findViewById(R.id.edt_profile_title);
		edtOPhone = (EditText) rootView.findViewById(R.id.edt_profile_phone_office);
		edtMPhone = (EditText) rootView.findViewById(R.id.edt_profile_phone_mobile);
		edtCEmail = (EditText) rootView.findViewById(R.id.edt_profile_email_corporate);
		edtPEmail = (EditText) rootView.findViewById(R.id.edt_profile_email_personal);
		edtStrett1 = (EditText) rootView.findViewById(R.id.edt_profile_street);
		edtStreet2 = (EditText) rootView.findViewById(R.id.edt_profile_street_2);
		edtCity = (EditText) rootView.findViewById(R.id.edt_profile_city);
		edtState = (EditText) rootView.findViewById(R.id.edt_profile_state);
		edtPostal = (EditText) rootView.findViewById(R.id.edt_profile_postal);
		edtCountry = (EditText) rootView.findViewById(R.id.edt_profile_country);
		tvGMT = (TextView) rootView.findViewById(R.id.tv_profile_gmt);
		// Called after every view lookup, because setData writes into all of these fields.
		setData();
	}

	@Override
	protected void setListeners() {
		imgvAvatar.setOnClickListener(this);
		navigationBar.setCallback(this);
		tvGMT.setOnClickListener(this);
		// Without a key listener the corporate email cannot be typed into, but its text is still
		// read and saved.
		edtCEmail.setKeyListener(null);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
	}

	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
		// Only user-info refreshes reload the fields; every type is still passed to the base
		// class.
		if (type == BroadcastHelper.BroadcastType.USER_INFOR) {
			setData();
		}
		super.onRefreshComplete(type);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The camera icon id and the avatar both open the same photo chooser.
		case R.id.imgv_profile_camera:
			showPhotoDialog();
			break;
		case R.id.imgv_profile_avatar:
			showPhotoDialog();
			break;
		case R.id.tv_profile_gmt:
			DisplayMetrics dm = new DisplayMetrics();
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			display.getMetrics(dm);
			// Height is the screen height minus the GMT row and a 20 px margin, capped at one item
			// height plus 1 px per zone. Example: a 1920 px screen and a 60 px row give 1840; 40
			// zones with 48 px items give 40 × 49 = 1960, so 1840 is used. Width is three quarters
			// of the screen width, e.g. 810 for 1080.
			int height = dm.heightPixels - tvGMT.getHeight() - 20;
			height = Math
					.min(height,
							gmtName.size()
									* (getResources().getDimensionPixelOffset(
											R.dimen.status_item_height) + 1));
			Point size = new Point(dm.widthPixels * 3 / 4, height);
			GmtDialog popover = new GmtDialog(getActivity(), tvGMT, gmtName,
					size, new GmtDialog.GmtPopoverCallback() {

						@Override
						public void onGmtSelected(int i) {
							// A selection only changes the index and label; nothing is sent until
							// the right navigation action.
							gmtIndex = i;
							tvGMT.setText(gmtName.get(gmtIndex));
						}
					});
			popover.setSelectedPosition(gmtIndex);
			popover.show();
			break;

		default:
			break;
		}
	}

	@Override
	public void onNavigationLeftClick() {
		getActivity().finish();
	}

	@Override
	public void onNavigationRightClick() {
		// The stored user is reloaded each time, and its fields are overwritten only if checkValid
		// passes.
		final UserObj user = UserObj.load();
		if (checkValid()) {
			// upperCaseName is applied to the three name parts only; the other fields are saved as
			// trimmed text.
			user.firstName = MxTUtils.upperCaseName(edtFName
					.getText().toString().trim());
			user.lastName = MxTUtils.upperCaseName(edtLName.getText().toString()
					.trim());
			user.middleName = MxTUtils.upperCaseName(edtMName
					.getText().toString().trim());
			user.nickName = edtNickName.getText().toString().trim();
			user.jobTitle = edtTitle.getText().toString().trim();
			user.officePhone = edtOPhone.getText().toString().trim();
			user.mobilePhone = edtMPhone.getText().toString().trim();
			user.corporateEmail = edtCEmail.getText().toString().trim();
			user.personalEmail = edtPEmail.getText().toString().trim();
			user.primaryLocation.address1 = edtStrett1.getText().toString()
					.trim();
			user.primaryLocation.address2 = edtStreet2.getText().toString()
					.trim();
			user.primaryLocation.city = edtCity.getText().toString().trim();
			user.primaryLocation.stateAbbr = edtState.getText().toString().trim();
			user.primaryLocation.postalCode = edtPostal.getText().toString()
					.trim();
			user.primaryLocation.country = edtCountry.getText().toString()
					.trim();
			// The numeric offset string at gmtIndex is saved, not the display label.
			user.timeZone = gmtValue.get(gmtIndex);
			updateUserInfo(user);
		}
	}

	@Override
	public void onFinish(File result, int requestCode) {
		switch (requestCode) {
		// Gallery and photo results are cropped to the company's maximum avatar size, with this
		// fragment as the callback. A cropped result is uploaded as it is.
		case PickMediaHelper.REQUEST_CODE_GALLERY:
		case PickMediaHelper.REQUEST_CODE_TAKE_PHOTO:
			PickMediaHelper.cropPicture(getNMActivity(), result, CompanyObj
					.load().maxAvatarImageSize.intValue(), this);
			break;
		case PickMediaHelper.REQUEST_CODE_CROP:
			uploadAvatar(result);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the data.
	 */
	private void setData() {
		UserObj user = UserObj.load();
		// Each stored string is trimmed, so every one of these user fields must be non-null.
		edtFName.setText(user.firstName.trim());
		edtLName.setText(user.lastName.trim());
		edtMName.setText(user.middleName.trim());
		edtNickName.setText(user.nickName.trim());
		edtTitle.setText(user.jobTitle.trim());
		edtOPhone.setText(user.officePhone.trim());
		edtMPhone.setText(user.mobilePhone.trim());
		edtCEmail.setText(user.corporateEmail.trim());
		edtPEmail.setText(user.personalEmail.trim());
		edtStrett1.setText(user.primaryLocation.address1.trim());
		edtStreet2.setText(user.primaryLocation.address2.trim());
		edtCity.setText(user.primaryLocation.city.trim());
		edtState.setText(user.primaryLocation.stateAbbr.trim());
		edtPostal.setText(user.primaryLocation.postalCode.trim());
		edtCountry.setText(user.primaryLocation.country.trim());
		gmtIndex = getTimeZoneIndex(user.getTimeZone());
		tvGMT.setText(gmtName.get(gmtIndex));
		user.showAvatar(imgvAvatar);
	}

	/**
	 * Gets the time zone index.
	 * 
	 * @param gmt
	 *            the gmt.
	 * @return the time zone index.
	 */
	private int getTimeZoneIndex(String gmt) {
		// Index 20 is returned when no offset matches. Values are compared as floats, so "5.5" and
		// "5.50" match, and gmt must parse as a float.
		int result = 20;
		for (int i = 0; i < gmtValue.size(); i++) {
			float value = Float.parseFloat(gmtValue.get(i));
			if (value == Float.parseFloat(gmt)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Shows the photo dialog.
	 */
	private void showPhotoDialog() {
		final ChooseListPopover popover = new ChooseListPopover(getActivity(),
				imgvAvatar, getResources().getStringArray(R.array.pick_photo_actions));
		popover.setPopoverArrowDirection(1);
		popover.setPopoverAlign(Gravity.RIGHT);
		popover.setCallback(new ChooseListPopover.ChooseListPopoverCallback() {

			@Override
			public void onButtonClick(int position) {
				// Positions follow the pick_photo_actions array: 0 captures a photo and 1 picks
				// from the gallery; the popover is dismissed after any tap.
				switch (position) {
				case 0:
					PickMediaHelper.captureImage(getNMActivity(), ProfileFragment.this);
					break;

				case 1:
					PickMediaHelper.pickImage(getNMActivity(), ProfileFragment.this);
					break;

				default:
					break;
				}
				popover.dismiss();
			}
		});
		popover.show();
	}

	/**
	 * Check valid.
	 * 
	 * @return true, if successful.
	 */
	private boolean checkValid() {
		// Fields are checked in order (first name, last name, title, office phone); the first
		// empty one gets focus and a required error, and checking stops there. The personal email
		// is optional: an empty value passes, and any other value must match
		// Patterns.EMAIL_ADDRESS.
		boolean result = false;
		if (edtFName.getText().toString().trim().isEmpty()) {
			edtFName.requestFocus();
			edtFName.setError(getActivity().getString(R.string.error_require));
		} else {
			edtFName.setError(null);
			if (edtLName.getText().toString().trim().isEmpty()) {
				edtLName.requestFocus();
				edtLName.setError(getActivity()
						.getString(R.string.error_require));
			} else {
				edtLName.setError(null);
				if (edtTitle.getText().toString().trim().isEmpty()) {
					edtTitle.requestFocus();
					edtTitle.setError(getActivity().getString(
							R.string.error_require));
				} else {
					edtTitle.setError(null);
					String oPhone = edtOPhone.getText().toString().trim();
					if (oPhone.isEmpty()) {
						edtOPhone.requestFocus();
						edtOPhone.setError(getActivity().getString(
								R.string.error_require));
					} else {
						String pEmail = edtPEmail.getText().toString().trim();
						if (pEmail.isEmpty()
								|| Patterns.EMAIL_ADDRESS.matcher(pEmail)
										.matches()) {
							result = true;
						} else {
							edtPEmail.requestFocus();
							edtPEmail.setError(getActivity()
									.getString(R.string.error_format));

						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Update user info.
	 * 
	 * @param user
	 *            the user
	 */
	private void updateUserInfo(final UserObj user) {
		showLoadingDialog();
		WSManager.updateUserInfor(user, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				// The user is saved and the refresh broadcast only after the server accepts the
				// update; USER_INFOR is the type that onRefreshComplete reacts to by calling
				// setData.
				if (!error.hasError()) {
					UserObj.save(user);
					BroadcastHelper.getInstance().sendRefreshBroadcast(
							BroadcastHelper.BroadcastType.USER_INFOR);
					updateSucessfully();
				} else {
					WSManager.showErrorMessage(error, getActivity());
				}
				hideLoadingDialog();
			}
		});
	}

	/**
	 * Update sucessfully.
	 */
	private void updateSucessfully() {
		new MxTAlertBuilder(getActivity()).setMessage(R.string.profile_update_sucessfully)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tablets keep the profile open after the alert; phones finish the
						// activity.
						if (!MxTApplication.isTablet()) {
							getActivity().finish();
						}
					}
				}).show();
	}

	/**
	 * Upload avatar.
	 * 
	 * @param file
	 *            the file
	 */
	private void uploadAvatar(File file) {
		showLoadingDialog();
		// The file is uploaded as a default-attachment image of user-avatar type. On success the
		// MediaObj is read from the response data map, keyed by the MediaObj class name, and its
		// id goes to updateAvatarID.
		WSManager.uploadMedia(getActivity(), file,
				MediaObj.MediaAttachmentType.DEFAULT, MediaObj.MediaObjectType.USER_AVATAR,
				MediaObj.MediaType.IMAGE, new WSManager.WSManagerCallback() {

					@Override
					public void onFinished(WSError error, NMURLResponse response) {
						if (!error.hasError()) {
							MediaObj media = (MediaObj) response.getData().get(
									MediaObj.class.getName());
							updateAvatarID(media.mediaId);
						} else {
							WSManager.showErrorMessage(error, getActivity());
						}
						hideLoadingDialog();
					}
				});
	}

	/**
	 * Update avatar id.
	 * 
	 * @param avatarId
	 *            the avatar id
	 */
	private void updateAvatarID(final String avatarId) {
		showLoadingDialog();
		// The stored user is loaded before the request, and the callback changes and saves that
		// same object.
		final UserObj user = UserObj.load();
		WSManager.updateAvatarId(user.userId, avatarId,
				new WSManager.WSManagerCallback() {

					@Override
					public void onFinished(WSError error, NMURLResponse response) {
						if (!error.hasError()) {
							// The new id is applied locally only after the server accepts it, and
							// the bitmap is cleared before the user is saved and the refresh
							// broadcast.
							user.avatarImageId = avatarId;
							user.clearBitmap();
							UserObj.save(user);
							BroadcastHelper.getInstance().sendRefreshBroadcast(
									BroadcastHelper.BroadcastType.USER_INFOR);
						} else {
							WSManager.showErrorMessage(error, getActivity());
						}
						hideLoadingDialog();
					}
				});
	}
}
