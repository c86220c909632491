/*
 * Launches camera, gallery, file-explorer and crop activities through NMFragmentActivity's
 * callback form of startActivityForResult, and hands the resulting file to a
 * PickMediaHelperCallback with the REQUEST_CODE constant of the flow. The camera and crop flows
 * first create a temp file and pass its Uri as EXTRA_OUTPUT, so the launched app writes straight
 * into it. Still images from the camera or gallery go through rotateImage, which reads the EXIF
 * orientation and, when it is not normal, writes an upright JPEG copy to a new temp file. A result
 * is dropped when the callback is null or the activity did not return RESULT_OK.
 */
package com.lordetia.intouch.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.galdaro.nmcorekit.abstracts.NMFragmentActivity;
import com.galdaro.nmcorekit.abstracts.NMFragmentActivity.OnNMReceiveDataCallback;
import com.galdaro.nmcorekit.helpers.NMFileHelper;
import com.galdaro.nmcorekit.helpers.NMImageHelper;
import com.galdaro.nmcorekit.helpers.NMLog;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.FileExActivity;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.defines.MxTDefine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PickMediaHelper {
	private static final String IMAGE_EXT = ".jpg";
	private static final String VIDEO_EXT = ".mp4";

	/**
	 * Receives the file and the REQUEST_CODE constant of the flow that produced it, so one
	 * callback can serve several flows; REQUEST_CODE_GALLERY is shared by pickImage and pickMedia.
	 */
	public static interface PickMediaHelperCallback {
		void onFinish(File outputFile, int requestCode);
	}

	public static final int REQUEST_CODE_GALLERY = 1111;
	public static final int REQUEST_CODE_TAKE_PHOTO = 1112;
	public static final int REQUEST_CODE_TAKE_VIDEO = 1113;
	public static final int REQUEST_CODE_CROP = 1114;
	public static final int REQUEST_CODE_EXPLORER = 1115;

	/**
	 * The temp file is created before the camera starts so the closure can find it when the result
	 * arrives; the camera's returned Intent is ignored. On RESULT_OK the caller gets either the
	 * rotated copy or tempFile itself when no rotation was needed or it failed.
	 */
	public static void captureImage(final NMFragmentActivity activity, final PickMediaHelperCallback callback) {
		final File tempFile = createTempFile(activity, IMAGE_EXT);
		Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		activity.startActivityForResult(takeImageIntent, REQUEST_CODE_TAKE_PHOTO, new OnNMReceiveDataCallback() {

			@Override
			public void onReceiveData(int requestCode, int resultCode, Intent data) {
				if (callback != null) {
					if (resultCode == Activity.RESULT_OK) {
						File outputFile = rotateImage(activity, tempFile);
						callback.onFinish(outputFile, REQUEST_CODE_TAKE_PHOTO);
					}
				}
			}
		});
	}

	/**
	 * Same as the two-argument captureImage but with a caller-built camera Intent; EXTRA_OUTPUT is
	 * put on that Intent, replacing any output Uri already set there.
	 */
	public static void captureImage(final NMFragmentActivity activity, Intent cameraIntent, final PickMediaHelperCallback callback) {
		final File tempFile = createTempFile(activity, IMAGE_EXT);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		activity.startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO, new OnNMReceiveDataCallback() {

			@Override
			public void onReceiveData(int requestCode, int resultCode, Intent data) {
				if (callback != null) {
					if (resultCode == Activity.RESULT_OK) {
						File outputFile = rotateImage(activity, tempFile);
						callback.onFinish(outputFile, REQUEST_CODE_TAKE_PHOTO);
					}
				}
			}
		});
	}

	/**
	 * maxLenght goes into EXTRA_DURATION_LIMIT, which Android reads in seconds; -1 or lower leaves
	 * that limit unset, and the same holds for maxSize. The video file is passed back as written,
	 * with no rotation step.
	 */
	public static void captureVideo(final NMFragmentActivity activity, int maxSize, int maxLenght, final PickMediaHelperCallback callback) {
		final File temFile = createTempFile(activity, VIDEO_EXT);
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temFile));
		if (maxLenght > -1) {
			takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxLenght);
		}
		if (maxSize > -1) {
			// maxSize is in megabytes and is converted to bytes, e.g. 10 gives 10,485,760. The
			// product is a long, as the camera reads this extra as a long.
			takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxSize * 1024L * 1024L);
		}
		activity.startActivityForResult(takeVideoIntent, REQUEST_CODE_TAKE_VIDEO, new OnNMReceiveDataCallback() {

			@Override
			public void onReceiveData(int requestCode, int resultCode, Intent data) {
				if (callback != null) {
					if (resultCode == Activity.RESULT_OK) {
						callback.onFinish(temFile, REQUEST_CODE_TAKE_VIDEO);
					}
				}
			}
		});
	}

	/**
	 * Records with no duration or size limit; otherwise matches the four-argument captureVideo.
	 */
	public static void captureVideo(final NMFragmentActivity activity, final PickMediaHelperCallback callback) {
		final File temFile = createTempFile(activity, VIDEO_EXT);
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temFile));
		activity.startActivityForResult(takeVideoIntent, REQUEST_CODE_TAKE_VIDEO, new OnNMReceiveDataCallback() {

			@Override
			public void onReceiveData(int requestCode, int resultCode, Intent data) {
				if (callback != null) {
					if (resultCode == Activity.RESULT_OK) {
						callback.onFinish(temFile, REQUEST_CODE_TAKE_VIDEO);
					}
				}
			}
		});
	}

	/**
	 * The chooser offers apps for the image Intent built by FileUtils; the returned Uri is turned
	 * into a file path and the image is rotated like a camera photo.
	 */
	public static void pickImage(final NMFragmentActivity activity, final PickMediaHelperCallback callback) {
		Intent target = FileUtils.createGetImageIntent();
		Intent intent = Intent.createChooser(target, activity.getString(R.string.choose_media));
		activity.startActivityForResult(intent, REQUEST_CODE_GALLERY, new OnNMReceiveDataCallback() {

			@Override
			public void onReceiveData(int requestCode, int resultCode, Intent data) {
				if (callback != null) {
					if (resultCode == Activity.RESULT_OK && data != null) {

						Uri uri = data.getData();
						// Any exception in this block, including a null path from getPath reaching
						// the File constructor or one thrown by the caller's onFinish, is caught,
						// logged and reported with an alert instead of reaching the caller.
						try {
							String path = FileUtils.getPath(activity, uri);
							File fileImage = new File(path);
							File outputFile = rotateImage(activity, fileImage);
							callback.onFinish(outputFile, REQUEST_CODE_GALLERY);
						} catch (Exception e) {
							NMLog.e("FileSelectorTestActivity", "File select error");
							new MxTAlertBuilder(activity).setMessage("Cannot open this file").show();
						}
					}
				}
			}
		});

	}

	/**
	 * Like pickImage but accepts any content type; only files whose extension isImage recognises
	 * are rotated, so a picked video or document is passed back as is.
	 */
	public static void pickMedia(final NMFragmentActivity activity, final PickMediaHelperCallback callback) {
		Intent target = FileUtils.createGetContentIntent();
		Intent intent = Intent.createChooser(target, activity.getString(R.string.choose_media));

		activity.startActivityForResult(intent, REQUEST_CODE_GALLERY, new OnNMReceiveDataCallback() {

			@Override
			public void onReceiveData(int requestCode, int resultCode, Intent data) {
				if (callback != null) {
					if (resultCode == Activity.RESULT_OK && data != null) {

						Uri uri = data.getData();
						try {
							String path = FileUtils.getPath(activity, uri);
							File fileImage = new File(path);
							File outputFile = fileImage;
							if (isImage(fileImage)) {
								outputFile = rotateImage(activity, fileImage);
							}

							callback.onFinish(outputFile, REQUEST_CODE_GALLERY);

						} catch (Exception e) {
							NMLog.e("FileSelectorTestActivity", "File select error");
							new MxTAlertBuilder(activity).setMessage("Cannot open this file").show();
						}
					}
				}
			}
		});
	}

	/**
	 * Opens FileExActivity and turns the Uri it returns into a path with NMImageHelper; nothing is
	 * rotated here.
	 */
	public static void pickAll(final NMFragmentActivity activity, final PickMediaHelperCallback callback) {
		Intent intent = new Intent(activity, FileExActivity.class);
		activity.startActivityForResult(intent, REQUEST_CODE_EXPLORER, new OnNMReceiveDataCallback() {

			@Override
			public void onReceiveData(int requestCode, int resultCode, Intent data) {
				if (callback != null) {
					if (resultCode == Activity.RESULT_OK) {
						File outputFile = new File(NMImageHelper.getRealPathFromURI(activity, data.getData()));
						callback.onFinish(outputFile, REQUEST_CODE_EXPLORER);
					}
				}
			}
		});
	}

	/**
	 * A null intent falls back to FileExActivity; otherwise the caller's Intent is launched and
	 * its result handled the same way.
	 */
	public static void pickAll(final NMFragmentActivity activity, Intent intent, final PickMediaHelperCallback callback) {
		if (intent == null) {
			pickAll(activity, callback);
		} else {
			activity.startActivityForResult(intent, REQUEST_CODE_EXPLORER, new OnNMReceiveDataCallback() {

				@Override
				public void onReceiveData(int requestCode, int resultCode, Intent data) {
					if (callback != null) {
						if (resultCode == Activity.RESULT_OK) {
							File outputFile = new File(NMImageHelper.getRealPathFromURI(activity, data.getData()));
							callback.onFinish(outputFile, REQUEST_CODE_EXPLORER);
						}
					}
				}
			});
		}

	}

	/**
	 * aspect sets both the ratio and the output size in pixels, so 300 asks for a 300 by 300
	 * square. The crop activity writes to a fresh temp file, which the callback receives on
	 * RESULT_OK with REQUEST_CODE_CROP.
	 */
	public static void cropPicture(final NMFragmentActivity activity, File file, int aspect, final PickMediaHelperCallback callback) {
		final File outFile = createTempFile(activity, IMAGE_EXT);

		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(Uri.fromFile(file), "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", aspect);
		cropIntent.putExtra("aspectY", aspect);
		cropIntent.putExtra("outputX", aspect);
		cropIntent.putExtra("outputY", aspect);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
		activity.startActivityForResult(cropIntent, 1002, new OnNMReceiveDataCallback() {

			@Override
			public void onReceiveData(int requestCode, int resultCode, Intent data) {
				if (callback != null) {
					if (resultCode == Activity.RESULT_OK) {
						callback.onFinish(outFile, REQUEST_CODE_CROP);
					}
				}
			}
		});

	}

	/**
	 * Takes the text after the last dot, lower-cased, and looks it up in
	 * MxTDefine.IMAGE_EXTENSIONS; "Photo.JPG" gives "jpg". A name with no dot has lastIndexOf -1,
	 * so the whole name is compared.
	 */
	public static boolean isImage(File file) {
		String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
		List<String> imageExList = Arrays.asList(MxTDefine.IMAGE_EXTENSIONS);
		return imageExList.contains(extension);
	}

	/**
	 * Names the file "File-" plus the current time in milliseconds plus ext, e.g.
	 * "File-123456.jpg", and lets NMFileHelper.temImageFile place it; a null ext adds nothing.
	 */
	private static File createTempFile(Context context, String ext) {
		Calendar calendar = Calendar.getInstance();
		String tempFileName = new StringBuilder("File-").append(calendar.getTimeInMillis()).append(ext == null ? "" : ext).toString();
		return NMFileHelper.temImageFile(context, tempFileName);
	}

	/**
	 * Returns srcFile unchanged when the EXIF orientation is 1 (normal), missing (-1) or outside 2
	 * to 8; otherwise decodes the image, applies the matching flip or turn, and saves the result
	 * as a new file.
	 */
	private static File rotateImage(Context context, File srcFile) {
		int orientation = getExifOrientation(context, srcFile);

		if (orientation == 1) {
			return srcFile;
		}

		Bitmap bitmap = getBitmapFromFile(srcFile);

		Matrix matrix = new Matrix();
		// Each case maps an EXIF orientation value to the transform that undoes it: 2 mirrors
		// horizontally, 3 turns 180 degrees, 6 and 8 turn 90 and -90 degrees, and 4, 5 and 7
		// combine a turn with a mirror applied after it through postScale.
		switch (orientation) {
		case 2:
			matrix.setScale(-1, 1);
			break;
		case 3:
			matrix.setRotate(180);
			break;
		case 4:
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			break;
		case 5:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case 6:
			matrix.setRotate(90);
			break;
		case 7:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case 8:
			matrix.setRotate(-90);
			break;
		default:
			return srcFile;
		}

		try {
			// The filter flag smooths the transformed pixels, and the source bitmap is recycled at
			// once so two full-size bitmaps are not held longer than needed. A null from
			// getFileFromBitmap makes the method fall back to srcFile.
			Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			File rotatedFile = getFileFromBitmap(context, oriented);
			return rotatedFile != null ? rotatedFile : srcFile;

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return srcFile;

	}

	/**
	 * An IOException leaves ORIENTATION_NORMAL (1) in place, so an unreadable file is treated as
	 * upright; a file without the tag yields the -1 default, which rotateImage also leaves alone.
	 */
	private static int getExifOrientation(Context context, File file) {
		int orientation = ExifInterface.ORIENTATION_NORMAL;

		try {
			ExifInterface exif = new ExifInterface(file.getPath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return orientation;
	}

	/**
	 * Decodes the file into a bitmap, retrying with RGB_565 when memory runs out.
	 * 
	 * @param file
	 * @return
	 */
	private static Bitmap getBitmapFromFile(File file) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		} catch (OutOfMemoryError e) {
			// The retry decodes as RGB_565, two bytes per pixel instead of the four of the default
			// ARGB_8888, halving memory at the cost of the alpha channel; dithering softens the
			// lower colour depth.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;

			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		}

		return bitmap;
	}

	/**
	 * The bitmap is compressed to JPEG at quality 100 in memory first, then written to a temp file
	 * named "File-" plus the current milliseconds, with no extension.
	 */
	private static File getFileFromBitmap(Context context, Bitmap bitmap) {
		Calendar calendar = Calendar.getInstance();
		String tempFileName = new StringBuilder("File-").append(calendar.getTimeInMillis()).toString();
		File file = NMFileHelper.temImageFile(context, tempFileName);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG, 100, bos);
		byte[] bitmapdata = bos.toByteArray();

		FileOutputStream fos = null;
		boolean written = false;
		// On a write error the trace is printed, the partial file is deleted and null is returned.
		try {
			fos = new FileOutputStream(file);
			fos.write(bitmapdata);
			fos.close();
			// Clearing fos after a successful close stops the finally block from closing it again;
			// written is set last, so any failure above leaves it false.
			fos = null;
			written = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!written) {
			file.delete();
			return null;
		}

		return file;
	}
}
