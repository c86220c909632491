/*
 * One page of discussion user requests from the service, with its paging state.
 */
package com.lordetia.intouch.objects.wsresponses;

import com.lordetia.intouch.objects.RequestedObj;

import java.util.ArrayList;

public class DiscussionUserRequestsListObj {
	public ResultsPagingObj paging;
	public ArrayList<RequestedObj> discussionUserRequests;
}
