/*
 * Base activity that locks non-tablet devices to portrait, keeps a counted loading dialog and
 * tracks alert dialogs that it dismisses when paused. Configuration changes are handled by the
 * framework first and then passed to one optional callback set through setCallback.
 */
package com.lordetia.intouch.abstracts;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.galdaro.nmcorekit.abstracts.NMFragmentActivity;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.callbacks.OnActivityConfigurationChanged;
import com.lordetia.intouch.dialogs.MxTLoadingDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MxTFragmentActivity extends NMFragmentActivity {
    private OnActivityConfigurationChanged callback;
    private AtomicInteger numberOfDialog = new AtomicInteger();
    private MxTLoadingDialog dialog;
    private ArrayList<AlertDialog> dialogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate; tablets are not locked.
        if (!MxTApplication.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Counts nested requests; only the move from 0 to 1 builds the dialog (once) and shows it.
     */
    public void showLoadingDialog() {
        if (numberOfDialog.incrementAndGet() == 1) {
            if (dialog == null)
                dialog = new MxTLoadingDialog(this);
            dialog.show();
        }
    }

    public void hideLoadingDialog() {
        if ((numberOfDialog.decrementAndGet() == 0) && (dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        if(numberOfDialog.get() < 0) numberOfDialog.set(0);
    }

    /**
     * Dismisses regardless of the count and resets it to zero, but only when the dialog is
     * showing.
     */
    public void hideAllLoadingDialog() {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
            numberOfDialog.getAndSet(0);
        }
    }

    @Override
    public void finish() {
        // The loading dialog is dismissed before the activity finishes, so it is not left attached
        // to a closing activity.
        hideAllLoadingDialog();
        super.finish();
    }

    @Override
    protected void onPause() {
        // Every registered alert dialog is dismissed, but the list is not cleared, so entries stay
        // until callers remove them.
        for (AlertDialog dialog : dialogs) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(callback != null){
            callback.onConfigurationChanged(newConfig);
        }
    }

    public void setCallback(OnActivityConfigurationChanged callback) {
        this.callback = callback;
    }

    /**
     * Returns the live list; callers add alert dialogs here so they are dismissed on pause.
     */
    public ArrayList<AlertDialog> getDialogList() {
        return dialogs;
    }

}
