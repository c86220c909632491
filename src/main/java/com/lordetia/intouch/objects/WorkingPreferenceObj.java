/*
 * Describes one way to reach a user: a type key stored in name, a priority and a status string.
 * The nested enum maps keys and numeric codes to titles and icons, and holds the action each type
 * triggers. UserObj chooses among these entries and passes the chosen type and the matching
 * contact value to handleAction, which starts a call, an email composer or the calendar at the
 * current time.
 */
package com.lordetia.intouch.objects;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lordetia.intouch.R;

import java.util.ArrayList;
import java.util.Calendar;

public class WorkingPreferenceObj {
	/**
	 * name holds a ContactPrefType key such as "Mobile", not its display title.
	 */
	public String name,status;
    public int priority;
    public transient String userId;
    public transient boolean isWorking;
    
    public WorkingPreferenceObj() {
    	
    }
    
    public WorkingPreferenceObj(final String name, final int priority, final String status) {
    	this.name = name;
    	this.priority = priority;
    	this.status = status;
	}
    
	/**
	 * Because parse falls back for unknown names, any unrecognised name gets the face-to-face
	 * icon.
	 */
	public int getIconRes() {
        return ContactPrefType.parse(name).iconResId;
    }
	
	public ContactPrefType getPrefType(){
		return ContactPrefType.parse(name);
	}
	
    /**
     * Seven entries in a fixed order, face-to-face first, with priorities 1 to 7 and each status
     * set to the same number as text. A new list is built on every call, so callers may change it.
     */
    public static ArrayList<WorkingPreferenceObj> getDefault() {
        WorkingPreferenceObj f2fP,corpEP,mobileP,workP,calP,chatP,personalEP;
        f2fP = new WorkingPreferenceObj(ContactPrefType.FACE_TO_FACE.key,1,1+"");//f2f
        corpEP = new WorkingPreferenceObj(ContactPrefType.EMAIL_CORPORATE.key,2,2+"");//corp email
        mobileP = new WorkingPreferenceObj(ContactPrefType.PHONE_MOBILE.key,3,3+"");//mobile phone
        workP = new WorkingPreferenceObj(ContactPrefType.PHONE_OFFICE.key,4,4+"");//work phone
        calP = new WorkingPreferenceObj(ContactPrefType.CALENDAR.key,5,5+"");//calendar
        chatP = new WorkingPreferenceObj(ContactPrefType.LORDETIA_CHAT.key,6,6+"");//chat
        personalEP = new WorkingPreferenceObj(ContactPrefType.EMAIL_PERSONAL.key,7,7+"");//personal email
        ArrayList<WorkingPreferenceObj> prefDefaultArray = new ArrayList<WorkingPreferenceObj>();
        prefDefaultArray.add(f2fP);
        prefDefaultArray.add(corpEP);
        prefDefaultArray.add(mobileP);
        prefDefaultArray.add(workP);
        prefDefaultArray.add(calP);
        prefDefaultArray.add(chatP);
        prefDefaultArray.add(personalEP);
        return prefDefaultArray;
    }
    

    /**
     * value is the numeric code read by parse(int), key is the string stored in name, and title is
     * the display text.
     */
    public enum ContactPrefType {
        PHONE_OFFICE(0, "work phone",R.drawable.s44_icon_phone, "OfficePhone"), PHONE_MOBILE(1, "mobile phone",R.drawable.s44_icon_mobile, "Mobile"),
        EMAIL_CORPORATE(2, "work email",R.drawable.s44_icon_work_email, "WorkEmail"), EMAIL_PERSONAL(3, "personal email",R.drawable.s44_icon_personal_email, "PersonalEmail"),
        LORDETIA_CHAT(4, "inTouch Chat",R.drawable.s44_icon_chat, "Chat"), CALENDAR(5, "Calendar",R.drawable.s44_icon_calendar, "Calendar"), FACE_TO_FACE(6,
                "Face-to-face",R.drawable.s44_icon_f2f, "Face2Face");

        public final int value;
        public final String title;
        public final int iconResId;
        public final String key;

        ContactPrefType(final int value, final String title,final int iconResId, final String key) {
            this.value = value;
            this.title = title;
            this.iconResId = iconResId;
            this.key = key;
        }

		/**
		 * Codes 0 to 5 map directly; 6 and any other number, including negatives, give
		 * FACE_TO_FACE.
		 */
		public static ContactPrefType parse(final int val) {
            ContactPrefType prefType;
            switch(val) {
                case 0:
                    prefType = PHONE_OFFICE;
                    break;
                case 1:
                    prefType = PHONE_MOBILE;
                    break;
                case 2:
                    prefType = EMAIL_CORPORATE;
                    break;
                case 3:
                    prefType = EMAIL_PERSONAL;
                    break;
                case 4:
                    prefType = LORDETIA_CHAT;
                    break;
                case 5:
                    prefType = CALENDAR;
                    break;
                default:
                    prefType = FACE_TO_FACE;
            }
            return prefType;
        }

        public static ContactPrefType parse(final String key) {
            // Compares the key with each key in turn. A name that matches none, such as the title
            // "work phone", falls back to FACE_TO_FACE.
            return key.equals(PHONE_OFFICE.key) ? PHONE_OFFICE : key.equals(PHONE_MOBILE.key) ? PHONE_MOBILE : key.equals(EMAIL_CORPORATE.key) ? EMAIL_CORPORATE : key.equals(EMAIL_PERSONAL.key)?EMAIL_PERSONAL: key.equals(LORDETIA_CHAT.key)?LORDETIA_CHAT:key.equals(CALENDAR.key)?CALENDAR:FACE_TO_FACE;
        }

        /**
         * Chat and face-to-face do nothing here; UserObj opens chat itself before reaching this
         * method.
         */
        public void handleAction(final Context c,final String value) {
			switch (this) {
			case PHONE_OFFICE:
			case PHONE_MOBILE:
				TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
				int phoneType = manager.getPhoneType();

				// Only devices that report no phone radio are refused. GSM and every other type
				// place the call directly with ACTION_CALL, which needs the call-phone permission.
				switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					Toast.makeText(c,
							"You can't make a call from this device",
							Toast.LENGTH_SHORT).show();
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
				default:
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + value));
					c.startActivity(callIntent);
					break;
				}
				break;
			case EMAIL_CORPORATE:
			case EMAIL_PERSONAL:
				Intent inGmail = new Intent(Intent.ACTION_SEND);
				inGmail.setType("plain/text");
				// The address goes into EXTRA_EMAIL as a one-element array, which is the form
				// ACTION_SEND reads.
				inGmail.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { value });
				c.startActivity(inGmail);
				break;
			case LORDETIA_CHAT:
				break;
			case FACE_TO_FACE:
				break;
			case CALENDAR:
				Uri.Builder builder = CalendarContract.CONTENT_URI
						.buildUpon();
				// The calendar provider URI gets the "time" segment and then the current millis as
				// its last path segment.
				builder.appendPath("time");
				// the calendar "time" path expects epoch milliseconds
				long now = Calendar.getInstance()
						.getTimeInMillis();
				ContentUris.appendId(builder, now);
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setData(builder.build());
				c.startActivity(intent);
				break;
			default:
				break;
			}
        }
    }

}
