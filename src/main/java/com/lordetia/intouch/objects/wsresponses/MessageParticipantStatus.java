/*
 * Per-participant read status of a message, with its last update date.
 */
package com.lordetia.intouch.objects.wsresponses;

public class MessageParticipantStatus {
	public String participantId;
	public String readStatus;
	public String lastUpdatedDate;
}
