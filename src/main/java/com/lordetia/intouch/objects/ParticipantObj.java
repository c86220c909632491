/*
 * Holds one discussion participant record and parses its joined date string only when first asked.
 */
package com.lordetia.intouch.objects;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;

import java.util.Date;

/**
 * ParticipantObj class.
 */
public class ParticipantObj {
	public String discussionId;
	public String participantId;
	public Boolean receiveEmails;

	public transient UserObj participant;

	public transient Date joined;
	public String joinedDate;

	/**
	 * Gets joined date.
	 * @return joined date
	 */
	public Date getJoinDate() {
		// Parses once and keeps the result in joined; returns null while joinedDate is null.
		if (joined == null && joinedDate != null)
			joined = NMDateTimeHelper.parseDate(joinedDate, "E MMM d kk:mm:ss z yyyy");
		return joined;
	}
}
