/*
 * Greets the user after registration with the company domain. When registration created a new
 * company it uses a pioneer layout and text, and otherwise a welcome layout and text. Both values
 * come from the shared registration helper. The setup button opens the launcher and closes this
 * screen.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.helpers.RegisterHelper;

public class WelcomeActivity extends MxTFragmentActivity {

    private String companyDomain;

    private boolean isNewCompany;

    @Override
    protected void initData() {
        isNewCompany = RegisterHelper.getInstance().isNewCompany;
        companyDomain = RegisterHelper.getInstance().companyDomain;
    }

    @Override
    protected void initRootView(Bundle savedInstanceState) {
        // set pioneer layout if this is a new company
        setContentView(isNewCompany ? R.layout.dialog_pioneer : R.layout.dialog_welcome);
    }

    @Override
    protected void initUIComponents(Bundle savedInstanceState) {
        TextView tvIntro = (TextView) findViewById(R.id.tv_welcom_intro);
        if (isNewCompany) {
            // Both layouts must contain tv_welcom_intro, and the domain fills the string's format
            // argument in either case.
            tvIntro.setText(getString(R.string.pioneer_intro_2, companyDomain));
        } else
            tvIntro.setText(getString(R.string.welcome_intro, companyDomain));
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.bt_welcome_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNextActivity();
            }
        });
    }

    @Override
    protected void loadData() {
    }

    private void goNextActivity() {
        startActivity(new Intent(WelcomeActivity.this, LauncherActivity.class));
        // Finishing removes this screen, so going back from the launcher does not return here.
        finish();
    }
}
