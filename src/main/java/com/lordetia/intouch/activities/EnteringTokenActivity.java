/*
 * Collects the emailed token and a new password with its confirmation, keeps the submit button
 * visible only while the inputs pass their checks, then validates the token with the server and
 * logs in. Three text watchers and the password field's focus listener write the shared password,
 * confirmPass and token fields and the two error labels, and validate reads those labels to decide
 * whether submit is shown. Submit runs validateAuth, whose success starts login, whose success
 * opens WelcomeActivity. Resend asks the server again through register for the same email.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.helpers.RegisterHelper;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class EnteringTokenActivity extends MxTFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {
	private EditText edtPassword;
    private EditText edtConfirmPass;
    private EditText edtToken;
    private Button btCancel, btResend, btSubmit;
    private TextView tvPasswordError, tvConfirmPassError;

	/**
	 * Shared input state: the watchers refresh password and confirmPass on every edit, validate
	 * sets token, and send and validateAuth read them, so the request carries the values last
	 * stored rather than a fresh read of the fields.
	 */
	private String email, password, confirmPass, token;

	@Override
	protected void initData() {
		// Read once from the registration singleton and not refreshed later; both resend and token
		// validation use this value.
		this.email = RegisterHelper.getInstance().email;
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_entering_token);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
        this.edtPassword = (EditText) this.findViewById(R.id.edt_entering_token_password);
        this.edtConfirmPass = (EditText) this.findViewById(R.id.edt_entering_token_password_confirm);
        this.edtToken = (EditText) this.findViewById(R.id.edt_entering_token_token);
        this.btCancel = (Button) this.findViewById(R.id.bt_entering_token_cancel);
        this.btSubmit = (Button) this.findViewById(R.id.bt_entering_token_submit);
        this.btResend = (Button) this.findViewById(R.id.bt_entering_token_resend);
        this.tvPasswordError = (TextView) this.findViewById(R.id.tv_entering_token_error);
        this.tvConfirmPassError = (TextView) this.findViewById(R.id.tv_entering_token_error_confirm);

        this.edtToken.requestFocus();

        this.edtToken.setTypeface(Typeface.DEFAULT);
        this.edtPassword.setTypeface(Typeface.DEFAULT);
        this.edtConfirmPass.setTypeface(Typeface.DEFAULT);
	}

	@Override
	protected void setListeners() {
		this.btCancel.setOnClickListener(this);
		this.btSubmit.setOnClickListener(this);
        this.btResend.setOnClickListener(this);

        // Only the password field gets the focus listener, so the complexity check runs when that
        // field loses focus.
        this.edtPassword.setOnFocusChangeListener(this);

        // Each field gets its own watcher, told apart by type: the OLD_PASS one on the token field
        // only revalidates, the NEW_PASS one on the password also manages the confirmation field,
        // and the CONFIRM_PASS one rechecks the match.
        this.edtToken.addTextChangedListener(MyTextWatcher(ChangePasswordActivity.TextWatcherType.OLD_PASS));
        this.edtPassword.addTextChangedListener(MyTextWatcher(ChangePasswordActivity.TextWatcherType.NEW_PASS));
        this.edtConfirmPass.addTextChangedListener(MyTextWatcher(ChangePasswordActivity.TextWatcherType.CONFIRM_PASS));
	}

	@Override
	protected void loadData() {

	}

    private TextWatcher MyTextWatcher(final ChangePasswordActivity.TextWatcherType type)
    {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both values are re-read on every edit to any of the three fields, so validate
                // compares current text; neither is trimmed here.
                password = edtPassword.getText().toString();
                confirmPass = edtConfirmPass.getText().toString();

                if (type == ChangePasswordActivity.TextWatcherType.OLD_PASS)
                    validate();
                else if (type == ChangePasswordActivity.TextWatcherType.NEW_PASS)
                {
                    // More than 7 characters reveals the confirmation field: typing the eighth
                    // character of 'Abcdefg1' shows it, and deleting back to 7 hides it, clears
                    // its text and hides its mismatch label. Clearing it with setText also fires
                    // the confirmation field's own watcher.
                    if (password.length() > 7)
                        edtConfirmPass.setVisibility(View.VISIBLE);
                    else
                    {
                        edtConfirmPass.setVisibility(View.GONE);
                        edtConfirmPass.setText(null);
                        tvConfirmPassError.setVisibility(View.GONE);
                    }

                    // This hides the mismatch label on a match, and shows it when a non-empty
                    // confirmation no longer matches.
                    if ((password.isEmpty() && confirmPass.isEmpty()) || confirmPass.equals(password))
                        tvConfirmPassError.setVisibility(View.GONE);
                    else if (!confirmPass.isEmpty())
                        tvConfirmPassError.setVisibility(View.VISIBLE);

                    validate();
                }
                else
                {
                    // The mismatch check runs before validate because validate reads the label's
                    // visibility.
                    validConfirmPass();
                    validate();
                }
            }
        };
    }

    /**
     * Unlike the NEW_PASS branch, this shows the mismatch label even for an empty confirmation
     * when the password is not empty, e.g. password 'Abcdefg1' with the confirmation just cleared.
     */
    protected void validConfirmPass()
    {
        password = edtPassword.getText().toString();
        confirmPass = edtConfirmPass.getText().toString();

        if ((password.isEmpty() && confirmPass.isEmpty()) || confirmPass.equals(password))
            tvConfirmPassError.setVisibility(View.GONE);
        else
            tvConfirmPassError.setVisibility(View.VISIBLE);
    }

	private void validate() {
        // Submit is shown only when the confirmation is at least 8 characters, the trimmed token
        // is non-empty and both error labels are hidden; a 7-character confirmation keeps submit
        // hidden whatever else holds.
        token = this.edtToken.getText().toString().trim();

		if (confirmPass.length() > 7 && !token.isEmpty() && tvPasswordError.getVisibility() == View.GONE
                && tvConfirmPassError.getVisibility() == View.GONE) {
			this.btSubmit.setVisibility(View.VISIBLE);
		} else {
			this.btSubmit.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_entering_token_cancel:
            // Cancel goes through onBackPressed, so it also returns to StartActivity rather than
            // just closing.
            this.onBackPressed();
			break;
		case R.id.bt_entering_token_resend:
			this.resend();
			break;
        case R.id.bt_entering_token_submit:
            this.send();
            break;	
		}
	}

    @Override
    public void onBackPressed() {
        // Back replaces this screen with StartActivity instead of returning to whatever launched
        // it.
        finish();
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Complexity is checked when the password field loses focus, and by send while it still
        // has it, on the trimmed text. An empty password hides the error. Submit visibility is
        // recomputed only on the next text change, not here.
        if (!hasFocus) {
            password = this.edtPassword.getText().toString().trim();
            // At least 8 characters from at least three of: lower case, upper case, digit, special character
            if (!password.isEmpty() && !NMCommonHelper.compareWithPattern(
                    "((((?=.*[a-z])(?=.*[A-Z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[A-Z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[a-z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]))).{8,})",
                    password)) {
                this.tvPasswordError.setVisibility(View.VISIBLE);
            }
            else
            {
                this.tvPasswordError.setVisibility(View.GONE);
            }
        }
    }

    private void send(){
        // While the password field still has focus no blur has run the complexity check, so send
        // runs it by hand. That check overwrites password with the trimmed text, so the typed
        // value is saved and put back; validate then refreshes submit, and a visible error label
        // stops the request.
        if (edtPassword.hasFocus()) {
            String typed = password;
            onFocusChange(edtPassword, false);
            password = typed;
            validate();
            if (tvPasswordError.getVisibility() == View.VISIBLE)
                return;
        }
        // Token and password sent are the values last stored by validate and the watchers.
        validateAuth();
    }

    private void resend(){
    	// Resending reuses the registration request with the stored email and the 'small' display
    	// mode.
    	getConfiguratrion(this.email, "small");
    }

    private void validateAuth() {
        showLoadingDialog();
        WSManager.validateAuth(email, token, password, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                // On success the same email and the stored password are used to log in at once;
                // the loading dialog is hidden after the branch in both cases.
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, EnteringTokenActivity.this);
                } else {
                    // Login
                    login(email, EnteringTokenActivity.this.password);
                }

                hideLoadingDialog();
            }
        });
    }

    private void login(String email, String password) {
        showLoadingDialog();
        WSManager.login(email, password, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, EnteringTokenActivity.this);
                } else {
                    // A successful login replaces this screen with WelcomeActivity.
                    goNextActivity();
                }

                hideLoadingDialog();
            }
        });
    }

    private void getConfiguratrion(String email, String displaymode) {
        showLoadingDialog();
        WSManager.register(email, displaymode, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, EnteringTokenActivity.this);
                } else {
                    // Success opens a confirmation screen on top of this one without finishing it,
                    // so this form is still there to return to.
                    showSuccessfull();
                }
                hideLoadingDialog();
            }
        });
    }

    private void goNextActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void showSuccessfull() {
        Intent intent = new Intent(this, SendTokenSuccessfullActivity.class);
        startActivity(intent);
    }
}
