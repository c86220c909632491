/*
 * Builds the app's loading dialog: a square NMLoadingDialog whose sides both equal the dialog_size
 * dimension in pixels.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.graphics.Point;

import com.galdaro.nmcorekit.customviews.NMLoadingDialog;
import com.lordetia.intouch.R;

public class MxTLoadingDialog extends NMLoadingDialog {

    public MxTLoadingDialog(Context context) {
        super(
                context,
                new Point(
                        context.getResources().getDimensionPixelSize(R.dimen.dialog_size),
                        context.getResources().getDimensionPixelSize(R.dimen.dialog_size)
                )
        );
        // Only code can close it; back presses and touches outside are ignored.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
