/*
 * Decides where the app goes at startup, based on the stored session. With no saved AuthObj it
 * sends the user to StartActivity. Otherwise it registers a push token in the background, fetches
 * the user and then each company, caches the companies through CompanyDAO, and picks the current
 * company in checkCompany. checkUser then walks a chain of required steps (password change,
 * profile, avatar, terms), each started for a result. onActivityResult re-runs checkUser after
 * every RESULT_OK until the user reaches SlidingActivity, ReadyActivity or HomeActivity, and the
 * launcher finishes as soon as any step is cancelled.
 */
package com.lordetia.intouch.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.databases.CompanyDAO;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.RegisterHelper;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.wsresponses.UserCompany;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class LauncherActivity extends MxTFragmentActivity {

	private static final String defaultSenderId = "YOUR_GCM_SENDER_ID";

	/**
	 * Static, so it outlives a single launcher instance in the process. checkUser only routes to
	 * chooseCompany while it is true, and newCompany sets it back to true.
	 */
	public static Boolean firstLaunch = true;

	/**
	 * Set by checkCompany when no company was stored and the default one was taken. chooseCompany
	 * reads it and clears it, so HomeActivity is offered only once.
	 */
	private boolean chooseCompany = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before any view is created, so it precedes super.onCreate.
		setTheme(android.R.style.Theme_Holo_NoActionBar);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_loading_full_screen);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
	}

	@Override
	protected void setListeners() {
	}

	@Override
	protected void loadData() {
		// A null AuthObj means no session is stored, so login is required. Otherwise token
		// registration runs on its own while the user request drives the rest of the startup.
		AuthObj authObj = AuthObj.load();
		if (authObj == null) {
			requireLogin();
		} else {
			registerDeviceToken();
			getUserInfo(authObj.userId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1203 comes from HomeActivity in chooseCompany and always continues to
		// SlidingActivity, whatever its result. Codes 1200, 1201, 1202 and 1204 come from the
		// required steps. RESULT_OK re-checks the user so the next missing step opens, and
		// anything else closes the launcher.
		if (requestCode == 1203) {
			goSlidingActivity();
		} else if (resultCode == Activity.RESULT_OK) {
			checkUser();
		} else {
			finish();
		}
	}

	private void checkUser() {
		UserObj user = UserObj.load();
		AuthObj authObj = AuthObj.load();
		// Checks run in a fixed priority, so only the first unmet requirement opens. For example,
		// a user needing both a password change and an avatar sees ChangePasswordActivity first
		// and MyPhotoActivity on the following pass.
		if (authObj.requirePasswordChange != null && authObj.requirePasswordChange) {
			requireChangePassword();
		} else if (!user.isFullInformation()) {
			// require enter full information
			requireFillUserInfor();
		} else if (!user.hasAvatar()) {
			// require create avatar
			requireCreateAvatar();
		} else if (user.userTOS != null && !user.userTOS.wasAccepted()) {
			// require accepting the terms of service
			requireTOS();
		} else if (!RegisterHelper.getInstance().registering && firstLaunch) {
			// check user has more companies
			chooseCompany();
		} else {
			newCompany();
		}
	}

	private void checkCompany() {
		// With a stored company, a fresh copy is read from the database by its id, so rows
		// inserted by getCompanyInfo replace the saved object. Without one, the default company
		// from AuthObj is looked up by code, its id is written into AuthObj, and chooseCompany is
		// flagged.
		CompanyObj company = CompanyObj.load();
		if (company != null) {
			company = new CompanyDAO().get(company.companyId);
		} else {
			AuthObj authObj = AuthObj.load();
			company = new CompanyDAO().get(authObj.getDefaultCompany().companyCode);
			authObj.companyId = company.companyId;
			AuthObj.save(authObj);
			chooseCompany = true;
		}
		CompanyObj.save(company);
		checkUser();
	}

	/**
	 * Counts outstanding getCompanyInfo replies. It is created fresh in getCompanyInfor and
	 * decremented from callbacks and the database executor, which is why it is atomic.
	 */
	private AtomicInteger pendingCompanyReplies;

	private void getCompanyInfor() {
		AuthObj authObj = AuthObj.load();
		// The counter starts at the number of companies. Each response decrements it once, on
		// success or error, so only the last one calls checkCompany. An empty list sends no
		// requests, so checkCompany is called directly.
		pendingCompanyReplies = new AtomicInteger(authObj.userCompanies.size());
		if (authObj.userCompanies.size() == 0) {
			checkCompany();
			return;
		}
		// Example: with three companies the counter goes 3, 2, 1, 0, and checkCompany runs on the
		// third reply only.
		for (int i = 0; i < authObj.userCompanies.size(); i++) {
			UserCompany company = authObj.userCompanies.get(i);
			getCompanyInfo(company.companyCode);
		}
	}

	private void getCompanyInfo(final String companyCode) {
		//req
		WSManager.getCompanyInfo(companyCode, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse urlResponse) {
				// On success the decrement happens on the database executor after the insert, so
				// checkCompany reads the company only once it is stored. On error the reply is
				// counted at once, so a failed request cannot hold up the launch.
				if (!error.hasError()) {
					//res
					//1. parser
					final CompanyObj company = NMJsonHelper.fromJson(urlResponse.getResponseString(), CompanyObj.class);
					company.fixUrl();
					// save
					NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

						@Override
						public void run() {
							//2. save to database
							new CompanyDAO().insert(company);
							//3. check finished
							if (pendingCompanyReplies.decrementAndGet() == 0) {
								// finished >  check
								checkCompany();
							}
						}
					});
				} else {
					//3. check finished
					if (pendingCompanyReplies.decrementAndGet() == 0) {
						// finished >  check
						checkCompany();
					}
				}
			}
		});
	}

	/**
	 * The launcher finishes after starting StartActivity, so it leaves the back stack.
	 */
	private void requireLogin() {
		Intent intent = new Intent(this, StartActivity.class);
		startActivity(intent);
		finish();
	}

	private void requireChangePassword() {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivityForResult(intent, 1200);
	}

	private void requireFillUserInfor() {
		Intent intent = new Intent(this, MyProfileActivity.class);
		startActivityForResult(intent, 1201);
	}

	private void requireCreateAvatar() {
		Intent intent = new Intent(this, MyPhotoActivity.class);
		startActivityForResult(intent, 1202);
	}

	private void requireTOS() {
		Intent intent = new Intent(this, TOSActivity.class);
		startActivityForResult(intent, 1204);
	}

	/**
	 * ReadyActivity is the route when all required steps pass but chooseCompany is not taken, that
	 * is, when registration is in progress or firstLaunch is false.
	 */
	private void newCompany() {
		Intent intent = new Intent(this, ReadyActivity.class);
		startActivity(intent);
		firstLaunch = true;
		finish();
	}

	private void chooseCompany() {
		AuthObj authObj = AuthObj.load();
		// HomeActivity opens only when checkCompany fell back to the default company and AuthObj
		// says a choice is required. The flag is cleared first so a later pass goes straight on.
		if (chooseCompany && authObj.mustChooseCompany()) {
			// let the user pick a company first
			chooseCompany = false;
			Intent intent = new Intent(this, HomeActivity.class);
			startActivityForResult(intent, 1203);
		} else {
			// With no company id stored, the first company's code is saved as the id before
			// continuing.
			if (authObj.companyId == null || authObj.companyId.isEmpty()) {
				authObj.companyId = authObj.userCompanies.get(0).companyCode;
				AuthObj.save(authObj);
			}
			goSlidingActivity();
		}
	}

	private void goSlidingActivity() {
		Intent intent = new Intent(this, SlidingActivity.class);
		// Extras this launcher was started with are passed on to SlidingActivity unchanged.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		// "use_guide" is one-shot. It adds START_OPEN_USEGUIDE under the SlidingActivity
		// class-name key and is cleared right away.
		if (SPHelper.getInstance().getSharer().getBoolean("use_guide", false)) {
			intent.putExtra(SlidingActivity.class.getName(), SlidingActivity.START_OPEN_USEGUIDE);
			SPHelper.getInstance().getSharer().edit().putBoolean("use_guide", false).commit();
		}
		startActivity(intent);
		finish();
	}

	private void getUserInfo(String userId) {
		WSManager.getUserInfo(this, userId, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse urlResponse) {
				// A failed user request still continues with the cached company, so the launch is
				// not blocked. The time zone is checked only after a successful fetch.
				if (!error.hasError()) {
					getCompanyInfor();
					checkTimeZone();
				} else {
					checkCompany();
				}
			}
		});
	}

	/**
	 * Registers the application with GCM servers asynchronously
	 * and sends the obtained token to the server.
	 */
	private void registerDeviceToken() {
		final SharedPreferences sp = SPHelper.getInstance().getSharer();
		final String deviceToken = sp.getString("device_token", null);
		// A token is requested only when none is stored and Play Services is available.
		// gcm.register blocks on the network, so it runs on the service executor rather than the
		// UI thread. An IOException is only printed, leaving no token, so the next launch tries
		// again.
		if (deviceToken == null && MxTUtils.checkPlayServices(LauncherActivity.this, false)) {
			NMExecutorManager.getServiceExecutor().execute(new Runnable() {

				@Override
				public void run() {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(LauncherActivity.this);

					try {
						String tokenStr = gcm.register(defaultSenderId);
						addDevice(tokenStr);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	private void addDevice(final String token) {
		WSManager.addDevice(this, AuthObj.load().userId, token, new WSManager.WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse urlResponse) {
				if (!error.hasError()) {
					// The token is stored only after the server accepts it, so a failed addDevice
					// also leads to a retry on the next launch.
					SPHelper.getInstance().getSharer().edit().putString("device_token", token).commit();
				}
			}
		});
	}

	private void checkTimeZone() {
		// 24*60*60*1000 is 86,400,000 ms, so the check runs at most once a day, and the stored
		// default of 0 makes the first check run. The timestamp is saved before comparing, so an
		// unchanged zone also waits another day.
		long lastCheckTimeZOne = SPHelper.getInstance().getSharer().getLong("last_check_timezone", 0);
		long current = Calendar.getInstance().getTimeInMillis();
		if ((current - lastCheckTimeZOne) > 24*60*60*1000) {
			// timeZone
			SPHelper.getInstance().getSharer().edit().putLong("last_check_timezone", current).commit();
			SimpleDateFormat format = new SimpleDateFormat("Z", Locale.getDefault());
			String s = format.format(Calendar.getInstance().getTime());
			// "Z" gives an offset like "-0800" or "+0530"; hours plus minutes/60 give -8.0 and 5.5.
			int offset = Integer.parseInt(s);
			float timeZone = offset/100 + (offset%100)/60f;
			UserObj user = UserObj.load();
			// A changed offset is saved locally and sent through WSManager.updateUserInfor with a
			// null callback, so the outcome of the upload is not checked here.
			if (user != null && timeZone != Float.parseFloat(user.getTimeZone())) {
				user.timeZone = fmt(timeZone);
				UserObj.save(user);
				WSManager.updateUserInfor(user, null);
			}
		}
	}

	/**
	 * Whole offsets print without a fraction and others as the float's string. For example, -8.0
	 * gives "-8" and 5.5 gives "5.5".
	 */
	private String fmt(float d)
	{
		if(d == (long) d)
			return String.format(Locale.getDefault(),"%d", (long) d);
		else
			return String.format(Locale.getDefault(),"%s", d);
	}
}
