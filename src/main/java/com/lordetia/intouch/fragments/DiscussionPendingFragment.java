/*
 * Shows two lists for the discussion held by the parent DiscussionMemberFragment: requests
 * awaiting the starter's approval and invitations awaiting an RSVP. A footer button swaps which
 * adapter the list shows. loadDB reads the discussion and both request sets on the database
 * executor. It then rebuilds both item lists on the main executor, sorts the pending ones by last
 * name, and asks the parent to refresh. Accept, reject and resend call web services. On success,
 * accept and reject dismiss the row, which afterDismiss then removes from pendingItems.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableListView;
import com.galdaro.nmcorekit.swipeablelistview.OnNMDismissItemListener;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.adapters.DiscussionPendingAdapter;
import com.lordetia.intouch.adapters.DiscussionWaitingAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.databases.RequestedDAO;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.InviteGuestHelper;
import com.lordetia.intouch.models.DiscussionItem;
import com.lordetia.intouch.models.DiscussionPendingItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.RequestedObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.wsresponses.InviteUserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DiscussionPendingFragment extends MxTFragment implements
		AdapterView.OnItemClickListener, DiscussionPendingAdapter.DiscussionPendingAdapterCallback, DiscussionWaitingAdapter.DiscussionWaitingAdapterCallback, View.OnClickListener, OnNMDismissItemListener {
	
	private NMSwipeableListView listView;
	private TextView tvIntro;
	private TextView tvIntro4;
	private Button btAwaiting;
	
	/**
	 * When true, the pending adapter is shown; the footer click flips it and setActivedAwaiting
	 * applies the change.
	 */
	private boolean isAwaiting = true; // true: follow button -> exchange to awaiting /
												  	// false: follow button -> exchange to Approval
	
	private DiscussionItem selectedItem;
	
	/**
	 * The adapters keep the list instances created in initData, so loadDB clears and refills these
	 * same lists rather than replacing them; a new list would leave the adapters showing stale
	 * rows.
	 */
	private DiscussionPendingAdapter pendingAdapter;
	private ArrayList<DiscussionPendingItem> pendingItems;
	private DiscussionWaitingAdapter waitingAdapter;
	private ArrayList<DiscussionPendingItem> waitingItems;

	@Override
	protected void initData() {
		pendingItems = new ArrayList<DiscussionPendingItem>();
		waitingItems = new ArrayList<DiscussionPendingItem>();
		pendingAdapter = new DiscussionPendingAdapter(getActivity(), pendingItems, this);
		waitingAdapter = new DiscussionWaitingAdapter(getActivity(), waitingItems, this);
		// The parent must be a DiscussionMemberFragment, or this cast throws. The item is shared
		// with the parent, and loadDB writes the reloaded discussion back into it.
		selectedItem = ((DiscussionMemberFragment)getParentFragment()).getSelectedItem();
	}

	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discussion_pending, container, false);
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		this.listView = (NMSwipeableListView) rootView.findViewById(R.id.lv_pending);
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_discussion_pending_header, listView, false);
		tvIntro = (TextView) headerView.findViewById(R.id.tv_pending_intro);
		tvIntro4 = (TextView) headerView.findViewById(R.id.tv_pending_intro_4);
		// The footer layout's root is the button itself, so it can be added directly as the list
		// footer.
		btAwaiting = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.layout_discussion_pending_footer, listView, false);
		listView.addHeaderView(headerView);
		
		// Without the footer there is no way to toggle, so the list stays on the pending adapter
		// and the fourth intro text is shown instead. loadDB also does nothing in that case, so
		// both lists stay empty.
		if (canShowPending()) {
			listView.addFooterView(btAwaiting);
		} else {
			tvIntro4.setVisibility(View.VISIBLE);
		}
		// Applies the initial isAwaiting=true state: the button text, the intro text and the
		// adapter.
		setActivedAwaiting();
	}

	@Override
	protected void setListeners() {
		listView.setOnItemClickListener(this);
		btAwaiting.setOnClickListener(this);
		listView.setDismissListener(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		loadDB();
	}
	
	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
		// Only discussion broadcasts affect these lists; other refresh types are ignored.
		if (type == BroadcastHelper.BroadcastType.DISCUSSION) {
			loadDB();
		}
	}
	
	@Override
	public void onHiddenParentChanged(boolean hidden) {
		super.onHiddenParentChanged(hidden);
		if (!hidden) {
			loadDB();
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Opening the approval screen is allowed only while the pending list is shown and the
		// discussion's start user is the current user; taps on RSVP rows do nothing.
		if (isAwaiting && (selectedItem.getDiscussion().startUser != null && !selectedItem.getDiscussion().startUser.isNotMe())) {
			position -= listView.getHeaderViewsCount(); // the intro header is the list's first row
			// With one header, tapping the header gives -1 and tapping the footer gives
			// pendingItems.size(), so both are skipped.
			if (position >=0 && position < pendingItems.size()) {
				DiscussionPendingItem item = pendingItems.get(position);
				if (item.participant != null) {
					goToApproval(item.participant.userId);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the displayed adapter changes; both lists are already filled by loadDB, so no
		// reload is needed.
		isAwaiting = !isAwaiting;
		setActivedAwaiting();
		
	}

	@Override
	public void onPendingAccept(final DiscussionPendingItem item, boolean isAccept) {
		if (isAccept) {
			approval(item);
		} else {
			reject(item);
		}
	}

	@Override
	public boolean canAdd() {
		// Same starter check as onItemClick: true only when a start user exists and isNotMe() is
		// false.
		return selectedItem.getDiscussion().startUser != null && !selectedItem.getDiscussion().startUser.isNotMe();
	}
	@Override
	public void onResent(DiscussionPendingItem item) {
		final RequestedObj pending = item.pending;
		// A row with no request behind it has nothing to resend and is ignored.
		if (pending != null) {
			final InviteGuestHelper inviteHelper = new InviteGuestHelper(getSlidingActivity());
			inviteHelper.setCallback(new InviteGuestHelper.InviteGuestHelperCallback() {
				
				@Override
				public void onCancel(ArrayList<String> values) {
					
				}
				
				@Override
				public void beforeInvite() {
					// When the helper invokes beforeInvite, the invite is sent with the request's
					// discussion id.
					inviteHelper.sendInvite(null, pending.discussionId);
				}
				
				@Override
				public void afterInvite() {
					waitingAdapter.notifyDataSetChanged();
				}
			});
			ArrayList<InviteUserObj> users = new ArrayList<>();
			// The invite list holds only the participant of this one request.
			users.add(new InviteUserObj(pending.participantToAdd));
			inviteHelper.inviteGuest(users, null, false);
		}
	}

	@Override
	public void doDismiss(NMSwipeableListView listView, int position) {
		
	}

	@Override
	public void afterDismiss(NMSwipeableListView listView, int position) {
		// The row is removed from pendingItems, using the position the list view passes in.
		pendingItems.remove(position);
		pendingAdapter.notifyDataSetChanged();
	}
	
	public void loadDB() {
		// When the pending lists cannot be shown, nothing is loaded and the lists keep their
		// current content.
		if (canShowPending()) {
			NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
				
				@Override
				public void run() {
					DiscussionDAO discussionDAO = new DiscussionDAO();
					final DiscussionObj discussion = discussionDAO.get(selectedItem.getDiscussion().discussionId);
					// If no discussion is stored for that id, the back stack is cleared instead of
					// showing empty lists.
					if (discussion == null) {
						clearBackStack();
					} else {
						selectedItem.setDiscussion(discussion);
						final ArrayList<RequestedObj> pendings = new RequestedDAO().getAwaitingApproval(discussion.discussionId, discussion.initiatedUserId);
						final ArrayList<RequestedObj> waitings = new RequestedDAO().getAwaitingRsvps(discussion.discussionId, discussion.initiatedUserId);
						// Clearing, refilling and notifying the adapters all happen on the main
						// executor, so displayed data never changes from the database thread. The
						// UserDAO lookups below therefore also run there.
						NMExecutorManager.getMainExecutor().execute(new Runnable() {
							
							@Override
							public void run() {
								pendingItems.clear();
								waitingItems.clear();
								
								for (RequestedObj item : pendings) {
									DiscussionPendingItem pendingItem = new DiscussionPendingItem();
									pendingItem.pending = item;
									pendingItem.participant = new UserDAO().get(item.participantToAdd);
									pendingItems.add(pendingItem);
								}
								
								for (RequestedObj item : waitings) {
									DiscussionPendingItem waitingItem = new DiscussionPendingItem();
									waitingItem.pending = item;
									waitingItem.participant = new UserDAO().get(item.participantToAdd);
									waitingItems.add(waitingItem);
								}
								
								// Rows with a known participant come first, ordered by last name
								// ignoring case. For example, lhs null and rhs known gives 1, so
								// lhs sorts after rhs. Two unknown participants compare as 0.
								// waitingItems keep their database order.
								Collections.sort(pendingItems, new Comparator<DiscussionPendingItem>() {
									@Override
									public int compare(DiscussionPendingItem lhs, DiscussionPendingItem rhs) {
										int result = rhs.participant == null ? 0 : 1;
										if (lhs.participant != null) {
											if (rhs.participant != null) {
												result = lhs.participant.lastName.compareToIgnoreCase(rhs.participant.lastName);
											} else {
												result = -1;
											}
										}
										return result;
									}
								});
								
								pendingAdapter.notifyDataSetChanged();
								waitingAdapter.notifyDataSetChanged();
								// Lets the parent refresh its own view of the reloaded discussion.
								setData();
							}
						});
					}	
				}
			});
		}
	}
	
	private boolean canShowPending() {
		UserObj userObj = selectedItem.getDiscussion().startUser;
		// True for the discussion's starter, and for anyone not logged in as a guest; a guest
		// therefore sees these lists only in discussions the guest started.
		return (userObj != null && !userObj.isNotMe()) || !AuthObj.load().amILoginAsGuest();
	}
	
	private void setData() {
		((DiscussionMemberFragment)getParentFragment()).setData();
	}
	
	private void setActivedAwaiting() {
		if (isAwaiting) {
			btAwaiting.setText(R.string.awaiting_rsvps);
			// The starter gets the first intro text; everyone else gets the third.
			if (selectedItem.getDiscussion().startUser != null && !selectedItem.getDiscussion().startUser.isNotMe()) {
				tvIntro.setText(R.string.pending_intro_1);
			} else {
				tvIntro.setText(R.string.pending_intro_3);
			}
			listView.setAdapter(pendingAdapter);
		} else {
			btAwaiting.setText(R.string.awaiting_approval);
			tvIntro.setText(R.string.pending_intro_2);
			listView.setAdapter(waitingAdapter);
		}
	}
	
	private void goToApproval(String userId) {
		DiscussionApprovalFragment approvalFragment = new DiscussionApprovalFragment();
		approvalFragment.setSelectedItem(selectedItem);
		// Takes the first request whose participantToAdd matches; if none matches, the approval
		// screen gets no waiting member.
		for (int i = 0; i< selectedItem.getDiscussion().requesteds.size(); i++) {
			RequestedObj requestedObj = selectedItem.getDiscussion().requesteds.get(i);
			if (requestedObj.participantToAdd.equals(userId)) {
				approvalFragment.setWaitingMember(requestedObj);
				break;
			}
		}
		// The approval screen replaces content in the grandparent fragment, using the detail
		// container on tablets and the master container otherwise.
		NMUIHelper.replaceChildFragment(getParentFragment().getParentFragment(), approvalFragment, MxTApplication.isTablet() ? R.id.discussion_detail_id : R.id.discussion_master_id, null, true);
	}
	
	private void approval(DiscussionPendingItem item) {
		showLoadingDialog();
		// The loading dialog is hidden in every outcome; on error the message is shown and the row
		// stays in place.
		selectedItem.getDiscussion().wsAddMemberToDiscussion(item.participant.userId, new DiscussionObj.DiscussionObjCallback() {
            	
            	@Override
            	public void onFinished(WSError error) {
	                 hideLoadingDialog();
	                 if (error.hasError()) {
	                	 WSManager.showErrorMessage(error, getActivity());
	                 } else {
	                	 // Starts the list view's dismiss of the row; this fragment is registered
	                	 // as the list's dismiss listener, so the list data changes in
	                	 // afterDismiss.
	                	 listView.dismissItem();
	                	 setData();
	                 }
                 }
             });
	}
	
	private void reject(final DiscussionPendingItem item) {
		showLoadingDialog();
		// Mirrors approval, but calls the reject service; on success the row is dismissed and the
		// parent refreshed the same way.
		selectedItem.getDiscussion().wsRejectMemberFromDiscusison(item.participant.userId, new DiscussionObj.DiscussionObjCallback() {
        	
        	@Override
        	public void onFinished(WSError error) {
                 hideLoadingDialog();
                 if (error.hasError()) {
                	 WSManager.showErrorMessage(error, getActivity());
                 } else {
                	 listView.dismissItem();
                	 setData();
                 }
             }
         });
	}

}
