/*
 * Shows one chat's messages and keeps them in step with a live socket, switching to HTTPS sends
 * when the socket is not usable. Resuming or unhiding connects the socket and reloads the list
 * from the local database; pausing or hiding disconnects it. Incoming socket messages either add a
 * typing indicator that expires after ten seconds, or are stored as read and then appended on the
 * main thread. Database work runs on the database executor and hands results to the main executor,
 * so list state is only changed on the main thread. A message composed elsewhere waits in the
 * static willSendMessage until this chat's socket opens or its list reloads, and an edit mode lets
 * checked messages be deleted locally or shared as text.
 */
package com.lordetia.intouch.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.PostMessageFragment;
import com.lordetia.intouch.adapters.ChatMessageAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.callbacks.OnSwipeTouchListener;
import com.lordetia.intouch.cells.LoadMoreCell2;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.MediaDAO;
import com.lordetia.intouch.databases.MessageDAO;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.helpers.BadgeHelper;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.ChatItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.MessageObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.WorkingPreferenceObj;
import com.lordetia.intouch.services.MxTSocket;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * setSelectedItem must be called before the fragment initializes, because initData and
 * initUIComponents read selectedItem.getChat() at once; setPreviousFragment supplies listFragment,
 * which message display and delete-all refresh.
 */
public class ChatDetailFragment extends PostMessageFragment implements View.OnClickListener, MxTSocket.ChatCallback, LoadMoreCell2.Callback {
	
	private 	NMListView 					listView;
	private		LoadMoreCell2				loadMoreCell;
	private 	TextView 					tvTypingName,	tvNav1,		tvNav2,		tvNav3;
	private 	View 						frameDelete, 	frameEdit, 	frameInput, frameSwipe;
	private 	Button 						btDeleteAll, 	btDeleteSelected, btEdit, btCancel;
	private 	ImageView 					imgvTyping, 	imgvShare;
	private 	ImageView					contactIcon1,	contactIcon2,	contactIcon3;
	private		ImageView					imgvAvatar;

	/**
	 * Static, so it is shared by every instance; sendMessageFromCreatedFragment reads and clears
	 * it under a lock on ChatDetailFragment.class, and only when its chatId equals this fragment's
	 * chat id.
	 */
	public 		static		MessageObj			willSendMessage;

	private 	ChatMessageAdapter			adapter;
	private 	LinearLayout 				typingFooter;
	private 	View						typingFrame;
	
	/**
	 * Source of the chat id used by every socket, database and server call in this class.
	 */
	private 	ChatItem 					selectedItem;
	/**
	 * Filled only for a one-to-one chat in setData; onClick reads entries 0 to 2, and each icon is
	 * made visible only when the list holds that entry.
	 */
	private		ArrayList<WorkingPreferenceObj>		contactPrefList;
	private		UserObj						member;
	private 	ChatListFragment  	        listFragment;
	/**
	 * Handed to the adapter in initData and cleared on every edit-mode change.
	 */
	private 	ArrayList<String> 			selectedMessages;
    private     ArrayList<ChatItem>         listItems;
    /**
     * typingList and countdownList run in parallel: the runnable at index i of countdownList is
     * the expiry for the sender at index i of typingList, and addTyping and removeTyping change
     * both at the same index.
     */
    private     ArrayList<String>           typingList;
	private 	ArrayList<Runnable>  		countdownList;
	private 	MxTSocket 					mSocket;
	private 	NetworkChangeReceiver 		receiver;
	private 	Handler 					mHandler;

	/**
	 * isUsingSocket starts true in initData and is set false when a send finds no open socket or a
	 * socket close arrives with no Retry pending. connecting blocks a second connect while one is
	 * in flight. isConnected is kept by NetworkChangeReceiver and selects the error text.
	 */
	private 	boolean 					isUsingSocket,	isConnected, connecting, hasSendTyping, receiverRegistered;
	/**
	 * True only after the user picks Retry in the error dialog; while true, a successful open
	 * shows a toast and another close shows the dialog again.
	 */
	private 	boolean 					requireShowConnectMessage;
	
    @Override
    protected void initData() {
    	super.initData();
    	selectedMessages 	= new ArrayList<>();
        // The footer stays attached to the list at all times; showTyping adds typingFrame to it or
        // removes it, so the indicator appears or disappears without changing the list's footer
        // count.
        typingFooter 		= new LinearLayout(getActivity());
		typingFooter.setGravity(Gravity.END);
		listItems 			= new ArrayList<>();
        typingList 			= new ArrayList<>();
        countdownList 		= new ArrayList<>();
        mHandler 			= new Handler();
        // The adapter is built here, so selectedItem must already be set; it receives listItems,
        // which the loaders later fill before calling notifyDataSetChanged.
        adapter 			= new ChatMessageAdapter(getActivity(), selectedItem.getChat(), listItems, this);
        adapter.setSelectedMessages(selectedMessages);
        isUsingSocket 		= true;
        requireShowConnectMessage = false;
    }

    @Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, so it stays off screen until showTyping places it in
		// typingFooter.
		typingFrame = (LinearLayout) inflater.inflate(R.layout.list_item_chat_message_footer, container, false);
		return inflater.inflate(R.layout.fragment_chat_detail, container, false);
	}

	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		super.initUIComponents(rootView, savedInstanceState);
		listView 		= (NMListView) 		rootView.findViewById(R.id.lv_message);
		listView.addFooterView(typingFooter);
		loadMoreCell	= new LoadMoreCell2(listView, rootView.findViewById(R.id.frame_load_more), true, getString(R.string.messages), this);
		listView.setAdapter(adapter);
		btDeleteAll 	= (Button) 			rootView.findViewById(R.id.bt_message_delete_all);
		btDeleteSelected= (Button) 			rootView.findViewById(R.id.bt_message_delete_selected);
		btEdit 			= (Button) 			rootView.findViewById(R.id.bt_message_edit);
		btCancel 		= (Button) 			rootView.findViewById(R.id.bt_message_cancel);
		imgvShare 		= (ImageView) 		rootView.findViewById(R.id.imgv_message_share);
		frameDelete 	= rootView.findViewById(R.id.frame_message_delete_selected);
		frameEdit 		= rootView.findViewById(R.id.frame_message_delete_all);
		frameInput 		= rootView.findViewById(R.id.frame_message_input);
		// Needs the adapter, the three frames and btEdit, all assigned above; the screen starts in
		// input mode with nothing selected.
		setEditMode(false);
		
		tvTypingName	= (TextView) 		typingFrame.findViewById(R.id.tv_typing_name);
		imgvTyping 		= (ImageView) 		typingFrame.findViewById(R.id.imgv_typing);
		
		final AnimationDrawable animation = (AnimationDrawable) MxTUtils.getDrawable(getActivity(), R.drawable.typing);
		imgvTyping.setImageDrawable(animation);
		// Starting the animation is deferred with post until the image view has been attached.
		imgvTyping.post(new Runnable() {
			@Override
			public void run() {
				animation.start();				
			}
		});	
		
		frameSwipe	= rootView.findViewById(R.id.frame_swipe);

		contactIcon1	= (ImageView) 		rootView.findViewById(R.id.chat_contact_first_item);
		contactIcon2	= (ImageView) 		rootView.findViewById(R.id.chat_contact_second_item);
		contactIcon3	= (ImageView) 		rootView.findViewById(R.id.chat_contact_third_item);
		tvNav1			= (TextView) 		rootView.findViewById(R.id.tv_chat_1);
		tvNav2			= (TextView) 		rootView.findViewById(R.id.tv_chat_2);
		tvNav3			= (TextView) 		rootView.findViewById(R.id.tv_chat_3);
		imgvAvatar		= (ImageView) 		rootView.findViewById(R.id.imgv_chat_avatar);
		
		// Runs last because it fills the nav texts, avatar and contact icons assigned above.
		setData(selectedItem.getChat());
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		btEdit.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		btDeleteAll.setOnClickListener(this);
		btDeleteSelected.setOnClickListener(this);
		imgvShare.setOnClickListener(this);
		
		contactIcon1.setOnClickListener(this);
		contactIcon2.setOnClickListener(this);
		contactIcon3.setOnClickListener(this);
		imgvAvatar.setOnClickListener(this);
	}

	@Override
	protected void loadData(Bundle savedInstanceState) {
		// Only the local database is read here; the socket connects in onResume.
		refreshLoadDB();
	}

	@Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType broadcastType) {
        super.onRefreshComplete(broadcastType);
        // In socket mode every completed refresh reconnects, and connectSocket also reloads from
        // the database; in HTTPS mode only a CHAT refresh while the fragment is shown reloads the
        // list.
        if(isUsingSocket){
            connectSocket();
        } else if(broadcastType == BroadcastHelper.BroadcastType.CHAT && !isHidden()) {
			refreshLoadDB();
		}
	}

	@Override
	public void onHiddenParentChanged(boolean hidden) {
		super.onHiddenParentChanged(hidden);
		if(isUsingSocket) {
			if (hidden) {
				disconnectSocket();
			} else {
				connectSocket();
			}
		}
	}

	@Override
    public void onResume() {
		super.onResume();
		// Marks this chat as the one on screen; onDestroy clears it again.
		String id = selectedItem.getChat().id;
		MxTApplication.setCurrentChatId(id);
		if(isUsingSocket){
			connectSocket();
		}
    }
    
    @Override
    public void onPause() {
        super.onPause();
		if(isUsingSocket) {
			disconnectSocket();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver was registered with the activity in onCreate and is unregistered through
		// the same activity.
		if(receiverRegistered) {
			getActivity().unregisterReceiver(receiver);
		}
		MxTApplication.setCurrentChatId(null);
		// Drops pending typing expiries and any delayed reconnect posted by the error dialog's
		// Cancel button.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void doLoadMore() {
		showLoadingDialog();
		// The oldest stored update time is the cursor for the server fetch; loadOlder then reads
		// from the database relative to the oldest row on screen, whether or not the fetch failed.
		long firstUpdated = new MessageDAO().getFirstUpdatedByChat(selectedItem.getChat().id);
		WSManager.getMoreMessage(selectedItem.getChat().id, firstUpdated, CompanyObj.load().cmps, 0, new WSManager.WSManagerCallback() {
			@Override
			public void onFinished(WSError wsError, NMURLResponse response) {
				loadOlder();
				loadMoreCell.setLoading(false);
				hideLoadingDialog();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chat_contact_first_item:
				// contactIcon1 only becomes visible in setData when contactPrefList has an entry
				// 0; the other two icons follow the same rule for entries 1 and 2.
				member.handleAction(getActivity(), contactPrefList.get(0));
				break;
			case R.id.chat_contact_second_item:
				member.handleAction(getActivity(), contactPrefList.get(1));
				break;
			case R.id.chat_contact_third_item:
				member.handleAction(getActivity(), contactPrefList.get(2));
				break;
            case R.id.bt_message_edit:
                NMCommonHelper.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
                setEditMode(true);
                break;
			case R.id.imgv_chat_avatar:
				goMember();
				break;
            case R.id.bt_message_cancel:
                setEditMode(false);
                break;
            case R.id.bt_message_delete_all:
                deleteAllMessage();
                break;
            case R.id.bt_message_delete_selected:
                deleteSelectedMessage();
                break;
            case R.id.imgv_message_share:
                shareMessage();
                break;
            default:
                break;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetworkChangeReceiver();
		getActivity().registerReceiver(receiver, filter);
		receiverRegistered = true;
	}

	@Override
	public void onReceiverMessage(MessageObj message) {
		// A message that arrives while the fragment is not visible, or after the switch to HTTPS,
		// closes the socket instead of being shown.
		if(!isVisible() || !isUsingSocket){
			disconnectSocket();
		} else {
			if (message != null) {
				switch (message.status) {
					case Typing:
						UserObj typer = selectedItem.getChat().getMember(message.sender);
						// The sender is compared with the literal text "null" and with the member
						// list, so unknown senders and the current user's own typing events are
						// ignored.
						if (!"null".equals(message.sender) && typer != null && typer.isNotMe()) {
							addTyping(message.sender);
						}
						break;
					case Complete:
						// With an attachment, media info is fetched first, so the MediaDAO lookup
						// in insertMessage can attach the media to the message.
						if(MediaObj.check(message.attachmentId)) {
							getMediaInforAndShowMessage(message);
						} else {
							insertMessage(message);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onSocketOpened() {
		connecting = false;
		// A handoff message for this chat is sent as soon as the socket opens.
		sendMessageFromCreatedFragment();
		if(requireShowConnectMessage) {
			// The toast is posted to the main executor instead of being shown from the callback's
			// thread.
			NMExecutorManager.getMainExecutor().execute(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), getResources().getString(R.string.socket_connected), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * A close of the current socket with no user retry pending switches this fragment to HTTPS for
	 * good. After the user picked Retry, such a close shows the error dialog again. Our own close
	 * (disconnectSocket on pause or hide) has already let go of its socket, so it is no failure.
	 */
	@Override
	public void onSocketClosed(int code, String reason, boolean remote) {
		if(mSocket == null || !mSocket.isClosed()) {
			return;
		}
		if(isUsingSocket) {
			if (requireShowConnectMessage) {
				showSocketErrorMessage();
			} else {
				isUsingSocket = false;
			}
		}
	}

	@Override
	public void onSocketError(Exception ex) {

	}

	@Override
	protected String getTitleButtonSend() {
		return getString(R.string.send);
	}

	@Override
	protected void updateListViewAfterShowMedia(ViewGroup view, int position) {
		listView.updateView(position);
	}

	@Override
	public ArrayList<String> getParticipantIdList() {
		// Returns a new list on each call, filled from the chat's chatUsers.
		ArrayList<String> participantIdList = new ArrayList<String>();
		participantIdList.addAll(selectedItem.getChat().chatUsers);
		return participantIdList;
	}

	@Override
	public void onSendMessage(MediaObj media, String msg) {
		sendMessage(media, msg);
	}

	@Override
	public void onTyping() {
		if(isUsingSocket){
			sendTyping();
		}
	}

	private void showTyping() {
		// Runs on the main executor. typingFrame stays in the footer only while someone is typing,
		// and in a one-to-one chat no name is shown. The final scroll targets the last row plus
		// the footer: with 10 rows and 1 footer, setSelection(10) lands on the footer.
		NMExecutorManager.getMainExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if (typingList.isEmpty()) {
					typingFooter.removeAllViews();
				} else {
					if(typingFooter.getChildCount() == 0) {
						typingFooter.addView(typingFrame);
					}
					if (selectedItem.getChat().isGroup()) {
						String sender = selectedItem.getChat().getMember(typingList.get(0)).firstName;
						// At most three first names are joined. With five senders the first three
						// are shown and "and 2 others" follows.
						for (int i = 1; i < Math.min(typingList.size(), 3); i++) {
							sender += ", " + selectedItem.getChat().getMember(typingList.get(i)).firstName;
						}
						if (typingList.size() > 3) {
							// With 4 senders remain is 1, so the singular string is used; 2 or
							// more uses the plural.
							int remain = typingList.size() - 3;
							sender += " " + String.format(getString(remain > 1 ? R.string.typing_sender : R.string.typing_sender_without_s), remain);
						}
						tvTypingName.setText(sender);
					} else {
						tvTypingName.setText(null);
					}
				}
				listView.setSelection(adapter.getCount() - 1 + listView.getFooterViewsCount());
				
			}
		});
	}
	
	/**
	 * Appends the message as the newest row, makes it the chat's last message, and refreshes the
	 * chat list so its preview matches.
	 */
	private synchronized void showMessage(final MessageObj message) {	
				
		NMExecutorManager.getMainExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				if(message != null) {				
					ChatItem chatItem = new ChatItem();
					chatItem.setMessage(message);
					listItems.add(chatItem);
					adapter.notifyDataSetChanged();
					selectedItem.setMessage(message);
					listFragment.refresh();
				}
			}
		});
	}

	private synchronized void getMediaInforAndShowMessage(final MessageObj message) {
		WSManager.getMediaInfor(message.attachmentId, new WSManager.WSManagerCallback() {
			@Override
			public void onFinished(WSError wsError, NMURLResponse response) {
				insertMessage(message);
			}
		});
	}

	/**
	 * The message is first marked read through setMessageStatus on the calling thread. It is then
	 * stored and has its attachment loaded on the database executor, and finally it is shown on
	 * the main executor.
	 */
	private void insertMessage(final MessageObj message) {
		setMessageStatus(message);
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			@Override
			public void run() {
				message.readStatus = ReadStatus.READ;
				new MessageDAO().insert(message);
				message.attachment = new MediaDAO().get(message.attachmentId);
				NMExecutorManager.getMainExecutor().execute(new Runnable() {
					@Override
					public void run() {
						showMessage(message);
						// A completed message from a sender ends that sender's typing indicator.
						removeTyping(message.sender);
					}
				});
			}
		});
	}

	/**
	 * Reads every stored message of the chat on the database executor and then rebuilds listItems
	 * on the main thread. The isAdded check skips the rebuild if the fragment was detached in the
	 * meantime.
	 */
	private synchronized void refreshLoadDB() {
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MessageObj> messageList = new MessageDAO().searchByChat(selectedItem.getChat().id);
				NMExecutorManager.getMainExecutor().execute(new Runnable() {
					@Override
					public void run() {
						if(isAdded()) {
							// Cleared first, because initItem prepends and would otherwise
							// duplicate the rows already shown.
							listItems.clear();
							initItem(messageList);
							sendMessageFromCreatedFragment();
						}
					}
				});
			}
		});
	}

	private synchronized void loadOlder() {
		final boolean isEmpty = listItems.isEmpty();
		// Row 0 is the oldest, because initItem prepends, so its last-updated time is the cursor;
		// an empty list loads the whole chat instead.
		final long firstUpdated = isEmpty ? 0 : listItems.get(0).getMessage().getLastUpdated().getTime();
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MessageObj> messageList;
				if(isEmpty) {
					messageList = new MessageDAO().searchByChat(selectedItem.getChat().id);
				} else {
					messageList = new MessageDAO().loadOlder(selectedItem.getChat().id, firstUpdated);
				}
				NMExecutorManager.getMainExecutor().execute(new Runnable() {
					@Override
					public void run() {
						if(isAdded()) {
							initItem(messageList);
						}
					}
				});
			}
		});
	}

	/**
	 * Each message is inserted at index 0, so a batch [m1, m2, m3] ends up as m3, m2, m1 above the
	 * existing rows. Unread messages in the batch are then marked read in the background.
	 */
	private synchronized void initItem(ArrayList<MessageObj> messageList) {
		for (int i = 0; i < messageList.size(); i++) {
			MessageObj message = messageList.get(i);
			ChatItem chatItem = new ChatItem();
			chatItem.setMessage(message);
			listItems.add(0, chatItem);
		}
		adapter.notifyDataSetChanged();
		setMessageStatus(messageList);
	}

	/**
	 * A group chat shows only its label and member count. Otherwise the contact shown is the first
	 * member, or the second when the first is the current user and a second exists.
	 */
	private void setData(ChatObj chat) {
		if(chat.isGroup()) {
			tvNav1.setText(getResources().getString(R.string.group_chat));
			tvNav2.setText(String.format(getString(R.string.chat_number_member), chat.members.size()));
		}
		else if (!chat.members.isEmpty()){	
			member = chat.members.get(0);
			if (!member.isNotMe() && chat.members.size() > 1){
				member = chat.members.get(1);
			}
			if (member != null){
				contactPrefList = member.getTodayContactPrefList();
				if (MediaObj.check(member.avatarImageId)) {
					imgvAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
					member.showAvatar(imgvAvatar);
				}
				
				tvNav1.setText(member.getFullName());
				tvNav2.setText(member.jobTitle);
				tvNav3.setText(member.currentStatus);	
				tvNav3.setVisibility(View.VISIBLE);
				
				if (contactPrefList.size() > 0){
					contactIcon1.setImageResource(contactPrefList.get(0).getIconRes());
					contactIcon1.setVisibility(View.VISIBLE);
				}
				if (contactPrefList.size() > 1){
					contactIcon2.setImageResource(contactPrefList.get(1).getIconRes());
					contactIcon2.setVisibility(View.VISIBLE);
				}
				if (contactPrefList.size() > 2){
					contactIcon3.setImageResource(contactPrefList.get(2).getIconRes());
					contactIcon3.setVisibility(View.VISIBLE);
				}

				// Up to three icons are counted: with 5 preferences, an icon width of 40 px and a
				// divider of 2 px, the distance is 3 * 42 = 126 px.
				int swipeDistance = (contactPrefList.size() > 3 ? 3 : contactPrefList.size())*
						(getResources().getDimensionPixelOffset(R.dimen.contact_icon_width) + getResources().getDimensionPixelOffset(R.dimen.common_divider_height));
				frameSwipe.setOnTouchListener(new OnSwipeTouchListener(getActivity(), swipeDistance, 0));
			}
		}
	}

	/**
	 * Only group chats open the member screen; the container id depends on whether the app runs on
	 * a tablet.
	 */
	private void goMember() {
		if(selectedItem.getChat().isGroup()) {
			ChatMemberFragment fragment = new ChatMemberFragment();
			fragment.setSelectedItem(selectedItem);
			NMUIHelper.replaceChildFragment(getParentFragment(), fragment, MxTApplication.isTablet() ? R.id.chat_detail_id : R.id.chat_master_id, null, true);
		}
	}

	public ChatItem getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(ChatItem selectedItem) {
		this.selectedItem = selectedItem;
	}

	public void setPreviousFragment(ChatListFragment previousFragment) {
		this.listFragment = previousFragment;
	}

	/**
	 * Runs on the database executor and passes only unread messages to the single-message
	 * overload.
	 */
	private void setMessageStatus(final ArrayList<MessageObj> messageList) {
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < messageList.size(); i++) {
					MessageObj message = messageList.get(i);
					if(MxTApplication.isTablet()) {
						if(!message.isRead()) setMessageStatus(message);
					} else {
						if(!message.isRead()) setMessageStatus(message);
					}
				}
			}
		});
	}

	/**
	 * The message is marked read locally, the badges are refreshed, the database row is updated
	 * and the server is told. When the server replies, with or without an error, the badges and
	 * the sliding activity's count are refreshed again.
	 */
	private void setMessageStatus(final MessageObj message) {
		message.readStatus = ReadStatus.READ;
		BadgeHelper.INSTANCE.refreshAndUpdateBadges();
		new MessageDAO().update(message);
		WSManager.setMessageStatus(selectedItem.getChat().id, message.messageId, new WSManager.WSManagerCallback() {
			@Override
			public void onFinished(WSError wsError, NMURLResponse response) {
				BadgeHelper.INSTANCE.refreshAndUpdateBadges();
				getSlidingActivity().setNewNumber();
			}
		});
	}

	/**
	 * Each switch swaps the input bar for the delete frames, or back, and clears the selection.
	 */
	private void setEditMode(boolean isOnEdit){
		selectedMessages.clear();
		frameInput.setVisibility(isOnEdit ? View.GONE : View.VISIBLE);
		frameEdit.setVisibility(isOnEdit ? View.VISIBLE : View.GONE);
		frameDelete.setVisibility(isOnEdit ? View.VISIBLE : View.GONE);
		btEdit.setVisibility(isOnEdit ? View.GONE : View.VISIBLE);
		adapter.setOnEditing(isOnEdit);
	}

	/**
	 * An existing socket is reused unless it is missing, closed or closing. connect is called only
	 * if the socket is neither open nor already connecting, and the list is reloaded from the
	 * database on every call.
	 */
	private void connectSocket(){
		String id = selectedItem.getChat().id;
		if(mSocket == null || mSocket.isClosed() || mSocket.isClosing()){
			mSocket = MxTSocket.createSocket(id, this);
			// Nothing is in flight on a fresh socket, even if the last one closed while connecting.
			connecting = false;
		}
		if(!mSocket.isOpen() && !connecting){
			connecting = true;
			mSocket.connect();
		}
		refreshLoadDB();
	}

	private void disconnectSocket(){
		if(mSocket != null) {
			// mSocket is set to null right after, so the close callback for this socket finds no
			// current socket and returns early.
			mSocket.disconnect();
			mSocket = null;
		}
	}

	private void sendTyping(){
		// Typing events go out only when a socket object exists; in HTTPS mode onTyping never
		// calls this.
		if(!hasSendTyping && mSocket != null) {
			mSocket.sendMessage(MxTSocket.creatTypingMessage(selectedItem.getChat().id));
		}
	}

	private void sendMessageFromCreatedFragment(){
		MessageObj pending;
		// The message is taken and cleared inside the lock, so only one caller can take it. The
		// send runs after the lock is released.
		synchronized (ChatDetailFragment.class) {
			pending = willSendMessage;
			if(pending == null || pending.chatId == null
					|| !pending.chatId.equals(selectedItem.getChat().id)){
				return;
			}
			willSendMessage = null;
		}
		sendMessage(pending.attachment, pending.message);
	}

	private void sendMessage(MediaObj media, String msg) {
		// Every send resets hasSendTyping.
		hasSendTyping = false;
		if(isUsingSocket) {
			sendMessageWithSocket(media, msg);
		} else {
			sendMessageWithHttps(media, msg);
		}
	}

	private void sendMessageWithSocket(MediaObj media, String msg) {
		// The underlying connection must be open; a socket that is still connecting counts as
		// unavailable.
		if(mSocket != null && mSocket.getConnection().isOpen()) {
			mSocket.sendMessage(MxTSocket.createMessage(msg, selectedItem.getChat().id, media));
		} else {
			// Socket unavailable: drop it and fall back to HTTPS for this and later messages
			disconnectSocket();
			isUsingSocket = false;
			sendMessageWithHttps(media, msg);
		}
	}

	private void sendMessageWithHttps(final MediaObj media, final String msg) {
		// On success, a local MessageObj is built from the server's ids and dates and sent through
		// the same insert path as socket messages, so the sender sees it in the list. A reply with
		// an error only shows the error message.
		WSManager.sendMessage(selectedItem.getChat().id, msg, media, new WSManager.WSManagerCallback() {
			@Override
			public void onFinished(WSError wsError, NMURLResponse response) {
				if (wsError.hasError()) {
					WSManager.showErrorMessage(wsError, getActivity());
				} else {
					String body = response.getResponseString();
					String chatMessageId = null, createdDate = null, lastUpdatedDate = null;
					try {
						// The response body is expected to be a JSON object; the three fields stay
						// null if parsing throws.
						JSONObject json = (JSONObject) new JSONTokener(body).nextValue();
						chatMessageId = json.getString("chatMessageId");
						createdDate = json.getString("createdDate");
						lastUpdatedDate = json.getString("lastUpdatedDate");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					final MessageObj message = new MessageObj();
					message.chatId = selectedItem.getChat().id;
					message.sender = AuthObj.load().userId;
					message.messageId = chatMessageId;
					message.message = msg;
					message.createdDate = createdDate;
					message.lastUpdatedDate = lastUpdatedDate;
					message.status = MessageObj.ChatStatus.Complete;
					message.messageDeliveryStatus = "DELIVERED";
					message.readStatus = ReadStatus.READ;
					if(media != null) {
						message.attachmentId = media.mediaId;
						getMediaInforAndShowMessage(message);
					} else {
						insertMessage(message);
					}
				}
			}
		});
	}

	/**
	 * Deletes only the locally stored row, on the database executor.
	 */
	private void deleteMessage(final ChatItem item){
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			@Override
			public void run() {
				new MessageDAO().delete(item.getMessage().messageId);
			}
		});
	}

	/**
	 * Checked rows are removed from the adapter and from the local database.
	 */
	private void deleteSelectedMessage(){
		// Index only advances when nothing was removed at the current position
		for(int i = 0; i < adapter.getCount(); ){
			ChatItem checkItem = adapter.getItem(i);
			if(checkItem.isChecked()){
				deleteMessage(checkItem);
				adapter.remove(checkItem);
			} else {
				i++;
			}
		}
	}

	/**
	 * Collects checked rows, and the media ids among them. Text-only selections are shared at once
	 * with an empty token map, selections with media fetch a token per id first, and with nothing
	 * checked nothing happens.
	 */
	private void shareMessage(){
		ArrayList<ChatItem> chatItems = new ArrayList<>();
		final ArrayList<String> mediaIdList = new ArrayList<>();
		for (ChatItem item : listItems) {
			if(item.isChecked()){
				chatItems.add(item);
				MessageObj message = item.getMessage();
				if(message != null && MediaObj.check(message.attachmentId)){
					mediaIdList.add(message.attachmentId);
				}
			}
		}
		if(!chatItems.isEmpty()){
			if(mediaIdList.isEmpty()) {
				shareMessage(chatItems, new HashMap<String, String>());
			} else {
				getMediaTokenAndShare(chatItems, mediaIdList);
			}
		}
	}

	private void getMediaTokenAndShare(final ArrayList<ChatItem> chatItems, final ArrayList<String> mediaIdList) {
		// The counter starts at the number of media ids, and the share or error runs once, from
		// whichever callback finishes last. With 3 ids, the third reply triggers it, in any order.
		final AtomicInteger count = new AtomicInteger(mediaIdList.size());
		final AtomicReference<WSError> failure = new AtomicReference<>();
		showLoadingDialog();
		final HashMap<String, String> tokens = new HashMap<>();
		for (final String id : mediaIdList) {
			WSManager.getMediaToken(id, new WSManager.WSManagerCallback() {
				@Override
				public void onFinished(WSError wsError, NMURLResponse response) {
					if(wsError.hasError()) {
						// Only the first error is kept; later errors do not replace it.
						failure.compareAndSet(null, wsError);
					} else {
						// The token is stored under its media id, which shareMessage uses to look
						// it up.
						String token = (String) response.getObject("Token");
						tokens.put(id, token);
					}
					if(count.decrementAndGet() == 0){
						hideLoadingDialog();
						if(failure.get() != null) {
							WSManager.showErrorMessage(failure.get(), getActivity());
						} else {
							shareMessage(chatItems, tokens);
						}
					}
				}
			});
		}
	}

	/**
	 * Writes one "Full Name: text" line per text message and one "Full Name: link" line per
	 * attachment. Items whose sender is not a chat member are skipped. If nothing was written, an
	 * alert is shown instead of the chooser.
	 */
	private void shareMessage(ArrayList<ChatItem> chatItems, HashMap<String, String> tokens) {
		StringBuilder builder = new StringBuilder();
		for (ChatItem item : chatItems) {
			MessageObj message = item.getMessage();
			UserObj senderUser = message != null ? selectedItem.getChat().getMember(message.sender) : null;
			if(message != null && senderUser != null) {
				if (message.message != null && !message.message.isEmpty()) {
					builder.append(senderUser.getFullName()).append(": ").append(item.getMessage().message).append("\n");
				}
				if(MediaObj.check(message.attachmentId)) {
					builder.append(senderUser.getFullName()).append(": ");
					String token = tokens.get(message.attachmentId);
					// The placeholders are filled with the company's media base URL, the company
					// id, the current user's id and the media token.
					builder.append(String.format("%scompanies/%s/media/content?requestedby=%s&mediatoken=%s", CompanyObj.load().touchMediaUrl,
							CompanyObj.load().companyId, UserObj.load().userId, token));
					builder.append("\n");
				}
			}
		}
		String text = builder.toString();
		if(text.isEmpty()) {
			new MxTAlertBuilder(getActivity())
					.setMessage(R.string.share_chat_error)
					.show();
		} else {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
		}
	}

	/**
	 * Deletes every stored message locally, empties the adapter, clears the chat's last message,
	 * and refreshes the chat list with the updated item.
	 */
	private void deleteAllMessage() {
		for (ChatItem item : listItems) {
			if(item.getMessage() != null) {
				deleteMessage(item);
			}
		}
		adapter.clear();
		selectedItem.setMessage(null);
		listFragment.refresh(selectedItem);
	}

	private void addTyping(final String sender) {
		// Posted to mHandler, so the typing lists and their expiry runnables change on the
		// handler's thread. A repeated event from a sender already typing is ignored, so it does
		// not extend that sender's ten-second expiry.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(!typingList.contains(sender)){
					typingList.add(sender);
					Runnable checkAlive = createCountDown(sender);
					countdownList.add(checkAlive);
					mHandler.postDelayed(checkAlive, 10*1000);
					showTyping();
				}
			}
		});
	}

	/**
	 * Removes the sender and the expiry at the same index, then cancels that expiry. An unknown
	 * sender leaves everything unchanged.
	 */
	private void removeTyping(String sender){
		int index = typingList.indexOf(sender);
		if(index > -1){
			typingList.remove(index);
			Runnable checkAlive = countdownList.get(index);
			mHandler.removeCallbacks(checkAlive);
			countdownList.remove(index);
			showTyping();
		}
	}

	/**
	 * Each sender gets its own runnable instance, so removeCallbacks in removeTyping cancels only
	 * that sender's expiry.
	 */
	private Runnable createCountDown(final String sender){
		return new Runnable() {
			@Override
			public void run() {
				removeTyping(sender);
			}
		};
	}

	/**
	 * The text depends on isConnected. Retry sets requireShowConnectMessage and reconnects at
	 * once. Cancel clears it and reconnects after five seconds, so a later close with no Retry
	 * pending switches to HTTPS, as onSocketClosed does.
	 */
	private void showSocketErrorMessage(){
		NMExecutorManager.getMainExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String msg;
				if(isConnected){
					msg = getResources().getString(R.string.error_socket_disconnected);
				} else {
					msg = getResources().getString(R.string.error_no_internet);
				}
				new MxTAlertBuilder(getActivity())
						.setMessage(msg)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								requireShowConnectMessage = true;
								connecting = false;
								connectSocket();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								requireShowConnectMessage = false;
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										connecting = false;
										connectSocket();
									}
								}, 5*1000);
							}
						})
						.show();
			}
		});
	}

	/**
	 * Only the DISCONNECTED and CONNECTED states change isConnected; other states, and broadcasts
	 * without network info, leave it as it was.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if(info != null) {
					if(info.getState() == NetworkInfo.State.DISCONNECTED) {
						isConnected = false;
					} else if (info.getState() == NetworkInfo.State.CONNECTED) {
						isConnected = true;
					}
				}
			}
		}
	}
}
