/*
 * Shows the about screen: it reads the app's version name from the package manager into a
 * formatted string resource, sets a fixed URL text, and wires a navigation bar whose left button
 * closes the hosting activity. setListeners uses the navigation bar found in initUIComponents, so
 * it has to run after it.
 */
package com.lordetia.intouch.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTMenuDetailFragment;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.NavigationBar;

public class AboutFragment extends MxTMenuDetailFragment implements NavigationBar.NavigationBarCallback {

	private NavigationBar	navigationBar;
	private TextView		tvVersion;
	private TextView		tvUrl;

	@Override
	protected void initData() {
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_about, container, false);
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {

		navigationBar = (NavigationBar) rootView
		        .findViewById(R.id.navigation_bar);
		// The left navigation button is hidden on tablets and shown on phones.
		navigationBar.setNavLeftVisible(!MxTApplication.isTablet());

		tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
		try {
			// Flags 0 asks only for basic package info, which includes versionName; if the lookup
			// throws, the exception is only printed and the version view keeps its layout text.
			PackageInfo pInfo = getActivity().getPackageManager()
			        .getPackageInfo(getActivity().getPackageName(), 0);

			if (pInfo != null) {
				tvVersion.setText(String.format(getActivity().getResources()
				        .getString(R.string.version), pInfo.versionName));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		tvUrl = (TextView) rootView.findViewById(R.id.tv_url);
		tvUrl.setText("https://app.example");
	}

	@Override
	protected void setListeners() {
		navigationBar.setCallback(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
	}

	@Override
	public void onNavigationLeftClick() {
		// Finishes the whole activity, not just this fragment.
		getActivity().finish();
	}

	@Override
	public void onNavigationRightClick() {
	}
}
