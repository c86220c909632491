/*
 * Shows the company's configured user statuses as a selectable list, plus a text field for a
 * custom status. initData copies the configured statuses into userStatus, and initUIComponents
 * builds the adapter over that list, so it relies on initData having run first. loadData marks the
 * user's current status either as a highlighted row or as text in the field. A row tap or the
 * keyboard's Done action goes through setSelectedRow, which updates the highlight and reports the
 * chosen string to the callback.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTPopoverView;
import com.lordetia.intouch.adapters.StatusAdapter;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;
import java.util.List;

public class ChangeStatusPopover extends MxTPopoverView implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {

	private ImageView imgvClose;
	private ListView lvStatus;
	private StatusAdapter statusAdapter;
	private EditText edtStatus;
	private List<String> userStatus;
	private ChangeStatusCallback callback;

	public ChangeStatusPopover(Context context, View actionView, Point point,
			ChangeStatusCallback callback) {
		super(context, actionView, point);
		this.callback = callback;
	}

	@Override
	protected void initData() {
		// An ArrayList is needed here because initUIComponents casts this list to ArrayList for
		// the adapter.
		userStatus = new ArrayList<String>();
		CompanyObj configuration = CompanyObj.load();
		for (int i = 0; i < configuration.userStatuses.length; i++) {
			userStatus.add(configuration.userStatuses[i]);
		}
	}

	@Override
	protected void initUIComponents(View rootView) {
		// The popover contains an EditText, so the keyboard is kept hidden on open until the user
		// taps the field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		imgvClose = (ImageView) rootView.findViewById(R.id.imgv_status_close);
		lvStatus = (ListView) rootView.findViewById(R.id.lv_status);
		// This cast only holds because initData always assigns an ArrayList to userStatus.
		statusAdapter = new StatusAdapter(getContext(),
				(ArrayList<String>) userStatus);
		lvStatus.setAdapter(statusAdapter);
		edtStatus = (EditText) rootView.findViewById(R.id.edt_status);
	}

	@Override
	protected void setListeners() {
		imgvClose.setOnClickListener(this);
		lvStatus.setOnItemClickListener(this);
		edtStatus.setOnEditorActionListener(this);
	}

	@Override
	protected void loadData() {
		UserObj user = UserObj.load();
		// indexOf matches with equals, so a status typed earlier that is not in the configured
		// list gives -1. It is then shown in the text field and no row is highlighted.
		int index = userStatus.indexOf(user.currentStatus);
		if (index > -1) {
			statusAdapter.setSelectedCell(index);
		} else {
			edtStatus.setText(user.currentStatus);
		}
	}

	@Override
	protected View initContentView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.popover_change_status, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgv_status_close:
			dismiss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		setSelectedRow(position);
	}

	/**
	 * A position of -1 means the status comes from the text field, trimmed, so "  Busy " is
	 * reported as "Busy". Any other position clears the field so the typed text and the row are
	 * not both shown as chosen. The position, including -1, is also passed to the adapter.
	 */
	private void setSelectedRow(int position) {
		String status;
		if (position == -1) {
			status = edtStatus.getText().toString().trim();
		} else {
			edtStatus.setText(null);
			status = userStatus.get(position);
		}
		statusAdapter.setSelectedCell(position);
		if (callback != null) {
			callback.onStatusChange(status);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			edtStatus.clearFocus();
			NMCommonHelper.hideSoftKeyboard(getContext(), edtStatus);
			setSelectedRow(-1);
		}
		// Returning false leaves the Done action unconsumed, so the system's default handling
		// still runs after the status is reported.
		return false;
	}

	public interface ChangeStatusCallback {
		void onStatusChange(String status);
	}
}
