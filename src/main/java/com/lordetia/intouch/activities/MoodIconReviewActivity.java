/*
 * Review screen for a photo whose file Uri arrives in MediaStore.EXTRA_OUTPUT, and it finishes at
 * once without that extra. The image is shown and decoded into a source bitmap, and the rotate
 * buttons turn the preview in 90-degree steps. "Use" writes the rotated picture back over the same
 * file as JPEG and reports RESULT_OK, while "retake" closes without a result.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galdaro.nmcorekit.abstracts.NMFragmentActivity;
import com.lordetia.intouch.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MoodIconReviewActivity extends NMFragmentActivity implements View.OnClickListener{

    private Button btRetake;
    private Button btUse;
    private ImageView imgvReview;
    private ImageButton btRotateLeft;
    private ImageButton btRotateRight;

    private Bitmap source;
    /**
     * Total rotation in degrees, summed over every button press and applied to the unrotated
     * source for both the preview and the save.
     */
    private int saveDegrees;
    /**
     * The file that is both read for review and later overwritten with the rotated image.
     */
    private Uri saveUri;

    @Override
    protected void initData() {

    }

    @Override
    protected void initRootView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_review_mood_icon);
    }

    @Override
    protected void initUIComponents(Bundle savedInstanceState) {
        btRetake = (Button) findViewById(R.id.btn_retake);
        btUse = (Button) findViewById(R.id.btn_use);
        imgvReview = (ImageView) findViewById(R.id.imgv_review);
        btRotateLeft = (ImageButton) findViewById(R.id.btn_rotate_left);
        btRotateRight = (ImageButton) findViewById(R.id.btn_rotate_right);
        Intent intent = getIntent();
        if(intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
           saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            imgvReview.setImageURI(saveUri);
           // The bitmap is decoded from the Uri's path, so the Uri must point at a local file.
           source = BitmapFactory.decodeFile(saveUri.getPath());
        } else {
            finish();
        }
    }

    @Override
    protected void setListeners() {
        btRetake.setOnClickListener(this);
        btUse.setOnClickListener(this);
        btRotateLeft.setOnClickListener(this);
        btRotateRight.setOnClickListener(this);
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retake:
                // Closing without setResult leaves RESULT_CANCELED for the caller.
                finish();
                break;
            case R.id.btn_use:
                save();
                break;
            case R.id.btn_rotate_left:
                rotateBimap(-90);
                break;
            case R.id.btn_rotate_right:
                rotateBimap(90);
                break;
            default:
                break;
        }
    }

    private void rotateBimap(int degrees) {
        // Each press rotates the original source by the running total rather than rotating the
        // last preview, so quality does not drop over repeated turns. For example, right, right,
        // left gives 90 degrees.
        saveDegrees += degrees;
        Matrix matrix = new Matrix();
        matrix.setRotate(saveDegrees);
        Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        imgvReview.setImageBitmap(oriented);
    }

    private void save() {
        boolean saved = false;
        BufferedOutputStream bos = null;
        try {
            // Opening the stream truncates the very file that source was decoded from. The pixels
            // are already held in memory by then.
            bos = new BufferedOutputStream(new FileOutputStream(new File(saveUri.getPath())));
            Matrix matrix = new Matrix();
            matrix.setRotate(saveDegrees);
            Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // Quality 100 is the highest JPEG setting, and compress returns false when the image
            // could not be written to the stream.
            boolean compressed = oriented.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // source is released after compressing, right before the activity finishes.
            source.recycle();
            bos.flush();
            bos.close();
            saved = compressed;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // RESULT_OK is set only when the image was written completely.
        if (saved) {
            setResult(RESULT_OK);
        }
        finish();
    }
}
