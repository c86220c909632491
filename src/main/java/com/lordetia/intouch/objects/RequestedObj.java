/*
 * Describes a request to add a participant to a discussion. Its date string is parsed only when
 * first asked for, and its title depends on whether the added address is outside the company.
 */
package com.lordetia.intouch.objects;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.lordetia.intouch.helpers.MxTUtils;

import java.util.Date;

public class RequestedObj {

	public String requestingParticipantId;
	public String participantToAdd;
	public String discussionId;
	public String requestedDate;
	public Boolean isComplete;
	
	
	public Date requested;
	
	public Date getRequestedDate() {
		// Parses once into requested, using a pattern with milliseconds and a zone offset; stays
		// null while requestedDate is null.
		if (requested == null && requestedDate != null)
			requested = NMDateTimeHelper.parseDate(requestedDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
		return requested;
	}
	
	public boolean isGuest() {
		CompanyObj company = CompanyObj.load();
		// A domain that differs from the company id, ignoring case, marks a guest, and so does a
		// null domain.
		return !(company.companyId.equalsIgnoreCase(getDomainName()));
	}
	
	public String getDomainName() {
		//get the domain name from the email
		return MxTUtils.getDomainNameFromEmail(participantToAdd);
	}
	
	public CharSequence getTitle() {
		CharSequence title;
		if (isGuest()) {
			title = new SpannableString("Guest - inTouch invitation sent");
			((SpannableString)title).setSpan(new ForegroundColorSpan(Color.parseColor("#5E0AE8")), 0, 5, 0);
		} else {
			title = "inTouch invitation sent";
		}
		return title;
	}
	
}
