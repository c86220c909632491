/*
 * Activity base that owns one Camera, shows its preview in a container view chosen by the
 * subclass, and keeps the chosen camera and flash mode in shared preferences. initCamera must run
 * before takePicture or setFlashMode, because both use the open camera directly. reloadCamera
 * releases and reopens the camera, so a camera or mode change takes effect. A captured frame is
 * decoded, passed through the prepare hook, and written as JPEG to the URI in the launch intent's
 * MediaStore.EXTRA_OUTPUT; the subclass's onTakeFinish is then called.
 */
package com.lordetia.intouch.abstracts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMFragmentActivity;
import com.lordetia.intouch.customviews.NMSurfaceView;
import com.lordetia.intouch.helpers.SPHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class NMCameraActivity extends NMFragmentActivity implements Camera.PictureCallback {

    private Camera camera;
    private NMSurfaceView cameraPreview;
    private ViewGroup cameraFrame;
    /**
     * -1 means the mode has not yet been read from preferences.
     */
    private int cameraMode = -1;
    private String flashMode;
    private Uri saveUri;

    protected void initCamera() {
        // getCameraMode fills and caches cameraMode, and getCameraInfo below reads that field, so
        // this call has to come first.
        camera = Camera.open(getCameraMode());
        if (camera != null) {
            cameraPreview = new NMSurfaceView(this, camera);
            if (getCameraFrame() != null) {
                getCameraFrame().addView(cameraPreview);
            }
            camera.startPreview();

            // Rotates the on-screen preview 90 degrees for portrait display.
            camera.setDisplayOrientation(90);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraMode, info);

            Camera.Parameters params = camera.getParameters();
            // Sets the rotation applied to captured pictures: 270 for a front-facing camera and 90
            // for a back-facing one.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                params.setRotation(270);
            } else {
                params.setRotation(90);
            }
            camera.setParameters(params);
        }
    }

    protected void releaseCamera() {
        // The preview view is detached before the camera is stopped and released; the field is set
        // to null, so a later initCamera opens a fresh camera.
        if (getCameraFrame() != null) {
            getCameraFrame().removeView(cameraPreview);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    protected void takePicture() {
        // Only the JPEG callback is given, so the image bytes arrive in onPictureTaken.
        camera.takePicture(null, null, this);
    }

    protected Camera getCamera() {
        return camera;
    }

    protected int getCameraMode() {
        // On first use the default is the front camera if one exists, otherwise the back camera; a
        // value stored under "camera_mode" overrides that default.
        if (cameraMode == -1) {
            int defaultMode = hasFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
            cameraMode = SPHelper.getInstance().getSharer().getInt("camera_mode", defaultMode);
        }
        return cameraMode;
    }

    protected void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        SPHelper.getInstance().getSharer().edit().putInt("camera_mode", cameraMode).commit();
    }

    protected String getFlashMode() {
        // While nothing is stored, this stays null and preferences are read again on each call.
        if (flashMode == null) {
            flashMode = SPHelper.getInstance().getSharer().getString("flash_mode", null);
        }
        return flashMode;
    }

    /**
     * Applies the mode to the open camera at once and also stores it for later sessions.
     */
    protected void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
        SPHelper.getInstance().getSharer().edit().putString("flash_mode", flashMode).commit();
    }

    protected boolean prepareBeforeSave() {
        return false;
    }

    protected Bitmap prepare(Bitmap bitmap) {
        // Override in subclass and return new Bitmap
        return bitmap;
    }

    protected boolean hasFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scans every camera index and stops at the first front-facing one.
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.getCameraInfo(index, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    protected void reloadCamera() {
        releaseCamera();
        initCamera();
    }

    protected abstract void onTakeFinish();

    protected abstract int getCameraContainer();

    protected Uri getSaveUri() {
        return saveUri;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        BufferedOutputStream bos = null;
        try {
            Intent intent = getIntent();
            // Without EXTRA_OUTPUT nothing is written, but onTakeFinish is still called.
            if (intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
                saveUri = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                bos = new BufferedOutputStream(new FileOutputStream(new File(saveUri.getPath())));
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Subclasses may replace the bitmap here, for example to crop it, before it is
                // compressed.
                bitmap = prepare(bitmap);

                // Writes at JPEG quality 100, the highest setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
            }

            // An IOException thrown while writing skips this call, because control goes straight
            // to the catch blocks.
            onTakeFinish();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream when an exception left it open.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The container is looked up once by the subclass's id and cached; it stays null if the layout
     * has no such view.
     */
    private ViewGroup getCameraFrame() {
        if (cameraFrame == null) {
            cameraFrame = (ViewGroup) findViewById(getCameraContainer());
        }
        return cameraFrame;
    }
}
