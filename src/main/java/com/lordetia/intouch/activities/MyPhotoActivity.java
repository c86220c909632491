/*
 * Lets the user set an avatar from the camera or gallery, crops it, uploads it and records it as
 * their avatar. A take or choose click hands this activity to PickMediaHelper as the callback, and
 * each result returns through onFinish with a request code: camera and gallery results go on to
 * cropping, and the crop result is kept in imageFile. Save then makes two calls in order, first
 * uploading the file and then setting the returned media id as the user's avatar. Only when both
 * succeed are local state and preferences updated and the screen closed with RESULT_OK. Cancel
 * logs out instead.
 */
package com.lordetia.intouch.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.dialogs.LogoutDialog;
import com.lordetia.intouch.helpers.PickMediaHelper;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.io.File;

public class MyPhotoActivity extends MxTFragmentActivity implements View.OnClickListener, PickMediaHelper.PickMediaHelperCallback {

	private ImageView imgvAvatar;
	private Button btTake, btChoose, btRetake, btRechoose, btSave, btCancel;

	/**
	 * Holds the cropped file from the REQUEST_CODE_CROP result; send() uploads whatever this
	 * holds, and each later crop replaces it.
	 */
	private File imageFile;

	@Override
	protected void initData() {

	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_photo);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
		imgvAvatar = (ImageView) findViewById(R.id.imgv_photo_avatar);
		btTake = (Button) findViewById(R.id.bt_photo_take);
		btChoose = (Button) findViewById(R.id.bt_photo_choose);
		btRetake = (Button) findViewById(R.id.bt_photo_retake);
		btRechoose = (Button) findViewById(R.id.bt_photo_rechoose);
		btSave = (Button) findViewById(R.id.bt_photo_save);
		// The cancel button uses the id bt_profile_cancel, and onClick matches that same id.
		btCancel = (Button) findViewById(R.id.bt_profile_cancel);
	}

	@Override
	protected void setListeners() {
		btCancel.setOnClickListener(this);
		btTake.setOnClickListener(this);
		btChoose.setOnClickListener(this);
		btRetake.setOnClickListener(this);
		btRechoose.setOnClickListener(this);
		btSave.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
	}

	@Override
	public void onFinish(File result, int requestCode) {
		switch (requestCode) {
		// picked from camera or gallery: crop it next
		case PickMediaHelper.REQUEST_CODE_GALLERY:
		case PickMediaHelper.REQUEST_CODE_TAKE_PHOTO:
			// The crop limit comes from the stored company's maxAvatarImageSize. This activity is
			// passed as the callback again, so the cropped file comes back here under
			// REQUEST_CODE_CROP.
			PickMediaHelper.cropPicture(MyPhotoActivity.this, result, CompanyObj.load().maxAvatarImageSize.intValue(), MyPhotoActivity.this);
			break;

		// cropped result
		case PickMediaHelper.REQUEST_CODE_CROP:
			imageFile = result;
			imgvAvatar.setImageURI(Uri.fromFile(result));
			// After a crop, the take and choose buttons are hidden and save, retake and rechoose
			// are shown.
			btChoose.setVisibility(View.GONE);
			btTake.setVisibility(View.GONE);
			btSave.setVisibility(View.VISIBLE);
			btRechoose.setVisibility(View.VISIBLE);
			btRetake.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_profile_cancel:
			logout();
			break;

		case R.id.bt_photo_take:
			takePhoto();
			break;

		case R.id.bt_photo_choose:
			choosePhoto();
			break;

		case R.id.bt_photo_save:
			send();
			break;
		// Retake and rechoose start the same flows as take and choose; finishing the new crop
		// overwrites imageFile.
		case R.id.bt_photo_retake:
			takePhoto();
			break;
		case R.id.bt_photo_rechoose:
			choosePhoto();
			break;

		default:
			break;
		}
	}

	private void send() {
		showLoadingDialog();
		// On success the response data map holds the created MediaObj under its class name, and
		// its mediaId feeds updateAvatarID. The loading dialog is hidden on both branches.
		WSManager.uploadMedia(MyPhotoActivity.this, imageFile, MediaObj.MediaAttachmentType.DEFAULT, MediaObj.MediaObjectType.USER_AVATAR, MediaObj.MediaType.IMAGE, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				if (error.hasError()) {
					WSManager.showErrorMessage(error, MyPhotoActivity.this);
				} else {
					final MediaObj mediaObj = (MediaObj) response.getData().get(MediaObj.class.getName());
					updateAvatarID(AuthObj.load().userId, mediaObj.mediaId);
				}
				hideLoadingDialog();
			}
		});
	}

	/**
	 * Second step of saving: sets the avatar id on the server. On error the activity stays open
	 * for another try; on success it updates the stored user's avatarImageId, flags the guide and
	 * completes registration before finishing.
	 */
	private void updateAvatarID(final String userId, final String avatarId) {
		showLoadingDialog();
		WSManager.updateAvatarId(userId, avatarId, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				if (error.hasError()) {
					WSManager.showErrorMessage(error, MyPhotoActivity.this);
				} else {
					final UserObj user = UserObj.load();
					user.avatarImageId = avatarId;
					UserObj.save(user);
					// commit() writes the "use_guide" flag synchronously before the activity
					// finishes; ReadyActivity later sets it back to false.
					SPHelper.getInstance().getSharer().edit().putBoolean("use_guide", true).commit();
					complete();
					setResult(RESULT_OK);
					finish();
				}
				hideLoadingDialog();
			}
		});
	}

	private void takePhoto() {
		PickMediaHelper.captureImage(MyPhotoActivity.this, MyPhotoActivity.this);
	}

	private void choosePhoto() {
		PickMediaHelper.pickImage(MyPhotoActivity.this, MyPhotoActivity.this);
	}

	private void complete() {
		// A null callback is passed, so nothing here reacts to how this request ends.
		WSManager.completeRegistation(AuthObj.load().userId, null);
	}

	private void logout() {
		// The activity closes right after the logout call.
		LogoutDialog.logout(MyPhotoActivity.this);
		finish();
	}

}
