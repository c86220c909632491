/*
 * Request body naming the user who starts a chat and its participant ids.
 */
package com.lordetia.intouch.objects.wsresponses;

import java.util.ArrayList;

public class ChatBodyObj {
	public String initiatedUserId;
	public ArrayList<String> participantIds = new ArrayList<String>();
}
