package com.lordetia.intouch.objects.wsresponses;

import java.util.ArrayList;

public class UserCompany {

	/**
	 * The code of the company
	 */
	public String companyCode;
	/**
	 * The scope of the user
	 */
	public String userCompanyStatus;
	
	public ArrayList<String> contacts;
	
	public enum UserCompanyStatus {
		/**
		 * The user is a member of this company
		 */
		MEMBER,
		
		/**
		 * The user is a guest of this company
		 */
		GUEST
	}
	
	/**
	 * Plain int, so it is 0 when not set.
	 */
	public int unread;
	
	/**
	 * Needs userCompanyStatus to be non-null; the match ignores case.
	 */
	public boolean isMember() {
		return userCompanyStatus.equalsIgnoreCase(UserCompanyStatus.MEMBER.name());
	}
}
