/*
 * An alert builder preset as non-cancelable, titled with the app name, with an OK button that only
 * dismisses. When built from an MxTFragmentActivity, show opens a dialog only while that
 * activity's dialog list is empty, records it there and removes it again on dismiss or cancel;
 * otherwise it returns null without showing anything, so callers must handle a null result.
 */
package com.lordetia.intouch.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;

public class MxTAlertBuilder extends AlertDialog.Builder {

	private MxTFragmentActivity activity;

	public MxTAlertBuilder(Context context) {
		super(context);
		if (context instanceof MxTFragmentActivity) {
			activity = (MxTFragmentActivity) context;
		}
		setCancelable(false);
		setPositiveButton(R.string.ok, null);
		setTitle(R.string.app_name);
	}

	@Override
	public AlertDialog show() {
		AlertDialog dialog = null;
		if (activity != null && activity.getDialogList().isEmpty()) {
			dialog = super.show();
			activity.getDialogList().add(dialog);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.getDialogList().remove(dialog);					
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					activity.getDialogList().remove(dialog);					
				}
			});
		} else if (activity == null) {
			dialog = super.show();
		}
		return dialog;
	}
	
}
