/*
 * Lets the user change their password: three masked fields are checked as they are typed, and the
 * submit button is shown only while the form passes validate(). Submitting sends the old and new
 * password to the web service. On success an alert is shown whose OK button clears the stored
 * require-password-change flag, returns RESULT_OK and closes the screen. The back key is ignored,
 * so the alert's OK is the only way this code leaves the screen.
 */
package com.lordetia.intouch.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class ChangePasswordActivity extends MxTFragmentActivity implements View.OnClickListener, android.content.DialogInterface.OnClickListener {

    private EditText edtOldPass;

    private EditText edtNewPass;

    private EditText edtConfirmPass;

    private TextView tvOldPassError;

    private TextView tvNewPassError;

    private TextView tvConfirmPassError;

    private Button btSubmit;

    /**
     * Set from the fields by validate() and the watchers; changePass sends these copies rather
     * than reading the fields again.
     */
    private String oldPass;

    private String newPass;

    private String confirmPass;

    /**
     * Pressing back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initRootView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_changepassword);
    }

    @Override
    protected void initUIComponents(Bundle savedInstanceState) {
        edtOldPass = (EditText) findViewById(R.id.edt_old_pass);
        edtNewPass = (EditText) findViewById(R.id.edt_new_pass);
        edtConfirmPass = (EditText) findViewById(R.id.edt_new_pass_confirm);
        tvOldPassError = (TextView) findViewById(R.id.tv_old_pass_error);
        tvNewPassError = (TextView) findViewById(R.id.tv_new_pass_error);
        tvConfirmPassError = (TextView) findViewById(R.id.tv_confirm_pass_error);
        btSubmit = (Button) findViewById(R.id.bt_changepass_submit);

        edtOldPass.setTypeface(Typeface.DEFAULT);
        edtNewPass.setTypeface(Typeface.DEFAULT);
        edtConfirmPass.setTypeface(Typeface.DEFAULT);
        edtOldPass.setTransformationMethod(new PasswordTransformationMethod());
        edtNewPass.setTransformationMethod(new PasswordTransformationMethod());
        edtConfirmPass.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected void setListeners() {
        btSubmit.setOnClickListener(this);
        edtOldPass.addTextChangedListener(MyTextWatcher(TextWatcherType.OLD_PASS));
        edtNewPass.addTextChangedListener(MyTextWatcher(TextWatcherType.NEW_PASS));
        edtConfirmPass.addTextChangedListener(MyTextWatcher(TextWatcherType.CONFIRM_PASS));
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is registered with this listener, so every click submits.
        changePass();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the success alert's OK button uses this listener, so any call means the change went
        // through: the saved auth record is reloaded, its require-change flag is cleared and it is
        // saved back before the result is returned.
        AuthObj authObj = AuthObj.load();
        authObj.requirePasswordChange = false;
        AuthObj.save(authObj);
        setResult(Activity.RESULT_OK);
        finish();
    }

    public enum TextWatcherType {
        OLD_PASS, NEW_PASS, CONFIRM_PASS
    }

    /**
     * Runs only from the submit button, which validate() shows only after it has copied all three
     * fields, so oldPass and newPass are current; confirmPass is not sent.
     */
    private void changePass() {
        showLoadingDialog();
        WSManager.changePassword(oldPass, newPass, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                hideLoadingDialog();
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, ChangePasswordActivity.this);
                } else {
                    new MxTAlertBuilder(ChangePasswordActivity.this).setMessage(R.string.change_pass_sucessfull)
                    .setPositiveButton(R.string.ok, ChangePasswordActivity.this)
                    .show();
                }
            }
        });
    }

    /**
     * Builds one watcher per field; the captured type picks which checks run after each edit.
     */
    private TextWatcher MyTextWatcher(final TextWatcherType type) {

        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Password rule: at least 8 characters with three of lowercase, uppercase, digit and special character
                if (type == TextWatcherType.OLD_PASS) {
                    // The current password may predate the rule; the server checks it.
                    validate();
                    } else if (type == TextWatcherType.NEW_PASS) {
                        // Both fields are read again because editing the new password can make an
                        // existing confirm error obsolete; this branch only clears that error and
                        // leaves showing it to the confirm watcher.
                        newPass = edtNewPass.getText().toString();
                        confirmPass = edtConfirmPass.getText().toString();
                        if (newPass.isEmpty() && confirmPass.isEmpty()
                                || confirmPass.equals(newPass)) {
                            tvConfirmPassError.setVisibility(View.GONE);
                        }

                        // An empty value hides the error, and validate() then keeps submit
                        // hidden.
                        if (!newPass.isEmpty() && !NMCommonHelper.compareWithPattern("((((?=.*[a-z])(?=.*[A-Z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[A-Z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[a-z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]))).{8,})", newPass)) {
                            // For example "Abcdefg1" has upper case, lower case and a digit and is
                            // eight long, so it passes; "abcdefg1" has only two kinds and shows
                            // the error.
                            tvNewPassError.setVisibility(View.VISIBLE);
                        } else {
                            tvNewPassError.setVisibility(View.GONE);
                        }

                        validate();
                    } else {
                        newPass = edtNewPass.getText().toString();
                        confirmPass = edtConfirmPass.getText().toString();

                        // Two empty strings or equal strings count as a match; for example new
                        // "Abc" with confirm "Ab" shows the error until the last character is
                        // typed.
                        if (newPass.isEmpty() && confirmPass.isEmpty()
                                || confirmPass.equals(newPass)) {
                            tvConfirmPassError.setVisibility(View.GONE);
                        } else {
                            tvConfirmPassError.setVisibility(View.VISIBLE);
                        }

                        validate();
                    }
            }
        };
    }

    /**
     * Reads all three fields again and requires a non-empty old value, a confirm value equal to
     * the new one and every error label hidden; since confirm must equal new, a non-empty confirm
     * also means a non-empty new password.
     */
    private void validate() {
        oldPass = edtOldPass.getText().toString();
        newPass = edtNewPass.getText().toString();
        confirmPass = edtConfirmPass.getText().toString();
        if (!oldPass.isEmpty()
                && !confirmPass.isEmpty()
                && confirmPass.equals(newPass)
                && tvOldPassError.getVisibility() == View.GONE
                && tvNewPassError.getVisibility() == View.GONE
                && tvConfirmPassError.getVisibility() == View.GONE) {
            btSubmit.setVisibility(View.VISIBLE);
        } else {
            btSubmit.setVisibility(View.GONE);
        }
    }
}
