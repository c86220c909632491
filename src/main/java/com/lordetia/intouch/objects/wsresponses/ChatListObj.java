package com.lordetia.intouch.objects.wsresponses;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.databases.ChatDAO;
import com.lordetia.intouch.databases.MessageDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.objects.ChatObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatListObj {
	public ArrayList<ChatObj> chats;
	public ResultsPagingObj paging;
	
	/**
	 * Counts the refresh replies still pending; callback runs when it reaches zero.
	 */
	private AtomicInteger countMessage = new AtomicInteger();
	
	public interface Callback{
		public void onFinish();
	}
	
	/**
	 * Keeps only the chats updated after the given time, then inserts them and refreshes their messages.
	 */
	public void insertAndGetMessage(long start, final Callback callback) {
		// Drop the first chat not updated after start and all chats behind it
		for (int i = 0; i < chats.size(); i++) {
			// Everything after the first match is dropped even if newer, so all newer chats are
			// kept only when the list is ordered newest first.
			long lastUpdated = chats.get(i).getLastUpdated().getTime();
			if (lastUpdated > start) continue;
			while (chats.size() > i) chats.remove(i);
			break;
		}
		insertAndGetMessage(callback);
	}
	
	/**
	 * Inserts the chats and refreshes the messages of each chat in parallel.
	 * The callback is called once all message refresh calls have finished.
	 */
	public void insertAndGetMessage(final Callback callback) {
		// With no chats the callback runs at once, because no reply will ever count down.
		if (chats.isEmpty()) {
			if (callback != null) callback.onFinish();
			return;
		}
		
		// Get chats that be deleted before
		ArrayList<String> deletedIds = new ChatDAO().getDeletedChat();
		
		// Insert chats to local
		new ChatDAO().insert(chats);
		
		// Update deleted chat in database to local, user deleted chat will not display in local until he refresh
		new ChatDAO().updateDeletedChat(deletedIds);
		
		// Wait get info response
		countMessage.set(chats.size());
		for (final ChatObj chat : chats) {
			// If chat was deleted, do not need to get its messages
			if (chat.deleted) {
				// Deleted chats still count down, or the count would never reach zero.
				checkAndFinish(callback);
				continue;
			}
			// The next fetch time is 1 millisecond larger than last updated
			long start = new MessageDAO().getLastUpdatedByChat(chat.id) + 1;
			WSManager.refreshMessage(chat.id, start, CompanyObj.load().cmps, 0, true, new WSManager.WSManagerCallback() {
				
				@Override
				public void onFinished(WSError error, NMURLResponse response) {
					// Counts down on error as well, so one failed refresh does not hold back the
					// callback.
					checkAndFinish(callback);
					
				}
			});
			
		}
	}
	
	/**
	 * Inserts the chats and refreshes their messages. Once those are stored, a CHAT refresh
	 * broadcast makes the chat screens reload them.
	 */
	public void insert() {
		insertAndGetMessage(new Callback() {
			@Override
			public void onFinish() {
				BroadcastHelper.getInstance().sendRefreshBroadcast(BroadcastHelper.BroadcastType.CHAT);
			}
		});
	}
	
	/**
	 * Same insert and deleted-state step, but the callback runs at once with no message refresh.
	 */
	public void insertWithoutGetMessage(final Callback callback) {
		if (chats.isEmpty() == false) {
			// Get chats that be deleted before
			ArrayList<String> deletedIds = new ChatDAO().getDeletedChat();
			
			// Insert chats to local
			new ChatDAO().insert(chats);
			
			// Update deleted chat in database to local, user deleted chat will not display in local until he refresh
			new ChatDAO().updateDeletedChat(deletedIds);
		}
		
		if(callback != null)
			callback.onFinish();
	}
	
	/**
	 * Only the call that brings the count to zero runs the callback. With every chat deleted, that
	 * happens inside insertAndGetMessage.
	 */
	private void checkAndFinish(Callback callback)  {
		if (countMessage.decrementAndGet() != 0) return;
		// No more action
		if (callback != null) {
			callback.onFinish();
		}
	}
}
