/*
 * Builds its content in onCreate, not in the constructor: a frame with the loading background and
 * a centred wrap-content spinner, then sizes both the content view and the dialog window to the
 * stored point, under the kit's no-title theme.
 */
package com.galdaro.nmcorekit.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galdaro.nmuikit.R;

/**
 * Progress spinner in a centred box of size.x by size.y pixels.
 */
public class NMLoadingDialog extends Dialog {
    private final Point size;

    public NMLoadingDialog(Context context, Point size) {
        super(context, R.style.NMNoTitleTheme);
        // The Point is kept by reference and read only in onCreate, so changing it before the
        // dialog is first created changes the box.
        this.size = size;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundResource(R.drawable.background_loading_dialog);
        root.addView(new ProgressBar(getContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root, new ViewGroup.LayoutParams(size.x, size.y));
        // The content view's layout params size the frame inside the window; this call sizes the
        // window itself, which would otherwise keep the size its theme gives it.
        getWindow().setLayout(size.x, size.y);
    }
}
