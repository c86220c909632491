package com.lordetia.intouch.activities;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.customviews.NMFrameLayout;
import com.lordetia.intouch.customviews.NMTabManager;
import com.lordetia.intouch.customviews.TabButton;
import com.lordetia.intouch.databases.CommentDAO;
import com.lordetia.intouch.databases.CompanyDAO;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.databases.MessageDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.dialogs.ChangeStatusPopover;
import com.lordetia.intouch.dialogs.LogoutDialog;
import com.lordetia.intouch.fragments.ChatTabFragment;
import com.lordetia.intouch.fragments.ContactTabFragment;
import com.lordetia.intouch.fragments.DiscussionTabFragment;
import com.lordetia.intouch.fragments.MenuTabFragment;
import com.lordetia.intouch.fragments.UseGuideTabFragment2;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.NotificationObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the three main tabs (chat, discussion, contact) under a drawer that slides right to reveal
 * the side menu. It also keeps the tab badge counts and the profile avatar current.
 */
public class SlidingActivity extends MxTFragmentActivity implements View.OnClickListener,
		NMFrameLayout.OnSoftKeyboardListener, DialogInterface.OnClickListener
{
	/**
	 * Start modes are read from an int extra whose key is this class's name. Any other or missing
	 * value opens the chat tab.
	 */
	public static final int START_NEW_CHAT = 1;
	public static final int START_OPEN_CONTACT = 2;
	public static final int START_OPEN_USEGUIDE = 3;
	public static final int START_INVITE_CONTACT = 4;
	public static final int START_SYNC_CONTACT = 5;
	private static final String STATE_ACTIVATED_TAB = "activated_tab";
	/**
	 * Also used in openMenu as the delay before acting on the menu, so the slide finishes first.
	 */
	private static final int MENU_ANIMATION_DURATION = 500;
	// View
	private FrameLayout layoutMenuContainer;
	private FrameLayout layoutDrawer;
	private ImageButton btnMenu;
	private ImageButton btnNext;
	private ImageView imgvProfile;
	private NMFrameLayout rootLayout;
	private TabButton btnChat;
	private TabButton btnDiscussion;
	private TabButton btnContact;
	private NMTabManager tabManager;
	private ImageView btnAddMedia;
	// Var
	private NotificationObj notification;
	private float screenWidth;
	private float menuWidth;
	private Handler handler;
	private float slidingWidth;
	private List<TabButton> tabButtons;
	// State Var
	private boolean menuHasOpened;
	private boolean keyboardShow = false;
	private boolean willShowDialog = true;
	private UseGuideTabFragment2 useGuideTabFragment;
	private boolean showAddMediaButton;
	private NMFrameLayout.OnSoftKeyboardListener onSoftKeyboardListener;
	private MenuTabFragment fragmentMenuTab;
	private ChangeStatusPopover popover;
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing type reads as 0. Anything that does not parse to USER_INFOR refreshes the
			// badge counts.
			int type = intent.getIntExtra("com.lordetia.intouch.notification_type", 0);
			if (BroadcastHelper.BroadcastType.parse(type) == BroadcastHelper.BroadcastType.USER_INFOR)
			{
				updateAvatar();
			}
			else
			{
				setNewNumber();
			}
		}
	};

	@Override
	protected void initData()
	{
		handler = new Handler();
		tabButtons = new ArrayList<TabButton>();
		tabManager = new NMTabManager();
		tabManager.init(this, getSupportFragmentManager(), R.id.layout_tab_container);
	}

	@Override
	protected void initRootView(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_sliding);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState)
	{
		menuWidth = getResources().getDimension(R.dimen.dimen_tab_width);
		rootLayout = (NMFrameLayout) findViewById(R.id.root_layout);
		layoutMenuContainer = (FrameLayout) findViewById(R.id.layout_menu_tab);
		layoutDrawer = (FrameLayout) findViewById(R.id.layout_drawer);
		btnMenu = (ImageButton) findViewById(R.id.button_menu);
		btnChat = (TabButton) findViewById(R.id.tab_chat);
		btnDiscussion = (TabButton) findViewById(R.id.tab_discussion);
		btnContact = (TabButton) findViewById(R.id.tab_contact);

		tabButtons.add(btnChat);
		tabButtons.add(btnDiscussion);
		tabButtons.add(btnContact);

		btnChat.setIcon(R.drawable.tab_item_chat_selector);
		btnDiscussion.setIcon(R.drawable.tab_item_discussion_selector);
		btnContact.setIcon(R.drawable.tab_item_contact_selector);

		tabManager.addTab(0, ChatTabFragment.class);
		tabManager.addTab(1, DiscussionTabFragment.class);
		tabManager.addTab(2, ContactTabFragment.class);

		btnAddMedia = (ImageView) findViewById(R.id.button_add_media);
		btnNext = (ImageButton) findViewById(R.id.button_next);
		imgvProfile = (ImageView) findViewById(R.id.button_profile);

		fragmentMenuTab = new MenuTabFragment();
		// On recreation the fragment manager restores the menu fragment, so it is only added on a
		// fresh start.
		if (savedInstanceState == null)
		{
			// replace menu layout
			NMUIHelper.replaceFragment(this, fragmentMenuTab, R.id.layout_menu_tab, null, false);
		}
		else if (getSupportFragmentManager().findFragmentById(R.id.layout_menu_tab) instanceof MenuTabFragment)
		{
			fragmentMenuTab = (MenuTabFragment) getSupportFragmentManager().findFragmentById(R.id.layout_menu_tab);
		}

		initSliding();
		// A saved tab wins on recreation. While the guide showed, no tab was active (-1), so the
		// intent's start type runs again.
		int savedTab = savedInstanceState == null ? -1 : savedInstanceState.getInt(STATE_ACTIVATED_TAB, -1);
		int startType = savedTab >= 0 ? -1 : getIntent().getIntExtra(getClass().getName(), -1);
		switch (startType)
		{
		case START_NEW_CHAT:
			// The static flag is set before the tab switch so that the chat fragment finds it when
			// it shows.
			ChatTabFragment.willOpenNewChat = true;
			setActivatedTab(0);
			break;
		case START_OPEN_CONTACT:
			setActivatedTab(2);
			break;
		case START_OPEN_USEGUIDE:
		{
			// The guide is placed straight into the tab container and stays there until the next
			// setActivatedTab removes it.
			useGuideTabFragment = new UseGuideTabFragment2();
			NMUIHelper.replaceFragment(this, useGuideTabFragment, R.id.layout_tab_container, null, false);
		}
			break;
		case START_SYNC_CONTACT:
		{
			useGuideTabFragment = new UseGuideTabFragment2();
			NMUIHelper.replaceFragment(this, useGuideTabFragment, R.id.layout_tab_container, null, false);
		}
			break;
		case START_INVITE_CONTACT:
			ContactTabFragment.willOpenInviteContact = true;
			setActivatedTab(2);
			break;
		default:
			setActivatedTab(savedTab >= 0 ? savedTab : 0);
		}
	}

	@Override
	protected void setListeners()
	{
		btnMenu.setOnClickListener(this);
		btnChat.setOnClickListener(this);
		btnDiscussion.setOnClickListener(this);
		btnContact.setOnClickListener(this);
		imgvProfile.setOnClickListener(this);
		rootLayout.setOnSoftKeyboardListener(this);
		btnNext.setOnClickListener(this);
	}

	@Override
	protected void loadData()
	{
	    handleReceiverNotification(getIntent());

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Returning from an activity result skips one refresh. The flag is reset so the next
		// resume refreshes again.
		if (willShowDialog == false)
		{
			willShowDialog = true;
			return;
		}
		showLoadingDialog();
		RefreshHelper.getInstance().refresh(-1, new RefreshHelper.RefreshHelperCallback()
		{
			@Override
			public void onRefreshFinished()
			{
				updateAvatar();
				setNewNumber();
				hideLoadingDialog();
				// A notification is held until the refresh ends so that its item exists when
				// opened. Chat opens tab 0 and any other type opens tab 1. It is cleared so it
				// opens only once.
				if (notification != null)
				{
					openItem(notification.type == NotificationObj.NotificationType.CHAT ? 0 : 1, notification.id);
					notification = null;
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		MxTApplication.setSlidingActivity(this);
		// Broadcast
		BroadcastHelper.getInstance().registerReceiver(refreshReceiver, "com.lordetia.intouch.refresh");
	}

	@Override
	protected void onDestroy()
	{
		MxTApplication.setSlidingActivity(null);
		BroadcastHelper.getInstance().unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleReceiverNotification(intent);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_ACTIVATED_TAB, tabManager.getCurrentPosition());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The screen width changes on rotation, so drawer offsets are recomputed.
		initSliding();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result suppresses the next resume refresh. Only request 1203 with RESULT_OK keeps
		// it, and it also returns to the chat tab.
		willShowDialog = false;
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case 1203:
				willShowDialog = true;
				setActivatedTab(0);
				break;
			}
		}
		else if (resultCode == -10)
		{
			LogoutDialog.show(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the menu first, then pops the current tab's own back stack, and only then
		// asks to exit.
		if (menuHasOpened)
		{
			toggle(false);
		}
		else if (tabManager.getCurrentFragment() != null
				&& tabManager.getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 0)
		{
			tabManager.getCurrentFragment().getChildFragmentManager().popBackStack();
			NMCommonHelper.hideSoftKeyboard(this, getCurrentFocus());
		}
		else
		// Exit confirmation
		{
			new MxTAlertBuilder(this).setMessage(R.string.exit_confirm).setPositiveButton(R.string.yes, this)
					.setNegativeButton(R.string.no, this).show();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.button_next:
		{
			if (menuHasOpened == true)
			{
				toggle(false);
			}
		}
			break;
		// Menu button
		case R.id.button_menu:
			toggle(!menuHasOpened);
			break;
		case R.id.button_profile:
			// Waits 300 ms for the keyboard to finish hiding, so the popover is placed against the
			// final layout.
			if (keyboardShow)
			{
				NMCommonHelper.hideSoftKeyboard(this, imgvProfile);
				// Waiting for the soft keyboard has been hidden
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						showStatusPopover();
					}
				}, 300);
			}
			else
			{
				showStatusPopover();
			}
			break;
		// Tab buttons
		case R.id.imgv_icon:
			switch (((View) v.getParent().getParent()).getId())
			{
			case R.id.tab_chat:
				setActivatedTab(0);
				break;
			case R.id.tab_discussion:
				setActivatedTab(1);
				break;
			case R.id.tab_contact:
				setActivatedTab(2);
				break;
			}
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			// Only the positive button exits. The negative button just closes the dialog.
			finish();
		}
	}

	@Override
	public void keyboardWillShow()
	{
		if (onSoftKeyboardListener != null)
		{
			onSoftKeyboardListener.keyboardWillShow();
		}
		keyboardShow = true;
	}

	@Override
	public void keyboardWillHide()
	{
		if (onSoftKeyboardListener != null)
		{
			onSoftKeyboardListener.keyboardWillHide();
		}
		keyboardShow = false;
	}

	private void initSliding()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		// Get screen size
		display.getSize(point);
		screenWidth = point.x;
		// Example: a 1080 px screen with a 300 px menu gives slidingWidth 780. When open, the
		// drawer sits at 780 and the menu at -300. When closed, the menu sits at -1080 and the
		// drawer at 0.
		slidingWidth = screenWidth - menuWidth;
		if (menuHasOpened)
		{
			layoutMenuContainer.setTranslationX(-menuWidth);
			layoutDrawer.setTranslationX(screenWidth - menuWidth);
		}
		else
		{
			layoutMenuContainer.setTranslationX(-screenWidth);
			layoutDrawer.setTranslationX(0f);
		}
	}

	private void setActivatedTab(int position)
	{
		// Leaving the guide removes it, so the tab fragment becomes visible again.
		if (useGuideTabFragment != null && useGuideTabFragment.isDetached() == false)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(useGuideTabFragment);
			ft.commitAllowingStateLoss();
		}

		NMCommonHelper.hideSoftKeyboard(this, getCurrentFocus());

		tabManager.changeTab(position);
		// Position must follow the tabButtons order, which matches the addTab indices: 0 chat, 1
		// discussion, 2 contact.
		for (int i = 0; i < tabButtons.size(); i++)
		{
			tabButtons.get(i).setSelected(i == position);
		}
		// Add media button
		if (position == 1 && showAddMediaButton)
		{
			btnAddMedia.setVisibility(View.VISIBLE);
		}
		else
		{
			btnAddMedia.setVisibility(View.INVISIBLE);
		}
	}

	private void showStatusPopover()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Largest height the popover may take
		int height = displayMetrics.heightPixels - imgvProfile.getHeight() - 20;

		// Shrink to the height the status list needs
		height = Math.min(height, getResources().getDimensionPixelOffset(R.dimen.status_header_height)
				+ CompanyObj.load().userStatuses.length
				* (getResources().getDimensionPixelOffset(R.dimen.status_item_height) + 1));

		// Width stays 20 px inside the screen and is capped at 1000 px.
		int width = Math.min(displayMetrics.widthPixels - 20, 1000);
		Point point = new Point(width, height);
		popover = new ChangeStatusPopover(this, imgvProfile, point, new ChangeStatusPopover.ChangeStatusCallback()
		{
			@Override
			public void onStatusChange(final String status)
			{
				// A blank or whitespace-only status shows an alert, and the popover stays open.
				if (status.trim().isEmpty())
				{
					new MxTAlertBuilder(SlidingActivity.this).setMessage(R.string.error_status).show();
				}
				else
				{
					updateStatus(status);
				}
			}
		});
		popover.setPopoverAlign(Gravity.RIGHT);
		popover.show();
	}

	private void toggle(boolean open)
	{
		NMCommonHelper.hideSoftKeyboard(this, getCurrentFocus());
		menuHasOpened = open;
		if (menuHasOpened)
		{
			// The menu must be visible before it slides in. It is hidden only after the close
			// animation ends.
			layoutMenuContainer.setVisibility(View.VISIBLE);
		}
		if (menuHasOpened == false && tabManager.getCurrentPosition() == 1 && showAddMediaButton)
		{
			btnAddMedia.setVisibility(View.VISIBLE);
		}
		else
		{
			btnAddMedia.setVisibility(View.INVISIBLE);
		}
		layoutDrawer.animate().translationX(menuHasOpened ? slidingWidth : 0f).setDuration(MENU_ANIMATION_DURATION);
		layoutMenuContainer.animate().translationX(menuHasOpened ? -menuWidth : -screenWidth)
				.setDuration(MENU_ANIMATION_DURATION).setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						// Reads the flag at the end of the animation, so a reopen during the close
						// keeps the menu visible.
						if (menuHasOpened == false)
						{
							layoutMenuContainer.setVisibility(FrameLayout.GONE);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				}).start();
		// While open, the tabs and the profile are disabled, and btnNext is shown as the tap
		// target that closes the menu.
		btnChat.setEnabled(!menuHasOpened);
		btnDiscussion.setEnabled(!menuHasOpened);
		btnContact.setEnabled(!menuHasOpened);
		btnMenu.setSelected(menuHasOpened);
		imgvProfile.setEnabled(!menuHasOpened);
		btnNext.setVisibility(menuHasOpened ? View.VISIBLE : View.GONE);
	}

	/**
	 * Maps the container type to a layout id inside the current tab. FULL uses the full container
	 * on tablets and the master container on phones. Returns 0 when the tab position is outside
	 * 0–2.
	 */
	private int getCurrentContainer(ContainerType type)
	{
		int currentContainer = 0;
		switch (type)
		{
		case FULL:
			switch (tabManager.getCurrentPosition())
			{
			case 0:
				currentContainer = MxTApplication.isTablet() ? R.id.chat_full_id : R.id.chat_master_id;
				break;
			case 1:
				currentContainer = MxTApplication.isTablet() ? R.id.discussion_full_id : R.id.discussion_master_id;
				break;
			case 2:
				currentContainer = MxTApplication.isTablet() ? R.id.contact_full_id : R.id.contact_master_id;
				break;
			}
			break;
		case MASTER:
			switch (tabManager.getCurrentPosition())
			{
			case 0:
				currentContainer = R.id.chat_master_id;
				break;
			case 1:
				currentContainer = R.id.discussion_master_id;
				break;
			case 2:
				currentContainer = R.id.contact_master_id;
				break;
			}
			break;
		case DETAIL:
			switch (tabManager.getCurrentPosition())
			{
			case 0:
				currentContainer = R.id.chat_detail_id;
				break;
			case 1:
				currentContainer = R.id.discussion_detail_id;
				break;
			case 2:
				currentContainer = R.id.contact_detail_id;
				break;
			}
			break;
		}
		return currentContainer;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Update state
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * Update status to server.
	 * 
	 * @param status
	 *            content of status
	 */
	private void updateStatus(final String status)
	{
		showLoadingDialog();
		WSManager.updateStatus(status, new WSManager.WSManagerCallback()
		{
			@Override
			public void onFinished(WSError error, NMURLResponse response)
			{
				// The status is cached locally only on success. The popover is dismissed either
				// way.
				if (!error.hasError())
				{
					UserObj.load().currentStatus = status;
					UserObj.save(UserObj.load());
				}
				else
				{
					WSManager.showErrorMessage(error, SlidingActivity.this);
				}
				popover.dismiss();
				hideLoadingDialog();
			}
		});
	}

	/**
	 * Load and display avatar image.
	 */
	private void updateAvatar()
	{
		UserObj.load().showAvatar(imgvProfile);
	}

	public void setNewNumber()
	{
		// Counts are read on the database executor and applied on the main executor, because views
		// are touched only from the UI thread. The discussion badge is new discussions plus new
		// comments.
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				final int newMessage = new MessageDAO().getNewMessage(CompanyObj.load().companyId);
				final int newDiscussion = new DiscussionDAO().getNewDiscussion(CompanyObj.load().companyId)
						+ new CommentDAO().getNewComment(CompanyObj.load().companyId);

				NMExecutorManager.getMainExecutor().execute(new Runnable()
				{
					@Override
					public void run()
					{
						btnChat.setNumber(newMessage);
						btnDiscussion.setNumber(newDiscussion);
					}
				});
			}
		});
	}

	public void setOnSoftKeyboardListener(NMFrameLayout.OnSoftKeyboardListener onSoftKeyboardListener)
	{
		this.onSoftKeyboardListener = onSoftKeyboardListener;
	}

	/**
	 * Replaces inside the current tab fragment's child manager, tagged with the fragment's class
	 * name.
	 */
	public void openFragment(Fragment fragment, ContainerType type, boolean addToBackStack)
	{
		NMUIHelper
				.replaceChildFragment(tabManager.getCurrentFragment(), fragment, getCurrentContainer(type),
						fragment.getClass().getName(), addToBackStack);
	}

    public void finishUserGuide()
	{
		setActivatedTab(0);
	}
	
	/**
	 * The delay applies even when the menu is already open.
	 */
	public void openMenu(final int position)
	{
		if (menuHasOpened == false)
		{
			toggle(true);
		}
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				fragmentMenuTab.openMenu(position);
			}
		}, MENU_ANIMATION_DURATION);
	}

	public ImageView getBtnAddMedia()
	{
		return btnAddMedia;
	}

	public TabButton getBtnChat()
	{
		return btnChat;
	}

	public void setBtnChat(TabButton btnChat)
	{
		this.btnChat = btnChat;
	}

	public TabButton getBtnDiscussion()
	{
		return btnDiscussion;
	}

	public void setBtnDiscussion(TabButton btnDiscussion)
	{
		this.btnDiscussion = btnDiscussion;
	}

	public TabButton getBtnContact()
	{
		return btnContact;
	}

	public void setBtnContact(TabButton btnContact)
	{
		this.btnContact = btnContact;
	}

	public void setShowAddMediaButton(boolean showAddMediaButton)
	{
		this.showAddMediaButton = showAddMediaButton;
		// Sets visibility regardless of the current tab. setActivatedTab and toggle recheck the
		// flag against the tab.
		if (showAddMediaButton)
		{
			btnAddMedia.setVisibility(View.VISIBLE);
		}
		else
		{
			btnAddMedia.setVisibility(View.INVISIBLE);
		}
	}
	
	public void handleReceiverNotification(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		// The notification arrives as JSON under the NotificationObj class-name key. It is acted
		// on after the next refresh in onResume.
		if (bundle != null && bundle.containsKey(NotificationObj.class.getName()))
		{
			String json = bundle.getString(NotificationObj.class.getName());
			final NotificationObj notification = NMJsonHelper.fromJson(json, NotificationObj.class);
			this.notification = notification;
			// A notification for another company switches the saved company to it from the local
			// database, so the refresh and counts use that company. A null companyId keeps the
			// current one.
			if (notification.companyId != null && notification.companyId.equals(CompanyObj.load().companyId) == false)
			{
				CompanyObj company = new CompanyDAO().get(notification.companyId);
				// CompanyObj.save reloads the company AuthObj names, so that is switched first,
				// as HomeActivity does.
				AuthObj.load().companyId = notification.companyId;
				CompanyObj.save(company);
			}
		}
	}

	/**
	 * Sets the tab's pending item id before broadcasting the refresh that reads it. The contact
	 * tab takes no item id.
	 */
	public void openItem(int menu, String id)
	{
		setActivatedTab(menu);
		setActivatedTab(menu);
		switch (menu)
		{
		case 0:
			ChatTabFragment.willOpenItemId = id;
			BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.CHAT);
			break;
		case 1:
			DiscussionTabFragment.willOpenItemId = id;
			BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.DISCUSSION);
			break;
		case 2:
			BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.CONTACT);
			break;

		default:
			break;
		}
	}
}
