/*
 * Describes an invitation sent to a pending contact and builds its list title, marking guests
 * whose email domain differs from the company id.
 */
package com.lordetia.intouch.objects;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.lordetia.intouch.helpers.MxTUtils;

import java.util.Locale;

public class PendingContactObj {

	public String id;
	
	public String email;
	public String firstName;
	public String lastName;
	public String companyCode;
	
	public Boolean complete = false;
	public String chatId;
	public String discussionId;
	public String message;
	public String invitee;
	
	public Long lastUpdated;

	public boolean isGuest() {
		CompanyObj company = CompanyObj.load();
		// Compares ignoring case; a null domain never matches, so it counts as a guest.
		return !(company.companyId.equalsIgnoreCase(getDomainName()));
	}

	public String getDomainName() {
		//get the domain name from the email
		return MxTUtils.getDomainNameFromEmail(email);
	}
	
	public CharSequence getTitle() {
		CharSequence title;
		if (isGuest()) {
			// The span colours only the first five characters, the word Guest.
			title = new SpannableString("Guest - inTouch invitation sent");
			((SpannableString)title).setSpan(new ForegroundColorSpan(Color.parseColor("#5E0AE8")), 0, 5, 0);
		} else {
			title = "inTouch invitation sent";
		}
		return title;
	}
	
	public boolean search(String key) {		
		// A null key matches every contact; otherwise this is a case-insensitive substring match
		// on the email.
		return (key == null ? true : email.toLowerCase(Locale.getDefault()).contains(key.toLowerCase(Locale.getDefault())));
	}
	
	@SuppressWarnings("boxing")
	public long getLastUpdated() {
		
		// A missing timestamp reads as 0.
		return lastUpdated == null ? 0L : lastUpdated;
	}
}
