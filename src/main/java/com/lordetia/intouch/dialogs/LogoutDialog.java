/*
 * Handles logout confirmation and the logout steps, all through static methods. show builds a
 * yes/no alert, and "yes" runs logout and then finishes the calling activity. logout unregisters
 * the stored device token, clears notifications and the badge, and queues a background wipe of the
 * database, preferences and external cache. It then starts StartActivity. The instance onClick is
 * empty.
 */
package com.lordetia.intouch.dialogs;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.galdaro.nmcorekit.helpers.NMFileHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.StartActivity;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.MxTSQLiteHelper;
import com.lordetia.intouch.helpers.BadgeHelper;
import com.lordetia.intouch.helpers.SPHelper;
import com.lordetia.intouch.services.WSManager;

import java.io.File;

public class LogoutDialog implements DialogInterface.OnClickListener {

	/**
	 * Shows yes-no confirmation dialog.
	 * 
	 * @param activity
	 *            Context.
	 */
	public static void show(final Activity activity) {
		new MxTAlertBuilder(activity)
				.setMessage(R.string.logout_confirm)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// logout starts StartActivity first, and finish then removes the
								// activity that showed the confirmation.
								logout(activity);
								activity.finish();
							}
						}).show();
	}

	/**
	 * Cleanup the current user and context.
	 * 
	 * @param activity
	 *            Context.
	 */
	public static void logout(final Activity activity) {

		// The token must be read here, synchronously, because the wipe queued below clears the
		// shared preferences that hold it.
		clearDeviceInfor();
		NotificationManager mNotificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		BadgeHelper.INSTANCE.clearBadge();
		// Clean up database and shared preferences.
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
			@Override
			public void run() {
				MxTSQLiteHelper.getInstance().emptyDatabase();
				SPHelper.getInstance().clearAll();

				// Removes all files from the external cache.
				File file = activity.getExternalCacheDir();
				if (file != null) {
					NMFileHelper.deleteFilesInDirectory(file);
				}
			}
		});

		// Show StartActivity UI and clear the activities above it.
		Intent intent = new Intent(activity, StartActivity.class);
		// CLEAR_TOP removes any activities above an existing StartActivity in the task, so the
		// user cannot navigate back into logged-in screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	private static void clearDeviceInfor() {
		// Unregister registered device token.
		String token = SPHelper.getInstance().getSharer()
				.getString("device_token", null);

		// No unregister request is sent when no device token was ever stored.
		if (token != null) {
			WSManager.removeUserDevice(token, null);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
