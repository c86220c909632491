package com.lordetia.intouch.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.activities.LauncherActivity;
import com.lordetia.intouch.objects.NotificationObj;

/**
 * Receives the GCM pushes (com.google.android.c2dm.intent.RECEIVE). The data bundle is a
 * NotificationObj; it is shown unless canShow() says no (sent by me, or its chat or discussion is
 * on screen). Tapping it starts LauncherActivity with the NotificationObj JSON under its class
 * name, which SlidingActivity.handleReceiverNotification reads.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationObj notification = NotificationObj.parse(intent.getExtras());
        if (notification == null || !notification.canShow()) {
            return;
        }
        Intent open = new Intent(context, LauncherActivity.class);
        open.putExtra(NotificationObj.class.getName(), NMJsonHelper.toJson(notification));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One notification per chat or discussion: a newer push replaces the older one.
        int id = notification.id == null ? 0 : notification.id.hashCode();
        PendingIntent tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.appicon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notification.msg)
                .setTicker(notification.msg)
                .setAutoCancel(true)
                .setContentIntent(tap);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
