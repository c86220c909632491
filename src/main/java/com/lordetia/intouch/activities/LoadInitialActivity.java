/*
 * Shows a full-screen loading layout while two requests, initial data and the contact list, run at
 * once, then opens SlidingActivity. Each callback calls startSlidingActivity whether its request
 * failed or not, and the shared counter lets only the second reply start the next screen.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.os.Bundle;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.concurrent.atomic.AtomicInteger;

public class LoadInitialActivity extends MxTFragmentActivity {

	/**
	 * Starts at 2, one per request sent in loadData, so adding a request means raising it too.
	 */
	private AtomicInteger count = new AtomicInteger(2);

	@Override
	protected void initData() {
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_loading_full_screen);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
	}

	@Override
	protected void setListeners() {
	}

	@Override
	protected void loadData() {
		getInitialData();
		getContactList();
	}

	private void getInitialData() {
		//req
		WSManager.getInitialData(new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse urlResponse) {
				startSlidingActivity();
			}
		});
	}

	private void getContactList() {
		WSManager.getContactList(1L, 5000, 0, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse urlResponse) {
				startSlidingActivity();
			}
		});
	}

	private void startSlidingActivity() {
		// Example: the first reply takes the counter to 1 and does nothing. The second takes it to
		// 0, starts SlidingActivity and finishes.
		if (count.decrementAndGet() == 0) {
			Intent intent = new Intent(this, SlidingActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
