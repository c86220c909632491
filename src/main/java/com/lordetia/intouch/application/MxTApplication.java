/*
 * Holds app-wide static state and does one-time setup of the shared helpers. Static fields keep
 * the sliding activity, the tablet flag and the ids of the chat and discussion currently open, and
 * any code can read or write them through the static accessors. initApplication starts the
 * network, cache, database, preference, broadcast, image-loading and refresh helpers in a set
 * order, and drops an old database before preferences are updated. onTrimMemory frees the
 * in-memory LRU cache in step with the memory pressure the system reports.
 */
package com.lordetia.intouch.application;

import android.app.ActivityManager;

import com.galdaro.nmcorekit.abstracts.NMApplication;
import com.galdaro.nmcorekit.libs.network.NMCacheManager;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMImageDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.databases.MxTSQLiteHelper;
import com.lordetia.intouch.helpers.BadgeHelper;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.LRUCacheManager;
import com.lordetia.intouch.helpers.RefreshHelper;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.objects.UserObj;

import net.sqlcipher.database.SQLiteDatabase;

public class MxTApplication extends NMApplication {

	private static SlidingActivity slidingActivity;

	/**
	 * Set only in initApplication, so it reads false until that has run.
	 */
	private static boolean isTablet;

	/**
	 * Both current ids are null until a setter is called.
	 */
	private static String mCurrentChatId;

	private static String mCurrentDiscussionId;

	public static boolean isTablet() {
		return isTablet;
	}

	public static SlidingActivity getSlidingActivity() {
		return slidingActivity;
	}

	public static void setSlidingActivity(SlidingActivity slidingActivity) {
		MxTApplication.slidingActivity = slidingActivity;
	}

	/**
	 * @return the mCurrentChatId
	 */
	public static String getCurrentChatId() {
		return mCurrentChatId;
	}

	/**
	 * @param mCurrentChatId the mCurrentChatId to set
	 */
	public static void setCurrentChatId(String mCurrentChatId) {
		MxTApplication.mCurrentChatId = mCurrentChatId;
	}

	/**
	 * @return the mCurrentDiscussionId
	 */
	public static String getCurrentDiscussionId() {
		return mCurrentDiscussionId;
	}

	/**
	 * @param mCurrentDiscussionId the mCurrentDiscussionId to set
	 */
	public static void setmCurrentDiscussionId(String mCurrentDiscussionId) {
		MxTApplication.mCurrentDiscussionId = mCurrentDiscussionId;
	}

	@Override
	protected void initApplication() {
		// http nmcorekit
		NMExecutorManager.initializeInstance();

		// user info
		UserObj.init(getApplicationContext());

		// load tablet config
		isTablet = getResources().getInteger(R.integer.device_type) == getResources().getInteger(R.integer.tablet);

		// init LRUCache
		final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final int memoryClass = am.getMemoryClass();
		// getMemoryClass is in megabytes, so this converts to bytes; for example 64 gives
		// 67,108,864, and half of that, 33,554,432, is passed to the cache manager below.
		final int maxMemory = memoryClass * 1024 * 1024;

		// init cache manager
		LRUCacheManager.initializeInstance(maxMemory / 2);

		// init sqlcipher library
		SQLiteDatabase.loadLibs(this);
		
		// init badge helper
		BadgeHelper.INSTANCE.init(getApplicationContext());

		// init sqlite helper
		MxTSQLiteHelper.initializeInstance(getApplicationContext());

		// Preferences are initialized before the database check, but update runs only after any
		// old database has been dropped.
		SPHelper.initializeInstance(getApplicationContext());

		// drop databases older than the current schema version
		int dbVersion = MxTSQLiteHelper.getInstance().getDatabaseVersion();
		int newDbVersion = 8;
		// A version of 0 skips the delete; any other version below 8 deletes "db_mxtouch", so
		// version 7 is dropped while version 8 is kept.
		if (dbVersion != 0 && dbVersion < newDbVersion) {
			deleteDatabase("db_mxtouch");
		}

		SPHelper.getInstance().update();

		// Asynctask manager, cache server
		NMCacheManager.initializeInstance(getApplicationContext(), null);

		// for downloading, uploading,...
		NMImageDownloader.initializeInstance();
		
		// init broadcast helper
		BroadcastHelper.initializeInstance(getApplicationContext());

		// setup lib image loader
		DisplayImageOptions imgloaderOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
		// Disc caching becomes the default, so images displayed without their own options are
		// cached on disk.
		ImageLoaderConfiguration imgLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(imgloaderOptions).build();
		// ImageLoader is a singleton and must be initialized before its display calls are used.
		ImageLoader.getInstance().init(imgLoaderConfig);
		
		// init refresh helper
		RefreshHelper.initializeInstance(getApplicationContext());
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Android trim levels rise with memory pressure; at TRIM_MEMORY_MODERATE or above the
		// whole cache is emptied.
		if (level >= TRIM_MEMORY_MODERATE) {
			LRUCacheManager.getInstance().evictAll();
		} else if (level >= TRIM_MEMORY_BACKGROUND) {
			// Between TRIM_MEMORY_BACKGROUND and TRIM_MEMORY_MODERATE the cache is cut to half its
			// current size, for example from 40 units to 20; lower levels leave it untouched.
			LRUCacheManager.getInstance().trimToSize(LRUCacheManager.getInstance().size() / 2);
		}
	}
}
