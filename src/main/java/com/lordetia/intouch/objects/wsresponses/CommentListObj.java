package com.lordetia.intouch.objects.wsresponses;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.databases.CommentDAO;
import com.lordetia.intouch.objects.CommentObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CommentListObj  {
	public ArrayList<CommentObj> comments;
	public ResultsPagingObj paging;

	public interface Callback{
		public void onFinish();
	}
	
	/**
	 * Keeps only the comments updated after the given time, then inserts them and gets their media information.
	 */
	public void insertAndGetMedia(long start, final Callback callback) {
		// Drop the first comment not updated after start and all comments behind it
		for (int i = 0; i < comments.size(); i++) {
			// Only when the list is ordered newest first are all newer comments kept; the first
			// older one cuts off the rest.
			long lastUpdated = comments.get(i).getLastUpdated().getTime();
			if (lastUpdated > start) continue;
			while (comments.size() > i) comments.remove(i);
			break;
		}
		insertAndGetMedia(callback);
	}
	
	/**
	 * Inserts the comments and gets the media information of their attachments in parallel.
	 * The callback is called once all media calls have finished.
	 */
	public void insertAndGetMedia( final Callback callback) {
		// With no comments the callback runs at once, because no reply will ever count down.
		if (comments.isEmpty()) {
			if (callback != null) callback.onFinish();
			return;
		}
		
		// Insert comments to local
		new CommentDAO().insert(comments);
		
		// Wait get info response
		countMedia.set(comments.size());
		for (CommentObj c : comments) {
			// If there is no attachment, do not need to get media information
			if (MediaObj.check(c.attachmentId) == false) {
				// Comments without an attachment count down at once, so the total still reaches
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
	 * Only the decrement that reaches zero runs the callback; a null callback is skipped.
	 */
	private void checkAndFinish(Callback callback)  {
		if (countMedia.decrementAndGet() != 0) return;
		// No more action
		if (callback != null) {
			callback.onFinish();
		}
	}
}
