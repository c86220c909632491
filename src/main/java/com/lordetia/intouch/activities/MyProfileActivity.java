/*
 * Collects the user's first name, last name, office phone and job title, and sends them to the
 * server. Every text change in any of the four fields reruns validate(), which caches the trimmed
 * values and shows the submit button only when none of them is empty. Submit copies the cached
 * values into the stored user and sends that user to the server. The local copy is saved and the
 * screen finished with RESULT_OK only if the server call succeeds. Cancel logs out and closes.
 */
package com.lordetia.intouch.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.dialogs.LogoutDialog;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class MyProfileActivity extends MxTFragmentActivity implements View.OnClickListener, TextWatcher {

	private Button btCancel, btSubmit;
	private EditText edtFirstName, edtLastName, edtOfficePhone, edtTitle;

	/**
	 * Trimmed copies refreshed by validate() on each text change; send() reads these rather than
	 * the EditText widgets.
	 */
	private String firstName, lastName, phone, title;

	@Override
	protected void initData() {

	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_profile);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
		edtFirstName = (EditText) findViewById(R.id.edt_profile_first_name);
		edtLastName = (EditText) findViewById(R.id.edt_profile_last_name);
		edtOfficePhone = (EditText) findViewById(R.id.edt_profile_phone);
		edtTitle = (EditText) findViewById(R.id.edt_profile_title);
		btSubmit = (Button) findViewById(R.id.bt_profile_submit);
		btCancel = (Button) findViewById(R.id.bt_profile_cancel);
		edtFirstName.requestFocus();
	}

	@Override
	protected void setListeners() {
		btSubmit.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		edtFirstName.addTextChangedListener(this);
		edtLastName.addTextChangedListener(this);
		edtOfficePhone.addTextChangedListener(this);
		edtTitle.addTextChangedListener(this);
	}

	@Override
	protected void loadData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_profile_cancel:
			logout();
			break;

		case R.id.bt_profile_submit:
			send();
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
		// Trimming means "  Ann " is kept as "Ann", and a field holding only spaces counts as
		// empty.
		firstName = edtFirstName.getText().toString().trim();
		lastName = edtLastName.getText().toString().trim();
		phone = edtOfficePhone.getText().toString().trim();
		title = edtTitle.getText().toString().trim();

		if (firstName.isEmpty() || lastName.isEmpty() || phone.isEmpty() || title.isEmpty()) {
			// INVISIBLE keeps the button's space in the layout, so the form does not shift while
			// the fields are being filled.
			btSubmit.setVisibility(View.INVISIBLE);
		} else {
			btSubmit.setVisibility(View.VISIBLE);
		}
	}

	private void send() {
		// Only these four properties are overwritten; the rest of the user comes from the stored
		// copy.
		final UserObj mUser = UserObj.load();
		mUser.firstName = firstName;
		mUser.lastName = lastName;
		mUser.officePhone = phone;
		mUser.jobTitle = title;
		updateUserInfo(mUser);
	}

	private void logout() {
		LogoutDialog.logout(MyProfileActivity.this);
		finish();
	}

	private void updateUserInfo(final UserObj user) {
		showLoadingDialog();
		WSManager.updateUserInfor(user, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				if (error.hasError()) {
					WSManager.showErrorMessage(error, MyProfileActivity.this);
				} else {
					// The user is persisted only after the server accepts it; on error nothing is
					// saved and the form stays open. The dialog is hidden on both paths.
					UserObj.save(user);
					setResult(RESULT_OK);
					finish();
				}
				hideLoadingDialog();
			}
		});
	}

}
