package com.lordetia.intouch.objects;

import android.os.Bundle;

import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.databases.UserDAO;

/**
 * NotificationObj class.
 */
public class NotificationObj {
	public enum NotificationType {
		CHAT, DISCUSSION;
	}

	public String msg;
	public NotificationType type;
	public String id;
	public String senderId;
	public String companyId;
	public UserObj senderUser;

	/**
	 * Constructor.
	 */
	public NotificationObj() {}

	/**
	 * Parses the bundle of a notification message.
	 * @param bundle The bundle
	 * @return NotificationObj (null if bundle is null)
	 */
	public static NotificationObj parse(Bundle bundle) {
		// Fields stay null when their key is absent. An unknown "type" value also leaves type
		// null.
		NotificationObj no = null;
		if (bundle != null) {
			no = new NotificationObj();
			if (bundle.containsKey("id"))
				no.id = bundle.getString("id");
			if (bundle.containsKey("msg"))
				no.msg = bundle.getString("msg");
			if (bundle.containsKey("senderId")) {
				no.senderId = bundle.getString("senderId");
				if (no.senderId != null) {
					// The sender is looked up in the local user store, so senderUser may stay
					// null.
					UserDAO userDAO = new UserDAO();
					no.senderUser = userDAO.get(no.senderId);
				}
			}
			if (bundle.containsKey("type")) {
				String data = bundle.getString("type");
				if (data.equals(NotificationType.CHAT.name()))
					no.type = NotificationType.CHAT;
				else if (data.equals(NotificationType.DISCUSSION.name()))
					no.type = NotificationType.DISCUSSION;
			}
			if (bundle.containsKey("companyId"))
				no.companyId = bundle.getString("companyId");
		}
		return no;
	}

	// method to check that notification id is info onscreen and the
	// current callback 
	// so that notification can be ignored.
	private boolean isCurrentChatId() {		
		// type.valueOf(...) is the static Enum.valueOf, so the middle test is simply type == CHAT.
		return ((MxTApplication.getCurrentChatId() != null) &&
				  (type.valueOf(NotificationType.CHAT.toString()) == type) &&
				  (id.equals(MxTApplication.getCurrentChatId())));		
	}
	
	private boolean isCurentDiscussionId() {		
		// As in isCurrentChatId, the middle test is simply type == DISCUSSION.
		return ((MxTApplication.getCurrentDiscussionId() != null) &&
				  (type.valueOf(NotificationType.DISCUSSION.toString()) == type) &&
				  (id.equals(MxTApplication.getCurrentDiscussionId())));
	}
	
	/**
	 * Checks if the notification can be displayed.
	 * @return true, if the sender is another user and the chat or discussion is not currently on screen, false, otherwise
	 */
	public boolean canShow() {
		// we need to check if this info the same as onscreen current info user 
		// is actively viewing.  so notification so not missed.		
		return UserObj.isNotMe(senderId) && !(isCurentDiscussionId() || isCurrentChatId()) ;
	}
}
