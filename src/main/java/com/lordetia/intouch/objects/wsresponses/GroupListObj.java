/*
 * One page of user groups, starting as an empty list, with its paging state.
 */
package com.lordetia.intouch.objects.wsresponses;

import com.lordetia.intouch.objects.GroupObj;

import java.util.ArrayList;

public class GroupListObj {

	public ArrayList<GroupObj> userGroups = new ArrayList<GroupObj>();
	public ResultsPagingObj resultsPaging;
}
