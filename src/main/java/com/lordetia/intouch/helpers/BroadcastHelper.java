/*
 * Keeps one shared LocalBroadcastManager wrapper for in-app broadcasts, and defines the
 * BroadcastType codes that refresh broadcasts carry. initializeInstance must run before
 * getInstance, which otherwise throws IllegalStateException. sendRefreshBroadcast builds an intent
 * with the action "com.lordetia.intouch.refresh" and the type's int value as the
 * "notification_type" extra, then passes it through sendBroadcast(Intent). That method logs the
 * decoded type and forwards the intent. Receivers subscribe either by one action name or by a full
 * IntentFilter.
 */
package com.lordetia.intouch.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class BroadcastHelper {
	private static BroadcastHelper instance;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Each constant's value is what travels in the intent extra, and parse maps it back.
	 */
	public enum BroadcastType {
		USER_INFOR (0),
		CONTACT (1),
		DISCUSSION (2),
		CHAT (3),
		MOOD_ICON (4),
		COMPANY (5),
		FAVORITE (6),
		GROUP (7),
		PENDING_CONTACT (8),
		NEW_GROUP (9);
		
		public int value;
		BroadcastType(int val) {
			this.value = val;
		}
		
		/**
		 * Parses the int value representing for {@link BroadcastType} and returns
		 * the corresponding {@link BroadcastType} enum object.
		 * @param value		the integer value to be parsed
		 * @return	the corresponding {@link BroadcastType} enum object
		 */
		public static BroadcastType parse(int value) {
			BroadcastType type;
			
			switch (value) {
			case 1:
				type = CONTACT;
				break;
			case 2:
				type = DISCUSSION;
				break;
			case 3:
				type = CHAT;
				break;
			case 4:
				type = MOOD_ICON;
				break;
			case 5:
				type = COMPANY;
				break;
			case 6:
				type = FAVORITE;
				break;
			case 7:
				type = GROUP;
				break;
			case 8:
				type = PENDING_CONTACT;
				break;
			case 9:
				type = NEW_GROUP;
				break;
			// Code 0 and any unknown code fall here, so parse(42) gives USER_INFOR.
			default:
				type = USER_INFOR;
				break;
			}
			
			return type;
		}
	}

	/**
	 * Public, so instances can also be built outside the shared one that getInstance returns.
	 */
	public BroadcastHelper(Context context) {
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Only the first call takes effect; later calls keep the first instance and ignore their
	 * context.
	 */
	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new BroadcastHelper(context);
		}
	}

	public static synchronized BroadcastHelper getInstance() {
		if (instance == null) {
			throw new IllegalStateException(BroadcastHelper.class.getSimpleName()
					+ " is not initialized, call " + "initializeInstance(..) method first.");
		}

		return instance;
	}
	
	public void sendBroadcast(Intent intent) {
		// An intent without the extra reads as 0 and logs as USER_INFOR.
		Log.d("NotificationRefresh", "NotificationRefresh " + BroadcastType.parse(intent.getIntExtra("com.lordetia.intouch.notification_type", 0)).name());
		broadcastManager.sendBroadcast(intent);
	}
	
	public void sendRefreshBroadcast(BroadcastType broadcastType) {
		Intent intent = new Intent("com.lordetia.intouch.refresh");
		intent.putExtra("com.lordetia.intouch.notification_type", broadcastType.value);
		sendBroadcast(intent);
	}
	
	/**
	 * This overload sends a bare intent with no extra and does not log.
	 */
	public void sendBroadcast(String intentActionName) {
		broadcastManager.sendBroadcast(new Intent(intentActionName));
	}
	
	public void registerReceiver(BroadcastReceiver bReceiver, String intentActionName) {
		broadcastManager.registerReceiver(bReceiver, new IntentFilter(intentActionName));
	}
	
	public void registerReceiver (BroadcastReceiver bReceiver, IntentFilter intentFilter) {
		broadcastManager.registerReceiver(bReceiver, intentFilter);
	}
	
	public void unregisterReceiver(BroadcastReceiver bReceiver) {
		broadcastManager.unregisterReceiver(bReceiver);
	}
}
