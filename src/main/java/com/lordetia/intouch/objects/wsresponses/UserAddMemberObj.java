/*
 * A user chosen to be added as a member, identified by id with a first and last name.
 */
package com.lordetia.intouch.objects.wsresponses;

public class UserAddMemberObj {
	public String userId;
	public String firstName;
	public String lastname;
	
	public UserAddMemberObj(String userId, String firstName, String lastName){
		this.userId = userId;
		this.firstName = firstName;
		this.lastname = lastName;
	}
}
