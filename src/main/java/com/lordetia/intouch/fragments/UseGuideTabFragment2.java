/*
 * Walks the user through the main screen's tab buttons one tap at a time. initUIComponents takes
 * the menu, tab, profile and logo views partly from the hosting activity's layout, hides the menu
 * and tabs, and disables the tabs, profile and logo. Each touch on the parent layout bumps the
 * guideStep counter and reveals one caption with its tab; the fourth calls finishUserGuide on the
 * sliding activity. onDestroy restores the visibility and enabled state of those views.
 */
package com.lordetia.intouch.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.TabButton;
import com.lordetia.intouch.helpers.BroadcastHelper.BroadcastType;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.objects.CompanyObj;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 *This is a class that displays the guide on how to use the tabs.
 */
public class UseGuideTabFragment2 extends MxTFragment {

	private View parentLayout;
	private TextView tvChat;
	private ImageButton btnMenu;
	private TabButton btnChat;
	private TabButton btnDiscussion;
	private TabButton btnContact;
	private LogoButton btnLogo;
	private ImageView imgvProfile;
	private TextView tvDiscussion;
	private TextView tvContact;
	/**
	 * Starts at 0, so the first touch yields step 1.
	 */
	private AtomicInteger guideStep;


	@Override
	protected void initData() {
        guideStep = new AtomicInteger();
    }

	@Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_use_guide_tab, container,
                false);
    }

	
	@Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		tvChat = (TextView) rootView.findViewById(R.id.tv_use_guide_chat);
		tvDiscussion = (TextView) rootView.findViewById(R.id.tv_use_guide_discussion);
		tvContact = (TextView) rootView.findViewById(R.id.tv_use_guide_contact);
		parentLayout = rootView.findViewById(R.id.parent_layout);
		btnLogo = (LogoButton)rootView.findViewById(R.id.bt_logo);
		// Found through getActivity(), so the hosting activity's layout must already contain these
		// ids when this runs.
		btnMenu = (ImageButton) getActivity().findViewById(R.id.button_menu);
		btnChat = (TabButton) getActivity().findViewById(R.id.tab_chat);
		btnDiscussion = (TabButton) getActivity().findViewById(R.id.tab_discussion);
		btnContact = (TabButton) getActivity().findViewById(R.id.tab_contact);
		imgvProfile = (ImageView)getActivity().findViewById(R.id.button_profile);
		//set visible
		btnMenu.setVisibility(View.INVISIBLE);
		btnChat.setVisibility(View.INVISIBLE);
		btnDiscussion.setVisibility(View.INVISIBLE);
		btnContact.setVisibility(View.INVISIBLE);
		//set enabled false
		btnDiscussion.setEnabled(false);
		btnChat.setEnabled(false);
		btnContact.setEnabled(false);
		imgvProfile.setEnabled(false);
		btnLogo.setEnabled(false);
		
	}
	@Override
	protected void setListeners() {
		parentLayout.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				// The counter advances on every call before the switch; values above 4 match no
				// case and do nothing.
				switch (guideStep.incrementAndGet()) {
				case 1:	
					tvChat.setVisibility(View.VISIBLE);
					btnChat.setVisibility(View.VISIBLE);
					
					break;
				case 2:
					// Disables the previous caption as the next one appears.
					tvChat.setEnabled(false);
					tvDiscussion.setVisibility(View.VISIBLE);
					btnDiscussion.setVisibility(View.VISIBLE);
					
					break;
				case 3:
					tvDiscussion.setEnabled(false);
					// The stored company's title, with its first letter capitalised, fills the
					// use_guide_contact format string.
					CompanyObj company = CompanyObj.load();
					String companyName = MxTUtils.capFirstLetter(company.companyTitle);
					tvContact.setText(String.format(getResources()
							.getString(R.string.use_guide_contact), companyName));
					tvContact.setVisibility(View.VISIBLE);
					btnContact.setVisibility(View.VISIBLE);
					
				break;
				
				case 4:
					// The last step hands control back to the sliding activity to end the guide.
					getSlidingActivity().finishUserGuide();
				break;
				}
				// Returns false so this listener does not consume the event.
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Tab buttons are re-enabled here, and the menu and tab buttons have their visibility reset.
		btnChat.setVisibility(View.VISIBLE);
		btnDiscussion.setVisibility(View.VISIBLE);
		btnContact.setVisibility(View.VISIBLE);
		btnChat.setEnabled(true);
		btnContact.setEnabled(true);
		btnDiscussion.setEnabled(true);
		// Undoes initUIComponents whether or not the guide reached step 4.
		btnMenu.setVisibility(View.VISIBLE);
		imgvProfile.setEnabled(true);
		btnLogo.setEnabled(true);
		super.onDestroy();
	}
	/**
	 * The guide loads no data and ignores refresh broadcasts.
	 */
	@Override
	protected void loadData(Bundle savedInstanceState) {
		
	}	
	@Override
	protected void onRefreshComplete(BroadcastType type) {
		
	}

	
}
