/*
 * Pairs a user id with a chat id.
 */
package com.lordetia.intouch.objects;

public class UserChatObj {
	public String chatId;
	public String userId;

	public UserChatObj(String cid, String uid) {
		chatId = cid;
		userId = uid;
	}
}
