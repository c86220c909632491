/*
 * Runs the invite flow for a SlidingActivity. inviteGuest stores the list; guests are entries
 * whose email fails CompanyObj's domain check. If there are guests and the UI is wanted, it opens
 * an InviteGuestFragment, which calls back startInvite or onCancel. Otherwise it calls
 * beforeInvite directly. The owner then calls sendInvite, which posts the stored message and list
 * through WSManager, closes the fragment and calls afterInvite. setCallback must come first,
 * because without a callback the direct path never reaches beforeInvite.
 */
package com.lordetia.intouch.helpers;

import android.widget.Toast;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.dialogs.GoodNewDialog;
import com.lordetia.intouch.fragments.ContactDetailFragment;
import com.lordetia.intouch.fragments.InviteGuestFragment;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.wsresponses.InviteUserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;

public class InviteGuestHelper implements InviteGuestFragment.InviteGuestFragmentCallback, GoodNewDialog.GoodNewDialogCallback {
	private SlidingActivity activity;
	private GoodNewDialog goodNewDialog;
	/**
	 * inviteGuest and setInviteList keep the caller's list object itself. So the removals and the
	 * clear in this class also change the caller's list.
	 */
	private ArrayList<InviteUserObj> inviteList = new ArrayList<InviteUserObj>();
	private InviteGuestFragment inviteFragment;
	/**
	 * The guests handed to the fragment; startInvite checks against this list.
	 */
	private ArrayList<InviteUserObj> shownGuests;
	private String message = "";
	private InviteGuestHelperCallback callback;
	/**
	 * Set once an invite has gone out, and never cleared in this class, so every later onCancel
	 * does nothing.
	 */
	private boolean hasInvite;
	
	public interface InviteGuestHelperCallback {
		void onCancel(ArrayList<String> arrEmail);
		void beforeInvite();
		void afterInvite();
	}

	public InviteGuestHelper(SlidingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void startInvite(String message) {
		// Keeps the message from the fragment for the later sendInvite, drops the guests deleted on
		// the guest screen, then hands control to the callback.
		this.message = message;
		for (InviteUserObj guest : getGuest()) {
			// A guest no longer in shownGuests is dropped; internal users are never removed here.
			if (!shownGuests.contains(guest)) inviteList.remove(guest);
		}
		if (callback != null) {
			callback.beforeInvite();
		}
	}

	@Override
	public void onCancel(ArrayList<InviteUserObj> list) {
		if (!hasInvite) {
			// Replaces the guests with the fragment's list and keeps internal users. For example,
			// [staff, g1, g2] with list [g1] becomes [staff, g1].
			ArrayList<InviteUserObj> listGuest = getGuest();
			for (InviteUserObj obj : listGuest) {
				inviteList.remove(obj);
			}
			inviteList.addAll(list);
			
			ArrayList<String> arrEmail = new ArrayList<String>();
			for (InviteUserObj obj : inviteList) {
				arrEmail.add(obj.email);
			}
			if (callback != null) {
				callback.onCancel(arrEmail);
			}
			// Clears the caller's list too, since it is the same object.
			inviteList.clear();
		}
	}
	
	@Override
	public void showDetailUser(UserObj user) {
		// goodNewDialog is only set by showGoodNewDialog, which has to run before this.
		goodNewDialog.dismiss();
		
		ContactItem item = new ContactItem();
		item.setUserObj(user);
		
		ContactDetailFragment fragment = new ContactDetailFragment();
		fragment.setSelectedItem(item);
		fragment.setShowFullScreen(true);
		
		activity.openFragment(fragment, ContainerType.FULL, true);
	}
	
	//	--------------------------------------------
	//  Private methods
	//	--------------------------------------------
	private void showInviteFragment(String message) {
		this.message = message;
		NMCommonHelper.hideSoftKeyboard(activity, activity.getCurrentFocus());
		
		inviteFragment = new InviteGuestFragment();
		shownGuests = getGuest();
		inviteFragment.setGuestList(shownGuests);
		inviteFragment.setCallback(this);
		inviteFragment.setMessage(message);
		
		activity.openFragment(inviteFragment, ContainerType.FULL, true);
	}
	
	private ArrayList<InviteUserObj> getGuest() {
		ArrayList<InviteUserObj> guestList = new ArrayList<InviteUserObj>();
		
		for (int i = 0; i < inviteList.size(); i++) {
			InviteUserObj iv = inviteList.get(i);
			// Loads the company object anew for each entry.
			if (!CompanyObj.load().checkDomain(iv.email)) {
				guestList.add(iv);
			}
		}
		
		return guestList;
	}
	
	private void closeInviteFragment() {
		if (inviteFragment != null) {
			inviteFragment.close();
			inviteFragment = null;
		}
	}
	
	// ==================================================
	//  Public methods
	// ==================================================
	public void inviteGuest(ArrayList<InviteUserObj> inviteList, String message) {
		this.inviteGuest(inviteList, message, true);
	}
	
	public void inviteGuest(ArrayList<InviteUserObj> inviteList, String message, boolean withInviteUI) {
		this.inviteList = inviteList;
		if (!this.getInviteList().isEmpty()) {
			// With no guests, or withInviteUI false, the fragment is skipped. The message is
			// stored only when a callback exists.
			if (this.getGuest().isEmpty() || !withInviteUI) {
				if (callback != null) {
					this.message = message;
					callback.beforeInvite();
				}
			} else {
				showInviteFragment(message);
			}
		}
	}
	
	public void showGoodNewDialog(UserObj user) {
		goodNewDialog = new GoodNewDialog(activity, this);
		goodNewDialog.setUser(user);
		goodNewDialog.show();
	}
	
	public void sendInvite(String chatId, String discussionId) {
		// With an empty list, no request is sent; the helper still marks the invite done and calls
		// afterInvite, but only if a callback is set.
		if (this.getInviteList().isEmpty()) {
			hasInvite = true;
			if (callback != null) {
				closeInviteFragment();
				if (callback != null) {
					callback.afterInvite();
				}
			}
		} else {
			activity.showLoadingDialog();
			// Sends the message stored by startInvite or inviteGuest.
			WSManager.inviteUser(chatId, discussionId, message, inviteList, new WSManager.WSManagerCallback() {
				@Override
				public void onFinished(WSError obj, NMURLResponse response) {
					// On error, hasInvite stays false and the fragment stays open. The loading
					// dialog is hidden either way.
					if (obj.hasError()) {
						WSManager.showErrorMessage(obj, activity);
					} else {
						hasInvite = true;
						Toast.makeText(activity, activity.getString(R.string.invite_success), Toast.LENGTH_SHORT).show();
						closeInviteFragment();
						if (callback != null) {
							callback.afterInvite();
						}
					}
					
					activity.hideLoadingDialog();
				}
			});
		}
	}
	
	// ==================================================
	//  Getters/Setters 
	// ==================================================
	public ArrayList<InviteUserObj> getInviteList() {
		return inviteList;
	}
	
	public void setInviteList(ArrayList<InviteUserObj> inviteList) {
		this.inviteList = inviteList;
	}
	
	public void setCallback(InviteGuestHelperCallback callback) {
		this.callback = callback;
	}
	
}
