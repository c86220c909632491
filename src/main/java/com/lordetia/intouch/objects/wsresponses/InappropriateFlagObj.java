/*
 * Records which participant flagged something as inappropriate, and when.
 */
package com.lordetia.intouch.objects.wsresponses;

public class InappropriateFlagObj {
	public String participantId;
	public long createdDate;
}
