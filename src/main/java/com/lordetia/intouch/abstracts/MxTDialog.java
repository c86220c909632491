/*
 * Dialog base using the app theme that shows one shared loading dialog while any nested request is
 * pending. An atomic counter tracks show and hide calls, so nested callers need not coordinate.
 */
package com.lordetia.intouch.abstracts;

import android.content.Context;

import com.galdaro.nmcorekit.abstracts.NMDialog;
import com.lordetia.intouch.R;
import com.lordetia.intouch.dialogs.MxTLoadingDialog;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MxTDialog extends NMDialog {
    private MxTLoadingDialog dialog;
    protected AtomicInteger numberOfDialog = new AtomicInteger();

    public MxTDialog(Context mContext) {
        super(mContext, R.style.AppTheme);
    }

    protected void showLoadingDialog() {
        // Only the move from 0 to 1 shows the dialog; it is built on first use and reused
        // afterwards.
        if (numberOfDialog.incrementAndGet() == 1) {
            if (dialog == null)
                dialog = new MxTLoadingDialog(getContext());
            dialog.show();
        }
    }

    protected void hideLoadingDialog() {
        if ((numberOfDialog.decrementAndGet() == 0) && (dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Extra hide calls drive the count below zero, so it is reset to zero and the next show
        // starts from 1 again.
        if(numberOfDialog.get() < 0) numberOfDialog.set(0);
    }

    protected void hideAllLoadingDialog() {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
            numberOfDialog.getAndSet(0);
        }
    }
}
