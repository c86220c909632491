/*
 * Coordinates a background data refresh: each refresh call queues a type and callback, and when
 * nothing is running a round starts that sends web-service requests for user, companies and
 * contacts plus the queued types. refreshStatues marks which types are in flight; each reply
 * clears its type in finishRefresh, which sends UI refresh broadcasts and holds back a shared
 * broadcast until every type feeding it is done. When no type remains in flight, the callbacks of
 * the requests the round covered run, and requests queued meanwhile start a new round. Replies
 * count as finished whether or not they carry a WSError.
 */
package com.lordetia.intouch.helpers;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.databases.ChatDAO;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.databases.GroupDAO;
import com.lordetia.intouch.databases.PendingContactDAO;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.helpers.BroadcastHelper.BroadcastType;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.wsresponses.UserCompany;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;
import com.lordetia.intouch.services.WSManager.WSManagerCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class RefreshHelper {
	/**
	 * Type keys for refreshStatues and refresh(); UNREAD, MESSAGE and REQUESTED have no fetch in
	 * this class and are never marked in flight by startRefresh.
	 */
	public static final int INITIAL_DATA = 0;
	public static final int USER = 1;
	public static final int COMPANY = 2;
	public static final int UNREAD = 3;
	public static final int CONTACT = 4;
	public static final int GROUP = 5;
	public static final int DISCUSSION = 6;
	public static final int CHAT = 7;
	public static final int MESSAGE = 8;
	public static final int REQUESTED = 9;
	public static final int PENDING_CONTACT = 10;

	/**
	 * Asks for everything: groups, pending contacts, and either the one-time initial data or
	 * discussions and chats.
	 */
	public static final int TOTAL = -1;
	public static final String NOTIFICATION_TYPE = "com.lordetia.intouch.notification_type";
	public static final String NOTIFICATION_REFRESH = "com.lordetia.intouch.refresh";

	private Context context;
	private static RefreshHelper instance;

	/**
	 * Maps each type to whether its request is still pending; a type never put reads as false.
	 */
	private SparseBooleanArray refreshStatues = new SparseBooleanArray();
	/**
	 * callbackList and typeList are parallel queues with one entry per refresh call, null
	 * callbacks included; entries are removed from the front in pairs.
	 */
	private ArrayList<RefreshHelperCallback> callbackList = new ArrayList<RefreshHelper.RefreshHelperCallback>();
	private ArrayList<Integer> typeList = new ArrayList<Integer>();
	/**
	 * Counts company-info requests still outstanding in the current round.
	 */
	private AtomicInteger refreshCompanies = new AtomicInteger();

	public static interface RefreshHelperCallback {
		void onRefreshFinished();
	}

	/**
	 * Must run before getInstance; later calls keep the first instance and its Context.
	 */
	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new RefreshHelper(context);
		}
	}

	public static synchronized RefreshHelper getInstance() {
		if (instance == null) {
			throw new IllegalStateException(RefreshHelper.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	public RefreshHelper(Context context) {
		this.context = context;
	}

	public synchronized void refresh() {
		refresh(TOTAL, null);
	}

	/**
	 * A call made while a round runs is only queued; its types are fetched in the next round,
	 * after the current round's callbacks fire.
	 */
	public synchronized void refresh(int type, RefreshHelperCallback callback) {
		typeList.add(type);
		callbackList.add(callback);
		if (!isRefreshing()) {
			startRefresh();
		}
	}

	private void getInitialData() {
		WSManager.getInitialData(new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				finishRefresh(INITIAL_DATA);
			}
		});
	}

	private void getUserInfo() {
		WSManager.getUserInfo(context, AuthObj.load().userId, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				finishRefresh(USER);
			}
		});
	}

	/**
	 * Once the company list arrives, the counter is set to the number of companies in the stored
	 * AuthObj, and COMPANY stays pending until every getCompanyInfo reply has come back; with no
	 * companies it finishes at once.
	 */
	private void getUserCompanies() {
		WSManager.getUserCompaniesV2(new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				AuthObj authObj = AuthObj.load();
				refreshCompanies.set(authObj.userCompanies.size());
				if (refreshCompanies.get() == 0) {
					finishRefresh(COMPANY);
				} else {
					for (int i = 0; i < authObj.userCompanies.size(); i++) {
						UserCompany userCompanyObj = authObj.userCompanies.get(i);
						getCompanyInfo(userCompanyObj.companyCode);
					}
				}
			}
		});
	}

	private void getCompanyInfo(String companyCode) {
		WSManager.getCompanyInfo(companyCode, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				// The reply that brings the count to zero finishes COMPANY; with three companies
				// the count goes 3, 2, 1, 0 and only the third reply calls finishRefresh.
				if (refreshCompanies.decrementAndGet() == 0) {
					finishRefresh(COMPANY);
				}
			}
		});

	}

	/**
	 * Asks for contacts updated after the newest stored update time; a stored -1 becomes 1, and
	 * any other value is raised by one.
	 */
	private void getContactList() {
		long since = new UserDAO().getLastUpdated(CompanyObj.load().companyId);
		if (since == -1) {
			since = 1;
		} else {
			since++;
		}
		WSManager.getContactList(since, 10000, 0, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				finishRefresh(CONTACT);
			}
		});
	}

	/**
	 * Groups, discussions, chats and pending contacts use the stored time plus one without the -1
	 * check, so -1 becomes 0.
	 */
	private void getGroups() {
		long since = new GroupDAO().getLastUpdated(CompanyObj.load().companyId) + 1;
		WSManager.refreshGroup(since, CompanyObj.load().dcps, 0, true, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				finishRefresh(GROUP);
			}
		});
	}

	private void getListDiscussions() {
		long since = new DiscussionDAO().getLastUpdated(CompanyObj.load().companyId) + 1;
		WSManager.refreshDiscussion(since, CompanyObj.load().dps, 0, true, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				finishRefresh(DISCUSSION);
			}
		});
	}

	private void getListChat() {
		long since = new ChatDAO().getLastUpdated(CompanyObj.load().companyId) + 1;
		WSManager.refreshChat(since, CompanyObj.load().cps, 0, true, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				finishRefresh(CHAT);
			}
		});
	}

	private void getPendingContacts() {
		long since = new PendingContactDAO().getLastUpdated(CompanyObj.load().companyId) + 1;
		WSManager.refreshInvite(since, 5000, 0, true, new WSManagerCallback() {

			@Override
			public void onFinished(WSError error, NMURLResponse response) {
				finishRefresh(PENDING_CONTACT);
			}
		});
	}

	/**
	 * A shared broadcast is sent by whichever related type finishes last: if GROUP finishes while
	 * CONTACT is pending nothing is sent, and the later CONTACT finish sends GROUP. A type not
	 * requested reads false, so its partner sends alone.
	 */
	private void finishRefresh(int type) {
		refreshStatues.put(type, false);

		switch (type) {
		case INITIAL_DATA:
			if (!refreshStatues.get(CONTACT)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.CHAT);
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.DISCUSSION);
			}
			break;
		case USER:
			BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.USER_INFOR);
			BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.MOOD_ICON);
			if (!refreshStatues.get(CONTACT)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.FAVORITE);
			}

			break;
		case COMPANY:
			if (!refreshStatues.get(UNREAD)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.COMPANY);
			}
			break;
		case UNREAD:
			if (!refreshStatues.get(COMPANY)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.COMPANY);
			}
			break;
		case CONTACT:
			BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.CONTACT);
			if (!refreshStatues.get(GROUP)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.GROUP);
			}
			// Discussion and chat broadcasts also wait for INITIAL_DATA, whose own case sends both
			// once contacts are done.
			if (!refreshStatues.get(DISCUSSION) && !refreshStatues.get(REQUESTED) && !refreshStatues.get(INITIAL_DATA)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.DISCUSSION);
			}
			if (!refreshStatues.get(CHAT) && !refreshStatues.get(MESSAGE) && !refreshStatues.get(INITIAL_DATA)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.CHAT);
			}
			break;
		case GROUP:
			if (!refreshStatues.get(CONTACT)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.GROUP);
			}
			break;
		case DISCUSSION:
			if (!refreshStatues.get(CONTACT) && !refreshStatues.get(REQUESTED)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.DISCUSSION);
			}
			break;
		case CHAT:
			if (!refreshStatues.get(CONTACT) && !refreshStatues.get(MESSAGE)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.CHAT);
			}
			break;
		case MESSAGE:
			if (!refreshStatues.get(CONTACT) && !refreshStatues.get(CHAT)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.CHAT);
			}
			break;
		case REQUESTED:
			if (!refreshStatues.get(CONTACT) && !refreshStatues.get(DISCUSSION)) {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.DISCUSSION);
			}
			break;
		case PENDING_CONTACT:
			BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastType.PENDING_CONTACT);
			break;
		}

		// Removal is always at index 0, so the loop pops exactly currentCallback + 1 entries. With
		// two requests queued at the start and a third added mid-round, two callbacks fire and the
		// third starts a fresh round.
		if (!isRefreshing()) {
			for (int i = 0; i <= currentCallback; i++) {
				RefreshHelperCallback callback = callbackList.get(0);
				if (callback != null) {
					callback.onRefreshFinished();
				}
				callbackList.remove(0);
				typeList.remove(0);
			}
			if (!callbackList.isEmpty()) {
				startRefresh();
			}
		}
	}

	/**
	 * True while any type is still marked pending.
	 */
	private boolean isRefreshing() {
		for (int i = 0; i < refreshStatues.size(); i++) {
			if (refreshStatues.valueAt(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * User, company and contact data are always refreshed.
	 */
	private void startRefresh() {
		// UNREAD, MESSAGE and REQUESTED start each round as not pending, and the loop below never
		// marks them.
		refreshStatues.put(UNREAD, false);
		refreshStatues.put(MESSAGE, false);
		refreshStatues.put(REQUESTED, false);

		refreshStatues.put(USER, true);
		refreshStatues.put(COMPANY, true);
		refreshStatues.put(CONTACT, true);

		// Each queued type is marked pending; a TOTAL entry expands and ends the scan, so entries
		// queued after it mark nothing more.
		for (int type : typeList) {
			if (type == TOTAL) {
				type = GROUP;
				refreshStatues.put(type, true);
				type = PENDING_CONTACT;
				refreshStatues.put(type, true);

				// The "initial_data" preference makes only the first TOTAL round fetch initial
				// data in place of discussions and chats; commit writes the flag before any
				// request starts.
				if (!SPHelper.getInstance().getSharer().getBoolean("initial_data", false)) {
					SPHelper.getInstance().getSharer().edit().putBoolean("initial_data", true).commit();
					refreshStatues.put(INITIAL_DATA, true);
					refreshStatues.put(DISCUSSION, false);
					refreshStatues.put(CHAT, false);
				} else {
					refreshStatues.put(INITIAL_DATA, false);
					refreshStatues.put(DISCUSSION, true);
					refreshStatues.put(CHAT, true);
				}
				break;
			}
			if (type != UNREAD && type != MESSAGE && type != REQUESTED) {
				refreshStatues.put(type, true);
			}
		}

		currentCallback = callbackList.size() - 1;

		// All marks are set before the first request, so a reply that comes back early still sees
		// every pending type and cannot end the round too soon.
		getUserInfo();
		getUserCompanies();
		getContactList();

		if (refreshStatues.get(INITIAL_DATA)) {
			getInitialData();
		}
		if (refreshStatues.get(GROUP)) {
			getGroups();
		}
		if (refreshStatues.get(DISCUSSION)) {
			getListDiscussions();
		}
		if (refreshStatues.get(CHAT)) {
			getListChat();
		}

		if (refreshStatues.get(PENDING_CONTACT)) {
			getPendingContacts();
		}
	}

	/**
	 * Index in callbackList of the last request served by the current round, set in startRefresh.
	 */
	private int currentCallback;
}
