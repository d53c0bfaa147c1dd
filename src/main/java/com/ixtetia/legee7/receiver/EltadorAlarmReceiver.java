/*
 * Posts the text carried by a matching broadcast as a system notification on the "eltador_alarm"
 * channel. onReceive ignores other actions, builds the notification with the text as expandable
 * big-text content, and creates the channel on Android 8.0 and later before posting.
 */
package com.ixtetia.legee7.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixtetia.legee7.R;

public class EltadorAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION = "tw.com.eltador.remote.action.NEED_TO_CHARGE";
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent == null) || (!ACTION.equals(intent.getAction()))) {
            return;
        }

        // A missing extra yields null here, and the notification is still posted with that as its
        // big text.
        String text = intent.getStringExtra("text");

        Notification notification = new NotificationCompat.Builder(context, "eltador_alarm")
                .setContentTitle("Eltador")
                .setSmallIcon(R.drawable.ic_launcher)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(null)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Channels exist only from API 26, so older systems skip this. Re-creating a channel
            // with the same id does not add a second one, which is why it can run on every
            // broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("eltador_alarm", "Eltador", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Every post uses the same fixed id, so a new alert replaces the previous one instead
            // of stacking.
            notificationManager.notify(42168, notification);
        }
    }
}
