/*
 * Stores a page of discussions locally, then starts three web-service calls for each discussion:
 * media info, a comment refresh and a user-request refresh. Three AtomicIntegers hold the
 * outstanding calls of each kind. Every finished call decrements its own counter and then calls
 * callFinish, which notifies the stored callback once all three counters are zero. The callback
 * lives in a field, so calling an insert method again on the same object replaces it and resets
 * the counters.
 */
package com.lordetia.intouch.objects.wsresponses;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.databases.CommentDAO;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DiscussionListObj {

	public ArrayList<DiscussionObj> discussions;
	public ResultsPagingObj paging;
	private DiscussionListObjCallback callback;
	private AtomicInteger countMedia = new AtomicInteger();
	private AtomicInteger countComment = new AtomicInteger();
	private AtomicInteger countRequested = new AtomicInteger();
	
	
	public interface DiscussionListObjCallback{
		public void onFinish();
	}
	
	/**
	 * Trims by time before delegating. At the first discussion whose last update is not after
	 * start, that discussion and every later one are removed. For example, update times 30, 20, 10
	 * with start 20 keep only 30.
	 */
	public void insertAndGetDiscussion(long start, DiscussionListObjCallback callback) {
		// Drop the first discussion not updated after start and all discussions behind it
		for (int i = 0; i < discussions.size(); i++) {
			long lastUpdated = discussions.get(i).getLastUpdated().getTime();
			if (lastUpdated > start) continue;
			while (discussions.size() > i) discussions.remove(i);
			break;
		}
		insertAndGetDiscussion(callback);
	}
	
	public void insertAndGetDiscussion(DiscussionListObjCallback callback) {
		this.callback = callback;
		if (!discussions.isEmpty()) {
			// Insert discussion to local
			new DiscussionDAO().insert(discussions);
			
			// Get media information
			// Wait get info response
			countMedia.set(discussions.size());
			// All counters are set before any request starts, because getMediaInfo can call
			// callFinish synchronously, and zero counters for calls that have not started yet
			// would end the wait early.
			countComment.set(discussions.size());
			countRequested.set(discussions.size());
			
			getMediaInfo();
			getComment();
			getRequested();
		}
		else 
		{
			//No discussion on selected company
			if(callback!=null) callback.onFinish();
		}
	}
	
	public void insertWithoutGetComment(DiscussionListObjCallback callback){
		this.callback = callback;
		if (!discussions.isEmpty()) {
			// Insert discussion to local
			new DiscussionDAO().insert(discussions);
			
			// Get media information
			// Wait get info response
			countMedia.set(discussions.size());
			// The comment counter starts at zero because getComment is not called here, so
			// callFinish waits only on the media and requested calls.
			countComment.set(0);
			countRequested.set(discussions.size());
			
			getMediaInfo();
			getRequested();
		}
		else 
		{
			//No discussion on selected company
			if(callback!=null) callback.onFinish();
		}
	}
	
	private void getMediaInfo(){
		for (int i = 0; i < discussions.size(); i++) {
			final DiscussionObj d = discussions.get(i);
			// A discussion without a valid media id counts as done at once, so the callback may
			// fire synchronously inside this loop.
			if (MediaObj.check(d.mediaid) == false) {
				countMedia.decrementAndGet();
				callFinish();
				continue;
			}
			WSManager.getMediaInfor(d.mediaid, new WSManager.WSManagerCallback() {
				
				@Override
				public void onFinished(WSError error, NMURLResponse response) {
					countMedia.decrementAndGet();
					callFinish();
				}
			});
			
		}
	}
	
	private void getComment(){
		for (int i = 0; i < discussions.size(); i++) {
			final DiscussionObj dis = discussions.get(i);
			// Comments are fetched from one millisecond after the newest stored comment of this
			// discussion.
			long start = new CommentDAO().getLastUpdated(dis.discussionId) + 1;
			
			WSManager.refreshComment(dis.discussionId, start, CompanyObj.load().dcps, 0, true, new WSManager.WSManagerCallback() {
				
				@Override
				public void onFinished(WSError error, NMURLResponse response) {
					countComment.decrementAndGet();
					callFinish();
				}
			});
			
		}
	}

	private void getRequested(){
		for (DiscussionObj dis : discussions) {
			// Unlike comments, requested users are fetched from a fixed start each time rather
			// than from the last stored time.
			long start = 1;
			WSManager.refreshRequested(dis.discussionId, start, 5000, 0, true, new WSManager.WSManagerCallback() {
				
				@Override
				public void onFinished(WSError error, NMURLResponse response) {
					countRequested.decrementAndGet();
					callFinish();
				}
			});
		}
	}
	
	private void callFinish(){
		// Runs after every decrement and returns while any counter is above zero.
		if (countMedia.get() != 0 || countComment.get() != 0 || countRequested.get() != 0) return;
		// No more action
		if (callback != null) {
			callback.onFinish();
		}
	}
}
