/*
 * One page of contact users returned by the service, with its paging state.
 */
package com.lordetia.intouch.objects.wsresponses;

import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;

public class ContactListObj {
	public ArrayList<UserObj> users; // Contact user list
	public ResultsPagingObj resultsPaging;
	
}
