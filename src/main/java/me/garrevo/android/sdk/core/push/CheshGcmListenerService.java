/*
 * Builds a notification from the start intent's "title", "message" and optional "bigText" extras,
 * and posts it under an id taken from the "id" extra. It then releases any wake lock a wakeful
 * start took and stops itself.
 */
package me.garrevo.android.sdk.core.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Shows a verified push, started wakefully with the push's extras.
 */
public class CheshGcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true);
        String bigText = intent.getStringExtra("bigText");
        if (bigText != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(bigText));
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The "id" extra must be present. Its hashCode is the notification id, so showing the same
        // push id again replaces the earlier notification.
        notificationManager.notify(intent.getStringExtra("id").hashCode(), builder.build());

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        // stopSelf(startId) stops the service only if no later start command has arrived.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
