/*
 * First step of registration: the user types an email, the submit button appears only while the
 * text matches an email pattern, and submitting sends it to the register service. Success stores
 * the company values from the JSON reply in RegisterHelper and opens the token-sent screen. A
 * duplicate user id offers to continue to login with that email, a rejected public domain goes to
 * the black-email screen, and other errors show the standard message. Cancel and back both return
 * to the start screen.
 */
package com.lordetia.intouch.activities;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.helpers.RegisterHelper;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EnteringEmailActivity extends MxTFragmentActivity implements View.OnClickListener, TextWatcher, DialogInterface.OnClickListener {

    private EditText edtEmail;
    private Button btSubmit;
    private Button btCancel;
    private String email;
    @Override
    protected void initData() {
        // Marks a registration in progress and clears any email left in the shared helper from an
        // earlier attempt.
        RegisterHelper.getInstance().registering = true;
        RegisterHelper.getInstance().email = null;
    }

    @Override
    protected void initRootView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_entering_email);
    }

    @Override
    protected void initUIComponents(Bundle savedInstanceState) {
        edtEmail = (EditText) findViewById(R.id.edt_entering_email_email);
        btSubmit = (Button) findViewById(R.id.bt_entering_email_submit);
        btCancel = (Button) findViewById(R.id.bt_entering_email_cancel);
        edtEmail.requestFocus();
    }

    @Override
    protected void setListeners() {
        btSubmit.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        edtEmail.addTextChangedListener(this);
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onBackPressed() {
        back();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_entering_email_cancel:
                back();
                break;
            case R.id.bt_entering_email_submit:
                send();
                break;

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the duplicate-user alert's OK button is wired to this listener, and this check
        // keeps any other button from acting; the email goes into the shared helper before login
        // opens.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            RegisterHelper.getInstance().email = email;
            startActivity(new Intent(EnteringEmailActivity.this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed so leading or trailing spaces do not fail the pattern; the same trimmed value is
        // what send() registers.
        email = edtEmail.getText().toString().trim();
        if (NMCommonHelper.compareWithPattern("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email)) {
            btSubmit.setVisibility(View.VISIBLE);
        } else {
            btSubmit.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void send() {
        // The email is stored before the request, so the helper holds it whether or not
        // registration succeeds.
        RegisterHelper.getInstance().email = email;
        register(email, "small");
    }

    private void back() {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    private void register(String email, String displaymode) {
        showLoadingDialog();
        WSManager.register(email, displaymode, new WSManager.WSManagerCallback() {
           
            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                hideLoadingDialog();
                if (error.hasError()) {
                    // Error codes are compared ignoring case; both special codes replace the
                    // generic error dialog.
                    if (error.getErrorCode().equalsIgnoreCase("DUPLICATE_USER_ID")) {
                        new MxTAlertBuilder(EnteringEmailActivity.this)
                        .setMessage(error.getErrorMessage())
                        .setPositiveButton(R.string.ok, EnteringEmailActivity.this)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                    } else if (error.getErrorCode().equalsIgnoreCase("INVALID_PUBLIC_DOMAIN")) {
                        blackEmail();
                    } else {
                        WSManager.showErrorMessage(error, EnteringEmailActivity.this);
                    }
                } else {
                    goNextActivity(response.getResponseString());
                }
            }
        });
    }

    private void blackEmail() {
        startActivity(new Intent(this, BlackEmailActivity.class));
        finish();
    }

    private void goNextActivity(String response) {
        try {
            // A missing or malformed field is only logged and the next screen still opens; if
            // isNewCompany fails, companyDomain is left as it was.
            JSONObject object = new JSONObject(response);
            RegisterHelper.getInstance().isNewCompany = object.getBoolean("isNewCompany");
            RegisterHelper.getInstance().companyDomain = object.getString("companyDomain");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This activity is not finished, so it stays below the token screen on the back stack.
        Intent intent = new Intent(EnteringEmailActivity.this, SendTokenSuccessfullActivity.class);
        startActivity(intent);
    }
    
}
