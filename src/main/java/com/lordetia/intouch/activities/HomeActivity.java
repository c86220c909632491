/*
 * Lists the user's companies from the local database and lets the user switch to one, sign out, or
 * add their own company. The list is filled from the database at once, again after the server
 * refresh of the user's companies, and after a successful self-add. Picking a different company
 * saves it and returns RESULT_OK; picking the current one or pressing the back button closes
 * without setting a result, and sign-out returns a special code.
 */
package com.lordetia.intouch.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.adapters.AccountAdapter;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.CompanyDAO;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends MxTFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageButton btBack;
	private Button btSignOut;
	private ListView lvAccount;

	private AccountAdapter adapter;
	private ArrayList<CompanyObj> companyList;

	/**
	 * Footer row offering to add the user's own company; it is added only for users who belong to
	 * no company and removed once the self-add succeeds.
	 */
	private View footer;

	@Override
	protected void initData() {
		companyList = new ArrayList<CompanyObj>();
		adapter = new AccountAdapter(this, companyList);
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_home);

		// With attachToRoot false the footer is only created here and is added to the list later.
		footer = LayoutInflater.from(this).inflate(
				R.layout.list_item_account_footer, lvAccount, false);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {

		this.btBack = (ImageButton) this.findViewById(R.id.btn_home_back);
		this.btSignOut = (Button) this.findViewById(R.id.btn_home_sign_out);
		this.lvAccount = (ListView) this.findViewById(R.id.lv_accounts);

		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		if (!AuthObj.load().isMemberOfAnyCompany())
			lvAccount.addFooterView(footer);

		this.lvAccount.setAdapter(this.adapter);
	}

	@Override
	protected void setListeners() {
		btBack.setOnClickListener(this);
		btSignOut.setOnClickListener(this);
		lvAccount.setOnItemClickListener(this);
		footer.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		loadDB();

		// The second database load runs when the request finishes, whether or not it failed.
		WSManager.getUserCompaniesV2(new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				loadDB();
			}
		});
	}

	private void loadDB() {
		// The query runs on the database executor and only the list swap runs on the main
		// executor, since the adapter's list must change on the UI thread.
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

			@Override
			public void run() {
				CompanyDAO dao = new CompanyDAO();
				final List<CompanyObj> list = dao.getAll(CompanyDAO.columns.companyTitle.name());

				NMExecutorManager.getMainExecutor().execute(new Runnable() {

					@Override
					public void run() {
						companyList.clear();
						companyList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CompanyObj company = adapter.getItem(position);

		// Choosing the company already saved just closes without a result; otherwise the choice is
		// written to the auth object and saved as the current company before RESULT_OK.
		if (CompanyObj.load() != null) {
			if (CompanyObj.load().companyId.equals(company.companyId)) {
				finish();
				return;
			}
		}

		AuthObj.load().companyId = company.companyId;
		CompanyObj.save(company);
		setResult(RESULT_OK);

		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home_back:
			finish();
			break;
		case R.id.btn_home_sign_out:
			signOut();
			break;

		default:
			// Any other click lands here; the footer is the only other view given this listener,
			// so it starts the self-add.
			addSeftCompany();
			break;
		}
	}
	
	private void signOut(){
		// Result code telling the caller to sign out
		setResult(-10);
		finish();
	}

	private void addSeftCompany() {
		showLoadingDialog();
		WSManager.addCompanySelf(UserObj.load().corporateEmail,
				new WSManager.WSManagerCallback() {

					@Override
					public void onFinished(WSError error,
							NMURLResponse response) {
						if (error.hasError()) {
							WSManager.showErrorMessage(error, HomeActivity.this);
						} else {
							// On success the footer goes away and the list reloads to include the
							// new company before the confirmation alert.
							lvAccount.removeFooterView(footer);
							loadDB();

							new MxTAlertBuilder(HomeActivity.this).setMessage(R.string.add_company_successfull).show();
						}

						hideLoadingDialog();
					}
				});
	}
}
