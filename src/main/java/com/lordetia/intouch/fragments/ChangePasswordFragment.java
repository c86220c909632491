/*
 * Lets the signed-in user change their password through three masked fields: old password, new
 * password and confirmation. Text watchers and a focus listener re-check the fields and show or
 * hide inline error labels. validate() then shows the submit button only when the old password and
 * a matching confirmation are present and every error label is hidden. Submitting sends the old
 * and new passwords through WSManager. On success it clears the fields and shows a notice, which
 * on phones closes the activity.
 */
package com.lordetia.intouch.fragments;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMenuDetailFragment;
import com.lordetia.intouch.activities.ChangePasswordActivity;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.customviews.NavigationBar;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class ChangePasswordFragment extends MxTMenuDetailFragment implements NavigationBar.NavigationBarCallback, View.OnFocusChangeListener {

    private EditText edtOldPass, edtNewPass, edtConfirmPass;
    private TextView tvOldPassError, tvNewPassError, tvConfirmPassError;
    private NavigationBar navigationBar;
    /**
     * Latest field values; validate() refreshes them, and changePass() sends oldPass and newPass
     * as they were last read.
     */
    private String oldPass, newPass, confirmPass;

    @Override
    protected void initData() {
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        navigationBar = (NavigationBar) rootView.findViewById(R.id.navigation_bar);
        // On tablets the back control is hidden; on phones it finishes the activity.
        if (MxTApplication.isTablet()) {
            navigationBar.setNavLeftVisible(false);
        } else {
            navigationBar.setNavLeftVisible(true);
        }
        // The submit button starts hidden and stays hidden until validate() finds the form
        // complete.
        navigationBar.getBtNvRight().setVisibility(View.GONE);
        edtOldPass = (EditText) rootView.findViewById(R.id.edt_old_pass);
        edtNewPass = (EditText) rootView.findViewById(R.id.edt_new_pass);
        edtConfirmPass = (EditText) rootView.findViewById(R.id.edt_new_pass_confirm);
        tvOldPassError = (TextView) rootView.findViewById(R.id.tv_old_pass_error);
        tvNewPassError = (TextView) rootView.findViewById(R.id.tv_new_pass_error);
        tvConfirmPassError = (TextView) rootView.findViewById(R.id.tv_confirm_pass_error);
        edtOldPass.setTypeface(Typeface.DEFAULT);
        edtNewPass.setTypeface(Typeface.DEFAULT);
        edtConfirmPass.setTypeface(Typeface.DEFAULT);
        edtOldPass.setTransformationMethod(new PasswordTransformationMethod());
        edtNewPass.setTransformationMethod(new PasswordTransformationMethod());
        edtConfirmPass.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    protected void setListeners() {
        navigationBar.setCallback(this);
        edtOldPass.addTextChangedListener(MyTextWatcher(ChangePasswordActivity.TextWatcherType.OLD_PASS));
        edtNewPass.addTextChangedListener(MyTextWatcher(ChangePasswordActivity.TextWatcherType.NEW_PASS));
        // Only the new-password field checks its content rule on focus loss; the other fields rely
        // on their watchers.
        edtNewPass.setOnFocusChangeListener(this);
        edtConfirmPass.addTextChangedListener(MyTextWatcher(ChangePasswordActivity.TextWatcherType.CONFIRM_PASS));
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {

    }

    /**
     * Navigation callback
     */
    @Override
    public void onNavigationLeftClick() {
        getActivity().finish();
    }

    @Override
    public void onNavigationRightClick() {
        // A new password typed while its field keeps focus has not been checked yet.
        if (edtNewPass.hasFocus()) {
            validNewPass();
            validate();
            // The rule failed, so the request is not sent and the new error label stays on screen.
            if (tvNewPassError.getVisibility() == View.VISIBLE)
                return;
        }
        changePass();
    }

    // Sends the change request; shows the server error if there is one
    private void changePass() {
        showLoadingDialog();
        WSManager.changePassword(oldPass, newPass, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, getActivity());
                } else {
                    // Clearing the fields fires their watchers, which hide the submit button
                    // again.
                    edtNewPass.setText(null);
                    edtConfirmPass.setText(null);
                    edtOldPass.setText(null);
                    showNotifyDialog();
                }
                // The loading dialog is hidden whether the request succeeded or failed.
                hideLoadingDialog();
            }
        });
    }

    protected void showNotifyDialog() {
        new MxTAlertBuilder(getActivity()).setMessage(R.string.change_pass_sucessfull)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tablets keep the screen open after the notice; phones leave it when OK
                        // is tapped.
                        if (!MxTApplication.isTablet()) {
                            getActivity().finish();
                        }
                    }
                }).show();
    }

    private TextWatcher MyTextWatcher(final ChangePasswordActivity.TextWatcherType type) {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (type == ChangePasswordActivity.TextWatcherType.OLD_PASS) {
                    validate();
                } else if (type == ChangePasswordActivity.TextWatcherType.NEW_PASS) {
                    newPass = edtNewPass.getText().toString();
                    confirmPass = edtConfirmPass.getText().toString();
                    // The confirmation field appears only once the new password has 8 or more
                    // characters. A shorter password hides it, empties it and hides its error
                    // label.
                    if (newPass.length() > 7) {
                        edtConfirmPass.setVisibility(View.VISIBLE);
                    } else {
                        edtConfirmPass.setVisibility(View.GONE);
                        edtConfirmPass.setText(null);
                        tvConfirmPassError.setVisibility(View.GONE);
                    }
                    // Editing the new password can hide the mismatch error when the two now match,
                    // but it never shows that error; only typing in the confirmation field does.
                    if ((newPass.isEmpty() && confirmPass.isEmpty())
                            || confirmPass.equals(newPass)) {
                        tvConfirmPassError.setVisibility(View.GONE);
                    }
                    validate();
                } else {
                    newPass = edtNewPass.getText().toString();
                    confirmPass = edtConfirmPass.getText().toString();
                    // For example, new "Abcdefg1" with confirmation "Abcdefg" shows the error, and
                    // typing the final "1" hides it.
                    if ((newPass.isEmpty() && confirmPass.isEmpty())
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

    // check valid pass
    private void validate() {
        oldPass = edtOldPass.getText().toString();
        newPass = edtNewPass.getText().toString();
        confirmPass = edtConfirmPass.getText().toString();
        // A new-password rule error, or a mismatch, keeps the submit button hidden even when every
        // field is filled in.
        if (!oldPass.isEmpty() && !confirmPass.isEmpty() && confirmPass.equals(newPass)
                && tvOldPassError.getVisibility() == View.GONE && tvNewPassError.getVisibility() == View.GONE
                && tvConfirmPassError.getVisibility() == View.GONE) {
            navigationBar.getBtNvRight().setVisibility(View.VISIBLE);
        } else {
            navigationBar.getBtNvRight().setVisibility(View.GONE);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocused) {
        // Checks run when a field loses focus; submit runs the new password's check too.
        if (!hasFocused) {
            switch (view.getId()) {
                case R.id.edt_new_pass: {
                    validNewPass();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    // New password needs at least 8 characters from three of: lower case, upper case, digit, symbol
    private void validNewPass() {
        // An empty or null new password hides the error rather than flagging it. "abcdefG1" passes
        // because it has lower case, upper case and a digit, while "abcdefgh" shows the error.
        if (newPass != null && !newPass.isEmpty()
                && !NMCommonHelper.compareWithPattern("((((?=.*[a-z])(?=.*[A-Z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[A-Z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[a-z])(?=.*[^a-zA-Z0-9]))|((?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]))).{8,})", newPass)) {
            tvNewPassError.setVisibility(View.VISIBLE);
        } else {
            tvNewPassError.setVisibility(View.GONE);
        }
    }
}
