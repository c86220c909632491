/*
 * Confirms that a token was resent. Close starts EnteringTokenActivity as the only activity in a
 * new task, and back simply closes this screen.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;

public class SendTokenSuccessfullActivity extends MxTFragmentActivity implements
		View.OnClickListener {

	private ImageButton btBack;
	private Button btClose;

	@Override
	protected void initData() {

	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_resend_token_sucessfull);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
		btBack = (ImageButton) findViewById(R.id.bt_back);
		btClose = (Button) findViewById(R.id.bt_close);
	}

	@Override
	protected void setListeners() {
		btBack.setOnClickListener(this);
		btClose.setOnClickListener(this);
	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_close:
			final Intent intent = new Intent(SendTokenSuccessfullActivity.this,
					EnteringTokenActivity.class);
			// CLEAR_TASK with NEW_TASK removes every existing activity in the task, so pressing
			// back on the token screen cannot return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;
			
		case R.id.bt_back:
			// Back closes only this screen and returns to whichever activity launched it.
			finish();
		}
	}
}
