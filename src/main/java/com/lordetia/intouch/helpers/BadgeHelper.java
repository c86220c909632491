package com.lordetia.intouch.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.objects.Badge;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.List;

/**
 * Enum singleton. init must run before any badge call, or checkSupported throws
 * IllegalStateException.
 */
public enum BadgeHelper {
	INSTANCE;
	
	private Context applicationContext;
	
	//	--------------------------------------------
	//  Public methods
	//	--------------------------------------------
	/**
	 * Initializes the helper with application's context 
	 * @param applicationContext	the application context
	 */
	public synchronized void init(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	/**
	 * Sets the badge number. This method creates a new badge if
	 * it doesn't exist, or updates the count of the badge that
	 * has already been created before.
	 * @param badgeNum 	the badge number
	 */
	public void setBadgeNumber(int badgeNum) {
		// On devices without badging support the call does nothing and reports nothing.
		if (checkSupported()) {
			Badge mBadge = Badge.getBadge(applicationContext);
			if (mBadge != null) {
				mBadge.mBadgeCount = badgeNum;
				mBadge.update(applicationContext);
			} else {
				this.createNewBadge(badgeNum);
			}
		}
	}
	
	/**
	 * Clear all badges and set its number to 0.
	 */
	public void clearBadge() {
		// Deleting first means setBadgeNumber goes through createNewBadge whenever getBadge then
		// finds no badge.
		deleteAllBadges();
		setBadgeNumber(0);
	}
	
	/**
	 * Requests the user's companies again; the response is ignored here.
	 */
	public void refreshAndUpdateBadges() {
		WSManager.getUserCompaniesV2(new WSManager.WSManagerCallback() {
			@Override
			public void onFinished(WSError obj, NMURLResponse response) {}
		});
	}
	
	//	--------------------------------------------
	//  Private methods
	//	--------------------------------------------
	private boolean checkSupported() {
		if (applicationContext == null) throw new IllegalStateException(BadgeHelper.class.getSimpleName() 
				+ " is not initialized, call " + "BadgeHelper.INSTANCE.init(..) method first.");
		return Badge.isBadgingSupported(applicationContext);
	}
	
	/**
	 * Returns the first launcher activity whose package matches this app's (case-insensitive), or
	 * null if there is none. A null result is stored as the badge's class.
	 */
	private static String getLauncherClassName(Context context) {
		
		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// The query returns launcher activities of every installed app, so the loop filters them
		// by package name.
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				return resolveInfo.activityInfo.name;
			}
		}
		return null;
	}
	
	/**
	 * Only reached from setBadgeNumber when getBadge returned null. The support check runs again
	 * here.
	 */
	private void createNewBadge(int badgeNum) {
		if (checkSupported()) {
			Badge mBadge = new Badge();
			mBadge.mPackage = applicationContext.getPackageName();
			mBadge.mClass = getLauncherClassName(applicationContext);
			mBadge.mBadgeCount = badgeNum;
			mBadge.save(applicationContext);
		}
	}
	
	private void deleteAllBadges() {
		if (Badge.isBadgingSupported(applicationContext)) {
			Badge.deleteAllBadges(applicationContext);
		}
	}
}
