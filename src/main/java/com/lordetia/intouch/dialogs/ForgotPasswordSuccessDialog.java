/*
 * Shows a fixed layout whose only control is a back button that cancels the dialog. The layout is
 * set in initRootView, the button is looked up in initUIComponents, and it is wired in
 * setListeners.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDialog;

public class ForgotPasswordSuccessDialog extends MxTDialog implements
		View.OnClickListener {

	private ImageButton btBack;

	public ForgotPasswordSuccessDialog(Context context) {
		super(context);

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initRootView() {
		setContentView(R.layout.dialog_forgot_password_sucessfull);
	}

	@Override
	protected void initUIComponents(View rootView) {
		btBack = (ImageButton) rootView.findViewById(R.id.bt_fs_back);
	}

	@Override
	protected void setListeners() {
		btBack.setOnClickListener(this);
	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_fs_back: {
			// cancel() rather than dismiss() also notifies any cancel listener set on the dialog
			// before closing it.
			cancel();
		}
			break;

		default:
			break;
		}
	}

}
