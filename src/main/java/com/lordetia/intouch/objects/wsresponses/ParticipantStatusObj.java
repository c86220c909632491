/*
 * A participant's read status in a discussion, with its date; discussionId is transient, which
 * keeps it out of Java serialization.
 */
package com.lordetia.intouch.objects.wsresponses;

public class ParticipantStatusObj {
	public String participantId;
	public String discussionReadStatus;
	public String createdDate;
	public transient String discussionId;
	
	public ParticipantStatusObj(String participantId, String createdDate, String discussionReadStatus){
		this.participantId = participantId;
		this.createdDate = createdDate;
		this.discussionReadStatus = discussionReadStatus;
	}
}
