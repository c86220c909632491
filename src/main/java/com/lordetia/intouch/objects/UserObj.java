/*
 * Holds a user's profile and contact preferences, and keeps one cached record for the logged-in
 * user. save writes a user through UserDAO and then rebuilds the cache by reading back the row for
 * the user id in AuthObj, so the cache holds the stored copy for the current login rather than the
 * object passed in; load fills the cache lazily and remove clears it. Instance methods build
 * display text, pick today's contact preferences from working hours and guest state, and load the
 * avatar in the background, caching a plain bitmap and a guest-overlay bitmap. init supplies the
 * overlay image used when an avatar finishes loading.
 */
package com.lordetia.intouch.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.galdaro.nmcorekit.helpers.NMDateTimeHelper;
import com.galdaro.nmcorekit.helpers.NMImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.fragments.NewChatFragment;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.objects.WorkingPreferenceObj.ContactPrefType;
import com.lordetia.intouch.objects.wsresponses.UserTOSObj;
import com.lordetia.intouch.objects.wsresponses.WorkingHours;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class UserObj { 
	/**
	 * Cache of the logged-in user's record, shared by every caller of load; it stays null until
	 * the first successful load and again after remove.
	 */
	private static transient UserObj instanceObj = null;
	/**
	 * The downloaded avatar and the same image with the guest overlay; onLoadingComplete fills
	 * both together, and transient keeps them out of Java serialization.
	 */
	private transient Bitmap avatarBitmap, avatarGuestBitmap;
	public String userId, password, firstName, middleName, lastName, nickName, corporateEmail, personalEmail;
    public Boolean emailPrivate, mobilePhoneIsPrivate, primaryLocationIsPrivate, lbsEnabled, isDeleted,isGuest;
    public Boolean registrationComplete;
	public String status,jobTitle, officePhone, timeZone, mobilePhone, avatarImageId, createdTime, lastUpdatedTime, expiryTime;
	/**
	 * Parsed from createdTime and lastUpdatedTime on the first getter call, then reused.
	 */
	public transient Date created, lastUpdated;
	public ArrayList<WorkingPreferenceObj> workingDaysCommunicationPreference = new ArrayList<WorkingPreferenceObj>();
    public ArrayList<WorkingPreferenceObj> nonWorkingDaysCommunicationPreference = new ArrayList<WorkingPreferenceObj>();
    public WorkingHours workingHours = new WorkingHours();
    public PrimaryLocationObj primaryLocation = new PrimaryLocationObj();
    public ArrayList<NoteObj> notes = new ArrayList<NoteObj>();
    public String currentStatus = "Online";
    public UserTOSObj userTOS = new UserTOSObj();
    public String companyName;
    
    /**
     * Overlay drawn on guest avatars; set once by init and shared by all instances.
     */
    private static transient Bitmap guestBitmap;
    public static final void init(Context c) {
    	guestBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.imgv_guest);
    }
    /**
     * Null is ignored. After the write, the cache is rebuilt for the logged-in user id, so saving
     * another user's record still leaves the cache on the logged-in user, or null if no row exists
     * for that id.
     */
    public static synchronized void save(UserObj u) {
        if(u!=null) {
            UserDAO dao = new UserDAO();
            if(dao!=null) {
                dao.insertOrReplace(u);
                instanceObj = reload();
            }
        }
    }
    /**
     * Returns null when there is no auth record, when that record has no user id, or when UserDAO
     * has no row for the id.
     */
    private static synchronized UserObj reload(){
        AuthObj aObj = AuthObj.load();
        if(aObj!=null&&aObj.userId!=null) {
            UserObj uObj = new UserDAO().get(aObj.userId);
            if(uObj!=null) {
                return uObj;
            }
        }
        return null;
    }
    /**
     * While the cache is null, for example before login, each call queries the database again.
     */
    public static synchronized UserObj load() {
        if(instanceObj==null) {
        	instanceObj = reload();
        }
        return instanceObj;
    }
    /**
     * Removes the shared-preferences entry keyed by this class name and drops the cache, so the
     * next load reads from UserDAO.
     */
    public static synchronized void remove() {
        SPHelper.getInstance().getSharer().edit().remove(UserObj.class.getName()).commit();
        instanceObj=null;
    }
    /**
     * Maps a preference to the matching phone or email field; chat, calendar and face-to-face give
     * null.
     */
    public String getContactPrefValue(final WorkingPreferenceObj prefObj) {
        String value = null;
        ContactPrefType type = prefObj.getPrefType();
        switch(type) {
            case PHONE_OFFICE:
                value = officePhone;
                break;
            case PHONE_MOBILE:
                value = mobilePhone;
                break;
            case EMAIL_CORPORATE:
                value = corporateEmail;
                break;
            case EMAIL_PERSONAL:
                value = personalEmail;
                break;
            default:
                break;
        }
        return value;
    }

    public ArrayList<WorkingPreferenceObj> getTodayContactPrefList() {
    	if(AuthObj.load().amILoginAsGuest() && isNotMe()){
    		ArrayList<WorkingPreferenceObj> prefList = new ArrayList<WorkingPreferenceObj>();
    		//a guest only sees the chat preference, with zero priority
    		prefList.add(new WorkingPreferenceObj(ContactPrefType.LORDETIA_CHAT.key,0,"0"));
    		return prefList;
    	}
        // The removals below work on a copy, so the user's own list is not changed; an empty or
        // null list yields a fresh default list.
        ArrayList<WorkingPreferenceObj> prefList = new ArrayList<WorkingPreferenceObj>( ( workingHours!=null && workingHours.checkInWorkHours() ) ? getWorkingDaysCommunicationPreference() : getNonWorkingDaysCommunicationPreference() );
        for(int i = 0; i<prefList.size(); i++) {
            WorkingPreferenceObj prefObj = prefList.get(i);
            ContactPrefType type = prefObj.getPrefType();
            String value = getContactPrefValue(prefObj);
            // Only mobile phone and personal email are dropped when blank; office phone and
            // corporate email stay even without a value.
            if((type==ContactPrefType.EMAIL_PERSONAL||type==ContactPrefType.PHONE_MOBILE)&&(value==null||value.trim().isEmpty())) {
                prefList.remove(i);
                // Step back so the element that shifted into slot i is still checked: if mobile at
                // index 2 is removed, i drops to 1 and the loop then tests index 2, which held the
                // former index 3.
                i--;
            }
        }
        return prefList;
    }
	
    /**
     * Returns the stored list itself when it has entries, otherwise a new default list, so changes
     * to the result persist only in the first case.
     */
    public ArrayList<WorkingPreferenceObj> getNonWorkingDaysCommunicationPreference() {
        return nonWorkingDaysCommunicationPreference!=null&&!nonWorkingDaysCommunicationPreference.isEmpty()?nonWorkingDaysCommunicationPreference:WorkingPreferenceObj.getDefault();
    }

    public ArrayList<WorkingPreferenceObj> getWorkingDaysCommunicationPreference() {
        return workingDaysCommunicationPreference!=null&&!workingDaysCommunicationPreference.isEmpty()?workingDaysCommunicationPreference:WorkingPreferenceObj.getDefault();
    }

    /**
     * Joins the non-blank parts with single spaces. For example first "A", blank middle and last
     * "B" give "A B"; if every part is blank the result is "".
     */
    public String getFullName() {
    	String fullname = "";
    	if(firstName!=null&&!firstName.trim().isEmpty()) {
    		fullname += firstName +" ";
    	}
    	if(middleName!=null&&!middleName.trim().isEmpty()) {
    		fullname += middleName +" ";
    	}
    	if(lastName!=null&&!lastName.trim().isEmpty()) {
    		fullname += lastName;
    	}
        return fullname.trim();
    }
    
    public CharSequence getTitle(){
    	CharSequence title = null;
    	if(isGuest||(AuthObj.load().amILoginAsGuest() && !isNotMe())){
    		String domain = MxTUtils.getDomainNameFromEmail(corporateEmail);
    		SpannableString str = new SpannableString("Guest"+" - "+domain+" - "+jobTitle);
    		// The span from 0 to 5 covers exactly the word "Guest" at the start of the text.
    		str.setSpan(new ForegroundColorSpan(Color.parseColor("#5E0AE8")), 0, 5, 0);
    		title = str;
    	} else {
    		title = jobTitle;
    	}
    	return title; 
    }
    
	/**
	 * A null keyword matches every user. Otherwise the lowercased keyword must appear inside the
	 * full name or equal the whole corporate email ignoring case, so a partial email does not
	 * match. A null email rejects the user.
	 */
	public boolean search(final String keyword) {
        boolean flag = true;
        if(keyword!=null) {
            String key = keyword.toLowerCase(Locale.getDefault());
            String fullName = getFullName(),mail = corporateEmail;
            if(fullName==null||mail==null) flag = false;
            else {
            	fullName = fullName.toLowerCase(Locale.getDefault());
            	mail = mail.toLowerCase(Locale.getDefault());
            	if(!fullName.contains(key)&&!mail.equalsIgnoreCase(key)) {
            		flag = false;
            	}
            }
        }
        return flag;
    }
    
    /**
     * Adds up to three lines, Name, Tel and Email, and skips empty values; trim removes the
     * trailing newline when the email line is absent.
     */
    public String getInforToShare(){
    	String shareString = "";
    	if(!getFullName().isEmpty()){
    		shareString+="Name: "+getFullName()+"\n";
    	}
    	shareString+= officePhone!=null&&!officePhone.isEmpty()?"Tel: "+officePhone+"\n":"";
    	shareString+= corporateEmail!=null&&!corporateEmail.isEmpty()?"Email: "+corporateEmail:"";
		return shareString.trim();
    }
    /**
     * A user without an id counts as not me.
     */
    public boolean isNotMe() {
        return userId==null||!userId.equals(AuthObj.load().userId);
    }
    
    /**
     * This static form returns false for a null id, and also when no user is cached.
     */
    public static boolean isNotMe(String userId) {
        return userId!=null&&load()!=null&&!userId.equals(AuthObj.load().userId);
    }
    
    /**
     * Null when there is no avatar id; otherwise the media URL built from this avatar id, with the
     * logged-in user's id as requester.
     */
    public String getAvatarLink() {
    	return avatarImageId!=null&&!avatarImageId.isEmpty() ? String.format("https://app.example/media-service/companies/avatar/media/%s/content?requesterid=%s", avatarImageId, AuthObj.load().userId) : null;
    }
    public String getAvatarURL(CompanyObj company) {
        return MediaObj.check(avatarImageId) ? company.getAvatarLink(avatarImageId) : null;
    }

    /**
     * Parsed with a pattern of day name, month, day, hour-of-day time, zone and year. If parsing
     * yields null, the next call tries again.
     */
    public Date getCreated() {
    	if(created==null&&createdTime!=null)
    	created = NMDateTimeHelper.parseDate(createdTime, "E MMM d kk:mm:ss z yyyy");
    	return created;
    }
    
    public Date getLastUpdated() {
    	if(lastUpdated==null&&lastUpdatedTime!=null)
    	lastUpdated = NMDateTimeHelper.parseDate(lastUpdatedTime, "E MMM d kk:mm:ss z yyyy");
    	return lastUpdated;
    }
    /**
     * Returns the first note whose userId equals the argument; returns null when none matches or
     * notes is null.
     */
    public NoteObj getNote(final String userId) {
    	if (notes!=null) {
			for (NoteObj n : notes) {
				if(n.userId.equals(userId)){
					return n;
				}
			}
		}
    	return null;
    }
    
	/**
	 * There are three paths. An invalid avatar id shows the default image, a cached bitmap is
	 * shown at once, and otherwise the image is fetched at 50x50 with crop scaling without being
	 * bound to the view, so the listener sets the view itself.
	 */
	public void showAvatar(final ImageView imgvAvatar) {
        if (!MediaObj.check(avatarImageId)) {
        	imgvAvatar.setImageResource(R.drawable.default_avatar);
        } else if (avatarBitmap!=null) {
        	checkGuest(imgvAvatar);
        } else {
        	ImageSize mImageSize = new ImageSize(50,50);
        	NonViewAware imageAware = new NonViewAware( mImageSize, ViewScaleType.CROP);
        	ImageLoader.getInstance().displayImage(getAvatarLink(), imageAware, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imgvAvatar.setImageResource(R.drawable.default_avatar);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Caching both versions lets later calls skip the download.
					avatarBitmap = loadedImage;
					avatarGuestBitmap = NMImageHelper.drawOverlayBitmap(avatarBitmap, guestBitmap, Color.parseColor("#5E0AE8"));
					checkGuest(imgvAvatar);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
	        });
        }
    }
	// shows the avatar with the guest overlay for guests other than me, or for myself when logged in as guest
	private void checkGuest(final ImageView imgv){
		if ((isGuest && isNotMe()) || (AuthObj.load().amILoginAsGuest() && !isNotMe())) {
			imgv.setImageBitmap(avatarGuestBitmap);
		} else {
			imgv.setImageBitmap(avatarBitmap);
		}
	}
	
    /**
     * True only when first name, last name, job title and office phone are all non-blank.
     */
    public boolean isFullInformation(){
    	return firstName!=null&&!firstName.trim().isEmpty()&& lastName!=null&&!lastName.trim().isEmpty()&&
    			jobTitle!=null&&!jobTitle.trim().isEmpty()&& officePhone!=null&&!officePhone.trim().isEmpty();
    }
    
    public boolean hasAvatar(){
    	return avatarImageId!=null&&!avatarImageId.trim().isEmpty();
    }
    
    public String getTimeZone(){
    	// Null, empty or the literal "<empty>" fall back to "-5".
    	return ( timeZone==null || timeZone.isEmpty() || timeZone.equals("<empty>") ) ? "-5" : timeZone;
    }
	/**
	 * Chat with another user opens a new chat screen through SlidingActivity, so c must be that
	 * activity. Every other type, and chat with myself, goes to the enum's handler with the
	 * matching field value.
	 */
	public void handleAction(final Context c, final WorkingPreferenceObj prefObj) {
		if( prefObj.getPrefType() == ContactPrefType.LORDETIA_CHAT && isNotMe() ) {
			NewChatFragment fragment = new NewChatFragment();
			ArrayList<UserObj> users = new ArrayList<UserObj>();
			users.add(this);
			fragment.setUser(this);
			((SlidingActivity) c).openFragment(fragment, ContainerType.FULL,true);
		} else {
			prefObj.getPrefType().handleAction(c, getContactPrefValue(prefObj));
		}
	}
	
	/**
	 * Only the plain bitmap is cleared, so the next showAvatar downloads again and rebuilds both
	 * bitmaps.
	 */
	public void clearBitmap(){
		avatarBitmap = null;
	}
	/**
	 * For another UserObj, equality is by userId and both ids must be non-null; hashCode uses the
	 * same id.
	 */
	@Override
	public boolean equals(Object o) {
		if(o!=null&&o instanceof UserObj){
			UserObj u = (UserObj) o;
			return u.userId!=null&&userId!=null&&u.userId.equals(userId );
		}
		return super.equals(o);
	}
	@Override
	public int hashCode() {
		return userId != null ? userId.hashCode() : super.hashCode();
	}
	@Override
	public String toString() {
		return getFullName();
	}
}
