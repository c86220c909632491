/*
 * Dialog-style screen with two buttons: go back returns to email entry and close returns to the
 * start screen. Both finish this activity, so it does not stay on the back stack.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;

public class BlackEmailActivity extends MxTFragmentActivity implements View.OnClickListener {

    private Button btGoBack;
    private Button btClose;

    @Override
    protected void initData() {
    }

    @Override
    protected void initRootView(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_black_email);
    }

    @Override
    protected void initUIComponents(Bundle savedInstanceState) {
        btGoBack = (Button) findViewById(R.id.bt_black_go_back);
        btClose = (Button) findViewById(R.id.bt_black_close);
    }

    @Override
    protected void setListeners() {
        btGoBack.setOnClickListener(this);
        btClose.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id.
        switch (v.getId()) {
            case R.id.bt_black_go_back:
                startActivity(new Intent(this, EnteringEmailActivity.class));
                finish();
                break;
            case R.id.bt_black_close:
                startActivity(new Intent(this, StartActivity.class));
                finish();
                break;

        }
    }

}
