/*
 * The user's terms-of-service state; it counts as accepted only when status is non-null and equals
 * accept, ignoring case.
 */
package com.lordetia.intouch.objects.wsresponses;

public class UserTOSObj {
	public boolean current;
	public String status;
	public long statusDate, dateaccepted;
	public String version;
	
	public boolean wasAccepted(){
		return status != null && status.equalsIgnoreCase("accept");
	}
}
