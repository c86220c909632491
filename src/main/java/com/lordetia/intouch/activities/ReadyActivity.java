/*
 * Shows the last registration screen, with texts chosen by RegisterHelper's isNewCompany flag. For
 * a new company the buttons offer inviting or syncing contacts, with the sync button hidden;
 * otherwise they offer starting a chat or seeing who is here. Any click opens SlidingActivity with
 * an extra that selects where it starts, clears the registering flag, closes this screen and
 * resets the "use_guide" preference.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.helpers.RegisterHelper;
import com.lordetia.intouch.helpers.SPHelper;

public class ReadyActivity extends MxTFragmentActivity implements View.OnClickListener {

	private Button bt1, bt2, btClose;
	private TextView tvIntro;

	private boolean isNewCompany;

	@Override
	protected void initData() {
		// The flag is read once into this field, and both the button setup and onClick use this
		// copy.
		isNewCompany = RegisterHelper.getInstance().isNewCompany;
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_ready);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
		bt1 = (Button) findViewById(R.id.bt_1);
		bt2 = (Button) findViewById(R.id.bt_2);
		btClose = (Button) findViewById(R.id.bt_close);
		tvIntro = (TextView) findViewById(R.id.tv_intro);

		if (isNewCompany) {
			bt1.setText(R.string.invite_someone);
			bt2.setText(R.string.sync_contacts);
			tvIntro.setText(R.string.intouch_ready_3);
			// The sync text is set but the button is hidden, so a new company sees only bt1 and
			// close.
			bt2.setVisibility(View.GONE);
		} else {
			bt1.setText(R.string.start_a_chat);
			bt2.setText(R.string.who_here);
			tvIntro.setText(R.string.intouch_ready_2);
		}
	}

	@Override
	protected void setListeners() {
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);
		btClose.setOnClickListener(this);
	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onClick(View v) {

		// extra value selects the tab SlidingActivity opens on
		final Intent intent = new Intent(this, SlidingActivity.class);
		// A new company's buttons invite or sync contacts; otherwise they start a new chat or open
		// contacts. Close always opens the guide. Any other id adds no extra.
		switch (v.getId()) {
		case R.id.bt_1:
			if (isNewCompany) {
				intent.putExtra(SlidingActivity.class.getName(), SlidingActivity.START_INVITE_CONTACT);
			} else {
				intent.putExtra(SlidingActivity.class.getName(), SlidingActivity.START_NEW_CHAT);
			}
			break;

		case R.id.bt_2:
			if (isNewCompany) {
				intent.putExtra(SlidingActivity.class.getName(), SlidingActivity.START_SYNC_CONTACT);
			} else {
				intent.putExtra(SlidingActivity.class.getName(), SlidingActivity.START_OPEN_CONTACT);
			}
			break;

		case R.id.bt_close:
			intent.putExtra(SlidingActivity.class.getName(), SlidingActivity.START_OPEN_USEGUIDE);
			break;

		default:
			break;
		}

		// The registering flag is cleared before leaving, whichever button was pressed.
		RegisterHelper.getInstance().registering = false;

		startActivity(intent);
		finish();

		// Sets "use_guide" back to false after the avatar step in MyPhotoActivity set it to true.
		SPHelper.getInstance().getSharer().edit().putBoolean("use_guide", false).commit();
	}
}
