package com.lordetia.intouch.objects.wsresponses;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.databases.MessageDAO;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.MessageObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatMessageListObj {
	public ArrayList<MessageObj> chatMessages;
	public ResultsPagingObj paging;
	
	public interface Callback{
		public void onFinish();
	}
	
	/**
	 * Keeps only the messages updated after the given time, then inserts them and gets their media information.
	 */
	public void insertAndGetMedia(long start, final Callback callback) {
		// Drop the first message not updated after start and all messages behind it
		for (int i = 0; i < chatMessages.size(); i++) {
			// Only when the list is ordered newest first are all newer messages kept; the first
			// older one cuts off the rest.
			long lastUpdated = chatMessages.get(i).getLastUpdated().getTime();
			if (lastUpdated > start) continue;
			while (chatMessages.size() > i) chatMessages.remove(i);
			break;
		}
		insertAndGetMedia(callback);
	}
	
	/**
	 * Inserts the messages and gets the media information of their attachments in parallel.
	 * The callback is called once all media calls have finished.
	 */
	public void insertAndGetMedia(final Callback callback) {
		// With no messages the callback runs at once, because no reply will ever count down.
		if (chatMessages.isEmpty()) {
			if (callback != null) callback.onFinish();
			return;
		}
		
		// Insert message to local
		new MessageDAO().insert(chatMessages);
		
		// Wait get info response
		countMedia.set(chatMessages.size());
		for (MessageObj c : chatMessages) {
			// If there is no attachment, do not need to get media information
			if (MediaObj.check(c.attachmentId) == false) {
				// Messages without an attachment count down at once, so the total still reaches
				// zero.
				checkAndFinish(callback);
				continue;
			}
			WSManager.getMediaInfor(c.attachmentId, new WSManager.WSManagerCallback() {
				
				@Override
				public void onFinished(WSError error, NMURLResponse response) {
					// Counts down on error as well, so one failed lookup does not hold back the
					// callback.
					checkAndFinish(callback);
					
				}
			});
			
		}
	}
	
	private AtomicInteger countMedia = new AtomicInteger();
	
	/**
	 * Only the decrement that reaches zero runs the callback. With no attachments, that happens
	 * inside insertAndGetMedia.
	 */
	private void checkAndFinish(Callback callback)  {
		if (countMedia.decrementAndGet() != 0) return;
		// No more action
		if (callback != null) {
			callback.onFinish();
		}
	}
}
