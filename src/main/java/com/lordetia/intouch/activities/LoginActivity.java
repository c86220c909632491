/*
 * Email and password login screen. Every text change re-validates both fields, and the login
 * button is shown only for a well-formed email and a non-empty password. Pressing it sends the
 * credentials through WSManager behind a loading dialog, and success goes to LauncherActivity to
 * continue the startup flow. Cancel and back both return to StartActivity, and a third button
 * opens password recovery.
 */
package com.lordetia.intouch.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.helpers.RegisterHelper;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class LoginActivity extends MxTFragmentActivity implements View.OnClickListener, TextWatcher {

	private EditText edtEmail, edtPassword;
	private Button btLogin;
	private Button btCancel;
	private Button btForgotPassword;

	private String email, password;

	@Override
	protected void initData() {
		// Clears the shared registering flag, which LauncherActivity.checkUser reads to choose
		// between company selection and ReadyActivity. Any email RegisterHelper holds is taken to
		// prefill the form.
		RegisterHelper.getInstance().registering = false;
		email = RegisterHelper.getInstance().email;
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_login);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
		edtEmail = (EditText) findViewById(R.id.edt_welcome_email);
		edtPassword = (EditText) findViewById(R.id.edt_welcome_password);
		btLogin = (Button) findViewById(R.id.bt_welcome_login);
		btCancel = (Button) findViewById(R.id.bt_welcome_cancel);
		btForgotPassword = (Button) findViewById(R.id.bt_welcome_forgot_password);
		// With a prefilled email the cursor starts in the password field.
		if (email != null) {
			edtEmail.setText(email);
			edtPassword.requestFocus();
		} else {
			edtEmail.requestFocus();
		}
		edtEmail.setTypeface(Typeface.DEFAULT);
		edtPassword.setTypeface(Typeface.DEFAULT);
	}

	@Override
	protected void setListeners() {
		btLogin.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		btForgotPassword.setOnClickListener(this);
		edtEmail.addTextChangedListener(this);
		edtPassword.addTextChangedListener(this);
	}

	@Override
	protected void loadData() {
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves like cancel and opens StartActivity, instead of only closing this screen.
		back();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_welcome_login:
				send();
				break;
			case R.id.bt_welcome_cancel:
				back();
				break;
			case R.id.bt_welcome_forgot_password:
				forgotPassword();
				break;
			default:
				break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		validate();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	private void validate() {
		email = edtEmail.getText().toString().trim();
		password = edtPassword.getText().toString().trim();
		if (NMCommonHelper.compareWithPattern("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email) && !password.isEmpty()) {
			// INVISIBLE, unlike GONE, keeps the button's space in the layout while it is hidden.
			btLogin.setVisibility(View.VISIBLE);
		} else {
			btLogin.setVisibility(View.INVISIBLE);
		}
	}
	
	private void send() {
		// Uses the fields stored by the last validate call, and the button is only visible after a
		// passing check.
		login(email, password);
	}
	
	private void forgotPassword() {
		startActivity(new Intent(this, ForgotPasswordActivity.class));
	}

	private void back() {
		startActivity(new Intent(this, StartActivity.class));
		finish();
	}

	/**
	 * Logs in on the server with the given credentials
	 */
	private void login(String email, String password) {
		// show loading dialog
		showLoadingDialog();
		WSManager.login(email, password, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse urlResponse) {
				// The dialog is hidden after either outcome. Errors are shown by WSManager and
				// leave the form open for another try.
				if (error.hasError()) {
					WSManager.showErrorMessage(error, LoginActivity.this);
				} else {
					goNextActivity();
				}
				hideLoadingDialog();
			}
		});
	}

	private void goNextActivity() {
		startActivity(new Intent(this, LauncherActivity.class));
		// LauncherActivity is started anew, and RESULT_OK is also reported to any activity that
		// started this one for a result.
		setResult(Activity.RESULT_OK);
		finish();
	}
}
