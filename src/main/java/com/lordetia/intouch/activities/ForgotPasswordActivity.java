/*
 * Takes an email address, shows submit only while it matches an email pattern, and sends a
 * password-reset request for it. On success a dialog is shown and cancelling that dialog closes
 * the activity; on failure the server error is shown and the form stays open for another try. The
 * cancel button closes the form without sending.
 */
package com.lordetia.intouch.activities;

import android.content.DialogInterface;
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
import com.lordetia.intouch.dialogs.ForgotPasswordSuccessDialog;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class ForgotPasswordActivity extends MxTFragmentActivity implements View.OnClickListener, TextWatcher {
	private EditText edtEmail;
	private Button btSubmit;
    private Button btCancel;

	/**
	 * Set only by validate, so send uses the trimmed address from the latest edit.
	 */
	private String email;

    @Override
	protected void initData(){

	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_forgot_password);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
		this.edtEmail = (EditText) this.findViewById(R.id.edt_forgot_password_email);
		this.btSubmit = (Button) this.findViewById(R.id.bt_forgot_password_submit);
        this.btCancel = (Button) this.findViewById(R.id.bt_forgot_password_cancel);

		this.edtEmail.requestFocus();
	}

	@Override
	protected void setListeners() {
		this.btSubmit.setOnClickListener(this);
		this.edtEmail.addTextChangedListener(this);
        this.btCancel.setOnClickListener(this);
	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_forgot_password_cancel:
			finish();
			break;
		case R.id.bt_forgot_password_submit:
			this.send();
			break;
        default:
            break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		this.validate();
	}

	private void validate() {
		email = this.edtEmail.getText().toString().trim();

		if (NMCommonHelper.compareWithPattern(
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email)) {
			this.btSubmit.setVisibility(View.VISIBLE);
		} else {
			this.btSubmit.setVisibility(View.INVISIBLE);
		}
	}

	private void send() {
		this.forgotPassword();
	}

	private void forgotPassword() {

		showLoadingDialog();
		WSManager.forgotPassword(email, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				if (error.hasError()){
					WSManager.showErrorMessage(error, ForgotPasswordActivity.this);
				}
				else{
					final ForgotPasswordSuccessDialog forgotPasswordSuccess = new ForgotPasswordSuccessDialog(ForgotPasswordActivity.this);
					// Finishing the activity is tied to the dialog's cancel event, so the form
					// stays open until the dialog is cancelled.
					forgotPasswordSuccess.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					forgotPasswordSuccess.show();
				}
				
				// Runs after either branch, so the loading dialog goes away whether the success
				// dialog or the error message was shown.
				hideLoadingDialog();
			}
		});
	}
}
