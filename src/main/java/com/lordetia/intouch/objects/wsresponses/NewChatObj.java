/*
 * Request to create a chat from its initiating user and participant ids; the constructor leaves
 * mediaId null.
 */
package com.lordetia.intouch.objects.wsresponses;

import java.util.ArrayList;

public class NewChatObj {

	public String initiatedUserId;
	public String mediaId;
	public ArrayList<String> participantIds;
	
	public NewChatObj(String initiatedUserId, ArrayList<String> participantIds){
		this.initiatedUserId = initiatedUserId;
		this.participantIds = participantIds;
	}
}
