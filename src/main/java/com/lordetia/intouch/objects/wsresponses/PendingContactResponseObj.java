/*
 * One page of invited users who are still pending, with its paging state.
 */
package com.lordetia.intouch.objects.wsresponses;

import com.lordetia.intouch.objects.PendingContactObj;

import java.util.ArrayList;

public class PendingContactResponseObj {
	public ArrayList<PendingContactObj> invitedUsers;
	public ResultsPagingObj paging;
	
}
