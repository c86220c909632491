/*
 * Untitled full-screen dialog that shows only a loading layout and has no controls. The empty back
 * handler means the user cannot close it, so the code that shows it must also dismiss it.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.galdaro.nmcorekit.abstracts.NMDialog;
import com.lordetia.intouch.R;

public class FullScreenLoadingDialog extends NMDialog {

	public FullScreenLoadingDialog(Context context) {
		// The Holo no-action-bar theme, together with the no-title request, lets the layout fill
		// the whole screen.
		super(context, android.R.style.Theme_Holo_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initRootView() {
		setContentView(R.layout.dialog_loading_full_screen);
	}

	@Override
	protected void initUIComponents(View rootView) {
	
	}

	@Override
	protected void setListeners() {

	}

	@Override
	protected void loadData() {

	}
	
	@Override
	public void onBackPressed() {
		
	}
}
