package com.lordetia.intouch.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lordetia.intouch.cells.ContactHeaderCell;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.PendingContactObj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MxTUtils {

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	public static boolean checkPlayServices(Activity activity, boolean isShowMessage) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && isShowMessage) {
				// The dialog appears only for user-recoverable errors when isShowMessage is set;
				// false is returned either way. 9000 is the request code the dialog's result comes
				// back with.
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
			}
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * args must not be empty: "" throws StringIndexOutOfBoundsException. "mARY" gives "Mary".
	 */
	public static final String upperCaseFirstLetter(String args) {
		String ret = args.substring(0,1).toUpperCase(Locale.getDefault());
		if (args.length() > 1) {
			ret += args.substring(1).toLowerCase(Locale.getDefault());
		}
		return ret;
	}
	
	public static final String upperCaseName(String name) {
		String ret = "";
		
		if (name.length() >= 1) {
			// Splits on single spaces. Two spaces in a row give an empty word, which
			// upperCaseFirstLetter rejects. "jOHN smith" gives "John Smith".
			String[] arrName = name.split(" ");
			for (int i = 0; i < arrName.length; i++) {
				ret += " " + upperCaseFirstLetter(arrName[i]);
			}
			if (ret.length() > 1) {
				// Drops the space added before the first word.
				ret = ret.substring(1);
			}
		} else {
			ret = name;
		}
		
		return ret;
	}
	
	/**
	 * Expects items already grouped by first letter. It inserts an uppercased header row before
	 * each group; null letters and digits go under "#". Letters A, A, B give [A-header, a1, a2, B-header,
	 * b1].
	 */
	public static final ArrayList<ContactItem> prepareDatas(ArrayList<ContactItem> listItems) {
		List<Object[]> alphabet = new ArrayList<Object[]>();
		ArrayList<ContactItem> rows = new ArrayList<ContactItem>();
		HashMap<String, Integer> sections = new HashMap<String, Integer>();
	    
		int curCount = 0;
		String lastFirstLetter = null;
		for (int i = 0; i < listItems.size(); i++) {
	        String currentFirstLetter = listItems.get(i).getFirstLetter();
	        // Digits share "#" as in the index of getListFirstLetters, so a touch there finds this header.
	        if (currentFirstLetter == null || currentFirstLetter.matches("[0-9]")) {
	        	currentFirstLetter = "#";
	        }
	        
			if (lastFirstLetter != null && !currentFirstLetter.equalsIgnoreCase(lastFirstLetter)) {
	        	int sectionCount = rows.size() - 1;
	        	
	        	// Add the last section data to the alphabet array
	        	Object[] tmpIndexItem = new Object[3];
	        	tmpIndexItem[0] = lastFirstLetter.toUpperCase(Locale.getDefault());
	        	tmpIndexItem[1] = curCount;
	        	tmpIndexItem[2] = sectionCount;
	        	alphabet.add(tmpIndexItem);
	        	
	        	// Set a new start count
	        	curCount = sectionCount + 1;
	        }
	        
			// Comparison ignores case, so "a" and "A" share one header.
			if (!currentFirstLetter.equalsIgnoreCase(lastFirstLetter)) {
				ContactItem contactItem = new ContactItem();
				contactItem.setTitle(currentFirstLetter.toUpperCase(Locale.getDefault()));
				contactItem.setType(ContactHeaderCell.reuseIdentifier);
				rows.add(contactItem);
				sections.put(currentFirstLetter, curCount);
			}
			
			rows.add(listItems.get(i));
			
	        lastFirstLetter = currentFirstLetter;
	    }
	    
		if (lastFirstLetter != null) {
	    	// Add the last section data to the alphabet array
	    	Object[] tmpIndexItem = new Object[3];
	    	tmpIndexItem[0] = lastFirstLetter.toUpperCase(Locale.getDefault());
	    	tmpIndexItem[1] = curCount;
	    	tmpIndexItem[2] = rows.size() - 1;
	    	alphabet.add(tmpIndexItem);
	    }
		
		// Replaces the caller's list in place, so anyone holding listItems sees the header rows
		// too.
		listItems.clear();
		listItems.addAll(rows);
		
		return rows;
	}
	
	
	/**
	 * Gets the array represents for index list (e.g. ABCD...XYZ)
	 * @param isListSorted	Indicates the list of {@link ContactItem} is sorted or not
	 * @param listItems		The list of {@link ContactItem}
	 * @return	The array represents for index list (e.g. ABCD...XYZ)
	 */
	public static String getListFirstLetters(ArrayList<ContactItem> listItems, boolean isListSorted) {
		String listFirstLetters = "";
		
		if (!isListSorted) {
			// Sorts in place by last name ignoring case. Items with a null item, user or lastName
			// move to the end.
			Collections.sort(listItems, new Comparator<ContactItem>() {
				@Override
				public int compare(ContactItem lhs, ContactItem rhs) {
					if (lhs == null || lhs.getUserObj() == null || lhs.getUserObj().lastName == null) {
						return 1;
					} else if (rhs == null || rhs.getUserObj() == null || rhs.getUserObj().lastName == null) {
						return -1;
					} 
					return lhs.getUserObj().lastName.compareToIgnoreCase(rhs.getUserObj().lastName);
				}
			});
		}

		String currentCharacter = null;
		// matches needs the whole string to be one digit. Every digit start becomes "#", so they
		// share one index entry.
		Pattern p = Pattern.compile("[0-9]");
		for(int i = 0; i < listItems.size(); i++) {
			String firstLetter = listItems.get(i).getFirstLetter();
			
			// Null letters are skipped without resetting currentCharacter.
			if (firstLetter != null) {
				Matcher m = p.matcher(firstLetter);
				if (m.matches()) {
					firstLetter = "#";
				}
				
				// A letter is appended only when it differs from the previous one. Letters a, a,
				// B, 1, 2 give "AB#". Ungrouped input repeats letters: A, B, A gives "ABA".
				if ((currentCharacter != null) && !firstLetter.equalsIgnoreCase(currentCharacter)) {
					listFirstLetters += firstLetter.toUpperCase(Locale.getDefault());
				} else if (currentCharacter == null) {
					listFirstLetters += firstLetter.toUpperCase(Locale.getDefault());
				}
				
				currentCharacter = firstLetter;
			}
		}
		
		return listFirstLetters;
	}
	
	/**
	 * Gets the array represents for index list (e.g. ABCD...XYZ)
	 * @param isListSorted	Indicates the list of {@link PendingContactObj} is sorted or not
	 * @param listItems		The list of {@link PendingContactObj}
	 * @return	The array represents for index list (e.g. ABCD...XYZ)
	 */
	public static String getListFirstLetters(List<PendingContactObj> listItems, boolean isListSorted) {
		String listFirstLetters = "";
		
		if (!isListSorted) {
			Collections.sort(listItems, new Comparator<PendingContactObj>() {
				@Override
				public int compare(PendingContactObj lhs, PendingContactObj rhs) {
					// Items or emails that are null sort to the end.
					if (lhs == null || lhs.email == null) {
						return 1;
					} else if (rhs == null || rhs.email == null) {
						return -1;
					} 
					return lhs.email.compareToIgnoreCase(rhs.email);
				}
			});
		}

		String currentCharacter = null;
		Pattern p = Pattern.compile("[0-9]");
		for(int i = 0; i < listItems.size(); i++) {
			String name = listItems.get(i).email;
			
			// Null and empty emails are skipped.
			if (name != null && !name.isEmpty()) {
				String firstLetter = name.substring(0, 1);
				
				Matcher m = p.matcher(firstLetter);
				if (m.matches()) {
					firstLetter = "#";
				}
				
				if ((currentCharacter != null) && !firstLetter.equalsIgnoreCase(currentCharacter)) {
					listFirstLetters += firstLetter.toUpperCase(Locale.getDefault());
				} else if (currentCharacter == null) {
					listFirstLetters += firstLetter.toUpperCase(Locale.getDefault());
				}
				
				currentCharacter = firstLetter;
			}
		}
		
		return listFirstLetters;
	}
	
	/** 
	 * Capitalize the first letter of a string 
	 * @param source	the string to be processed
	 * @return	the string that has its first letter capitalized
	 */ 
	public static String capFirstLetter( String source ) {
		// Empty input returns "". "hELLO" gives "Hello".
		if (source.isEmpty()) {
			return "";
		}
		
		if (source.length() == 1) { 
			return source.substring(0).toUpperCase(Locale.getDefault()); 
		}
		
		return source.substring(0, 1).toUpperCase(Locale.getDefault()) + source.substring(1).toLowerCase(Locale.getDefault()); 
	}
	
	@SuppressWarnings("deprecation")
	public static CharSequence getTimeDisplay(Context context, long timestamp, boolean shouldAddHour) {
		StringBuilder builder = new StringBuilder();
		
		// Today and Yesterday are judged against the device's current date. Older times use
		// MM/dd/yyyy. The labels are fixed English text, for example "Yesterday at 09:05 PM".
		if (DateUtils.isToday(timestamp)) {
			builder.append("Today");
		} else if (DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)) {
			builder.append("Yesterday");
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			builder.append(dateFormat.format(timestamp));
		}

		if (shouldAddHour) {
			builder.append(" at ");
			// 12-hour clock with an AM/PM marker in the default locale.
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
			builder.append(timeFormat.format(timestamp));
		}

		return builder.toString();
	}
	
	public static CharSequence getTimeDisplay(Context context, Date date, boolean shouldAddHour) {
		return getTimeDisplay(context, date.getTime(), shouldAddHour);
	}
	
	public static CharSequence getTimeDisplay(Context context, long timestamp) {
		return getTimeDisplay(context, timestamp, true);
	}
	
	public static CharSequence getTimeDisplay(Context context, Date date) {
		return getTimeDisplay(context, date.getTime());
	}
	
	public static String getDomainNameFromEmail(String email) {
		String domainName = "";
		
		if (email .indexOf("@") > -1 && email.indexOf(".", email.indexOf("@")) > -1) {
			domainName = email.substring(email.indexOf("@") + 1);
			domainName = domainName.substring(0, domainName.indexOf("."));
			
			//capitalize first letter
			domainName = domainName.substring(0, 1).toUpperCase(Locale.getDefault()) + domainName.substring(1);
		}
		
		return domainName;
	}
	
	@SuppressLint("NewApi")
	public static Drawable getDrawable(Context context, int resId) {
		// The theme-aware overload exists from API 22. Older versions use the one-argument form.
		if (android.os.Build.VERSION.SDK_INT < 22) {
			return context.getResources().getDrawable(resId);
		} else {
			return context.getResources().getDrawable(resId, context.getTheme());
		}		
	}
	
}
