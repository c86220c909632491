/*
 * Asks again for the password of the stored corporate email and logs in with it, reporting
 * RESULT_OK to the caller on success. Back presses are ignored, so a successful login is the only
 * path in this code that finishes the screen.
 */
package com.lordetia.intouch.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class ExpiredActivity extends MxTFragmentActivity implements
		View.OnClickListener, TextWatcher {

	private EditText edtEmail;
	private EditText edtPassword;
	private Button btLogin;

	private String email, password;

	@Override
	protected void initData() {
		// The email comes from the saved user and is placed in the email field; login sends this
		// stored value, not the field's text.
		UserObj mInfor = UserObj.load();
		email = mInfor.corporateEmail;
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_expired);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {

		edtEmail = (EditText) this.findViewById(R.id.edt_welcome_email);
		edtPassword = (EditText) this.findViewById(R.id.edt_welcome_password);
		btLogin = (Button) this.findViewById(R.id.bt_welcome_login);

		edtEmail.setText(email);
		edtPassword.requestFocus();
		edtPassword.setTypeface(Typeface.DEFAULT);
	}

	@Override
	protected void setListeners() {
		btLogin.setOnClickListener(this);
		edtPassword.addTextChangedListener(this);

	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_welcome_login:
			this.login();
			break;

		default:
			break;
		}
	}



	@Override
	public void afterTextChanged(Editable s) {
		this.validate();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	private void validate() {
		// The trimmed password is stored here and reused by login, so an all-space entry keeps the
		// button hidden; INVISIBLE keeps the button's space in the layout.
		password = edtPassword.getText().toString().trim();

		if (password.isEmpty()) {
			this.btLogin.setVisibility(View.INVISIBLE);
		} else {
			this.btLogin.setVisibility(View.VISIBLE);
		}
	}
	
	public void login() {
		showLoadingDialog();

		WSManager.login(email, password, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				// The loading dialog is dismissed first on both paths, before an error is shown or
				// the result is set.
				hideLoadingDialog();

				if (error.hasError()) {
					WSManager.showErrorMessage(error, ExpiredActivity.this);
				} else {
					setResult(RESULT_OK);
					ExpiredActivity.this.finish();
				}
			}
		});
	}
}
