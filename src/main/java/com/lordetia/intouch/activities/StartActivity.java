package com.lordetia.intouch.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;

/**
 * Entry screen offering registration or login.
 */
public class StartActivity extends MxTFragmentActivity implements View.OnClickListener
{

	// Views
	private Button btRegister;
	private Button btLogin;

	@Override
	protected void initData()
	{
	}

	@Override
	protected void initRootView(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_start);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState)
	{
		btRegister = (Button) findViewById(R.id.bt_start_register);
		btLogin = (Button) findViewById(R.id.bt_start_login);
	}

	@Override
	protected void setListeners()
	{
		btRegister.setOnClickListener(this);
		btLogin.setOnClickListener(this);
	}

	@Override
	protected void loadData()
	{
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bt_start_register:
			// Finishing here keeps this screen off the back stack once the user has chosen a path.
			startActivity(new Intent(this, EnteringEmailActivity.class));
			finish();
			break;
		case R.id.bt_start_login:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}
