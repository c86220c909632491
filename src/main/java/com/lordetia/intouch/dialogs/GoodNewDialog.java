/*
 * Dialog that shows a user's email, full name and title, plus a message naming the user by first
 * name. setUser must be called before loadData, because loadData reads every field from user.
 * Tapping the message hands the user to the callback and closes the dialog. Tapping the cancel
 * icon only closes it.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDialog;
import com.lordetia.intouch.objects.UserObj;

public class GoodNewDialog extends MxTDialog implements View.OnClickListener {

	private GoodNewDialogCallback callback;
	private UserObj user;

	private TextView tvEmail, tvFirstname, tvJobTitle, tvMessage;
	private ImageView imgvCancel;

	public GoodNewDialog(Context context, GoodNewDialogCallback callback) {
		super(context);
		this.callback = callback;
	}

	public void setUser(UserObj user) {
		this.user = user;
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initRootView() {
		setContentView(R.layout.layout_good_news);

	}

	@Override
	protected void initUIComponents(View rootView) {
		tvEmail = (TextView) rootView.findViewById(R.id.tv_email);
		tvFirstname = (TextView) rootView.findViewById(R.id.tv_first_name);
		tvJobTitle = (TextView) rootView.findViewById(R.id.tv_job_title);
		tvMessage = (TextView) rootView.findViewById(R.id.tv_message);

		imgvCancel = (ImageView) rootView.findViewById(R.id.imgv_cancel);
	}

	@Override
	protected void loadData() {
		NMCommonHelper.hideSoftKeyboard(getContext(), tvEmail);
		// The good_new_email and good_new_messge format strings each take one argument: the
		// corporate email and the first name.
		tvEmail.setText(String.format(getContext().getResources().getString(
				R.string.good_new_email), user.corporateEmail));
		tvFirstname.setText(user.getFullName());
		tvJobTitle.setText(user.getTitle());
		tvMessage.setText(String.format(getContext().getResources().getString(
				R.string.good_new_messge), user.firstName));

	}

	@Override
	protected void setListeners() {
		imgvCancel.setOnClickListener(this);
		tvMessage.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.tv_message:
			// The callback runs before dismiss, and it is called without a null check, so a
			// non-null callback must be supplied.
			callback.showDetailUser(user);
			dismiss();
			break;

		case R.id.imgv_cancel:
			dismiss();
			break;

		default:
			break;
		}

	}

	public interface GoodNewDialogCallback {

		void showDetailUser(UserObj user);

	}

}
