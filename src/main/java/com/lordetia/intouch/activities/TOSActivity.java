/*
 * Shows the terms screen and records the user's answer. Two buttons open a content dialog in terms
 * or policy mode. Agree sends the company's terms version to the web service; on success it marks
 * the stored user as accepted, reports RESULT_OK and clears the launcher's first-launch flag.
 * Disagree logs out. All four buttons share this activity as their click listener, so onClick
 * tells them apart by view id.
 */
package com.lordetia.intouch.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.dialogs.LogoutDialog;
import com.lordetia.intouch.dialogs.TOSContentDialog;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.wsresponses.UserTOSObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class TOSActivity extends MxTFragmentActivity implements View.OnClickListener {

    private Button btTOS;

    private Button btPolicy;

    private Button btAgree;

    private Button btDisAgree;

    @Override
    protected void initData() {

    }

    @Override
    protected void initRootView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_tos);
    }

    @Override
    protected void initUIComponents(Bundle savedInstanceState) {
        btTOS = (Button)findViewById(R.id.bt_tos);
        btPolicy = (Button)findViewById(R.id.bt_policy);
        btAgree = (Button)findViewById(R.id.bt_tos_agree);
        btDisAgree = (Button)findViewById(R.id.bt_tos_disagree);
    }

    @Override
    protected void setListeners() {
        btTOS.setOnClickListener(this);
        btPolicy.setOnClickListener(this);
        btAgree.setOnClickListener(this);
        btDisAgree.setOnClickListener(this);
    }

    @Override
    protected void loadData() {

    }

    /**
     * Each content button builds a fresh dialog, and the boolean picks terms (true) or policy
     * (false). Any other id matches no case and does nothing.
     */
    @Override
    public void onClick(View v) {
        TOSContentDialog dialogTOS;
        switch (v.getId()) {
            case R.id.bt_tos:
                dialogTOS = new TOSContentDialog(this);
                dialogTOS.setTOS(true);
                dialogTOS.show();
                break;
            case R.id.bt_policy:
                dialogTOS = new TOSContentDialog(this);
                dialogTOS.setTOS(false);
                dialogTOS.show();
                break;
            case R.id.bt_tos_agree:
                agreeTOS();
                break;
            case R.id.bt_tos_disagree:
                logout();
                break;
        }
    }

    /**
     * The loading dialog is hidden before the error check, so it closes on both outcomes. The user
     * is loaded inside the callback, so the status is written onto the record as stored when the
     * response arrives.
     */
    private void agreeTOS() {
        showLoadingDialog();
        WSManager.acceptTOS(CompanyObj.load().tosVersion, true, new WSManager.WSManagerCallback() {
            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                hideLoadingDialog();
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, TOSActivity.this);
                } else {
                    UserObj user = UserObj.load();
                    // A user without a terms record gets an empty one, so the status can be set
                    // and saved.
                    if (user.userTOS == null) {
                        user.userTOS = new UserTOSObj();
                    }
                    user.userTOS.status = "accept";
                    UserObj.save(user);

                    setResult(RESULT_OK);
                    LauncherActivity.firstLaunch = false;
                    finish();
                }
            }
        });
    }

    private void logout() {
        LogoutDialog.logout(this);
        // The screen closes right after the logout call, whatever that call does.
        finish();
    }
}
