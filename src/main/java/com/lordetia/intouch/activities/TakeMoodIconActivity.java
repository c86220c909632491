/*
 * Captures a mood photo, crops it to the on-screen gray box and hands it to a review screen. The
 * camera is set up in onResume and released in onPause, and each setup rebuilds a row of
 * flash-mode labels from the modes the camera supports. Tapping the shutter disables it and takes
 * a picture, and onTakeFinish opens the review screen with the saved uri. An OK result from review
 * closes this activity with OK; any other result re-enables the shutter. The flash row toggles
 * between a collapsed state showing only the current mode and an expanded state listing every
 * mode.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.NMCameraActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: Provide you with the feature of taking
 *               a photo for different mood.
 */
public class TakeMoodIconActivity extends NMCameraActivity implements View.OnClickListener,
		Camera.PictureCallback {

	private ImageButton btnTakePhoto;

	private Button btnCancel;

	private ImageView imgvSwitchCamera;

	private FrameLayout frameFlash;

	private FrameLayout frameCamera;

	private ImageView imgvGrayBox;

	/**
	 * True while the flash labels are spread out. Each label tap flips it, so one tap expands the
	 * row and the next collapses it and applies the tapped mode.
	 */
	private boolean switchingFlash;

	/**
	 * The supported flash modes reported by the camera, in the same order as tvFlashes. When it is
	 * null or empty, no labels are built.
	 */
	private List<String> flashModes;

	private ArrayList<TextView> tvFlashes = new ArrayList<TextView>();

	@Override
	protected void initData() {
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_take_mood_icon);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnTakePhoto = (ImageButton) findViewById(R.id.btn_take_photo);
		imgvSwitchCamera = (ImageView) findViewById(R.id.imgv_switch_camera);
		frameFlash = (FrameLayout) findViewById(R.id.frame_flash);
		frameCamera = (FrameLayout) findViewById(R.id.frame_camera);
		imgvGrayBox = (ImageView) findViewById(R.id.imgv_gray_box);
		// With no front camera, the switch control is hidden but keeps its layout space.
		imgvSwitchCamera.setVisibility(hasFrontCamera() ? View.VISIBLE
				: View.INVISIBLE);
	}

	@Override
	protected void setListeners() {
		btnTakePhoto.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		imgvSwitchCamera.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		initCamera();
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause and set up again on every resume, and each setup
		// also rebuilds the flash row.
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onTakeFinish() {
		Intent intent = new Intent(this, MoodIconReviewActivity.class);

		// pass the saved photo uri on to the review screen
		if (this.getSaveUri() != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, this.getSaveUri());
		}
		// 1400 is the request code that onActivityResult checks for.
		startActivityForResult(intent, 1400);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1400) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				// Review ended without OK, so the shutter disabled in onClick is turned back on
				// for another try.
				btnTakePhoto.setEnabled(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgv_switch_camera:
			switchCamera();
			break;
		case R.id.btn_take_photo:
			// Disabled so a second capture cannot start. It is re-enabled only when review returns
			// without OK.
			btnTakePhoto.setEnabled(false);
			takePicture();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	@Override
	protected int getCameraContainer() {
		return R.id.frame_camera;
	}

	@Override
	protected void initCamera() {
		super.initCamera();
		// The flash row depends on the camera's parameters, so it is rebuilt after every camera
		// setup.
		initFlash();
	}

	/**
	 * Turns a captured frame into the icon. Landscape frames are rotated to portrait, the region
	 * under the gray box is cut out after scaling from view coordinates to bitmap pixels, and
	 * front-camera shots are flipped horizontally.
	 */
	@Override
	protected Bitmap prepare(Bitmap bitmap) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(getCameraMode(), info);

		// rotate
		if (bitmap.getWidth() > bitmap.getHeight()) {
			// A landscape frame turns 90 degrees one way for the back camera and the other way for
			// the front camera. Portrait frames are left unrotated.
			android.graphics.Matrix rotateRight = new android.graphics.Matrix();
			rotateRight.setRotate(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -90
					: 90);

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), rotateRight, true);
		}

		// crop
		int w = bitmap.getWidth() * imgvGrayBox.getWidth() / frameCamera.getWidth();
		int h = bitmap.getHeight() * imgvGrayBox.getHeight() / frameCamera.getHeight();
		int l = bitmap.getWidth() * imgvGrayBox.getLeft() / frameCamera.getWidth();
		int t = bitmap.getHeight() * imgvGrayBox.getTop() / frameCamera.getHeight();

		// mirror front camera pictures
		android.graphics.Matrix rotateRight = new android.graphics.Matrix();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A horizontal scale of -1 mirrors front-camera images as they are cropped.
			rotateRight.setScale(-1, 1);
		}

		Bitmap cropped = Bitmap.createBitmap(bitmap, l, t, w, h, rotateRight, true);

		return cropped;
	}

	private void switchCamera() {
		// Toggles between the two cameras. Any mode other than back switches to back.
		if (getCameraMode() == Camera.CameraInfo.CAMERA_FACING_BACK) {
			setCameraMode(Camera.CameraInfo.CAMERA_FACING_FRONT);
		} else {
			setCameraMode(Camera.CameraInfo.CAMERA_FACING_BACK);
		}

		reloadCamera();
	}

	/**
	 * Opening shows each label and slides it right by the summed widths of the labels before it,
	 * so widths 60, 80 and 70 land at 0, 60 and 140. Closing slides every label back to 0 and
	 * makes the tapped mode active, leaving only that label visible.
	 */
	private void switchFlash(boolean open, String flashMode) {
		switchingFlash = open;

		int distance = 0;

		// animate to display all flashes
		if (open) {
			for (int i = 0; i < flashModes.size(); i++) {
				TextView tv = tvFlashes.get(i);
				tv.setVisibility(View.VISIBLE);
				tv.animate().translationX(distance);

				// calculate distance
				distance += tv.getWidth();
			}
		} else {
			// animate to display flash on top
			for (int i = 0; i < flashModes.size(); i++) {
				TextView tv = tvFlashes.get(i);
				tv.animate().translationX(0);
			}

			// set flash
			setFlash(flashMode);
		}
	}

	private void initFlash() {
		// Labels from an earlier setup are cleared first, so a repeated setup does not stack
		// duplicates.
		frameFlash.removeAllViews();
		tvFlashes.clear();

		Camera.Parameters parameters = getCamera().getParameters();
		flashModes = parameters.getSupportedFlashModes();

		if (flashModes == null || flashModes.isEmpty()) {
			return;
		}

		for (int i = 0; i < flashModes.size(); i++) {
			TextView tv = new TextView(this);
			tv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			tv.setPadding(10, 0, 10, 0);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.WHITE);

			final String flashMode = flashModes.get(i);
			tv.setText(flashMode);
			// Labels start hidden, and setFlash below shows only the active one.
			tv.setVisibility(View.INVISIBLE);
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switchFlash(!switchingFlash, flashMode);
				}
			});

			tvFlashes.add(tv);
			frameFlash.addView(tv);
		}

		// Keeps the current flash mode if this camera supports it. Otherwise it falls back to the
		// first supported mode.
		String currentFlash = getFlashMode();
		if (currentFlash != null && flashModes.contains(currentFlash)) {
			setFlash(currentFlash);
		} else {
			setFlash(flashModes.get(0));
		}
	}

	/**
	 * A label is shown only when its index equals the mode's position in flashModes, so exactly
	 * one label is visible. A mode absent from the list gives indexOf -1 and hides every label.
	 */
	private void setFlash(String flash) {
		// display the flash we want to set and hide
		// others
		for (int i = 0; i < tvFlashes.size(); i++) {
			TextView tv = tvFlashes.get(i);
			tv.setVisibility(i == flashModes.indexOf(flash) ? View.VISIBLE : View.INVISIBLE);
		}

		setFlashMode(flash);
	}
}
