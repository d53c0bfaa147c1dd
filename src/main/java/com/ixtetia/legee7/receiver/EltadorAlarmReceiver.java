package com.ixtetia.legee7.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.ixtetia.legee7.R;

public class EltadorAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION = "tw.com.eltador.remote.action.NEED_TO_CHARGE";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action, or no intent at all, are ignored so that only the
        // charge warning posts this notification.
        if ((intent == null) || (!ACTION.equals(intent.getAction()))) {
            return;
        }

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
            // The fixed id means each new warning replaces the previous one in the shade instead
            // of stacking.
            notificationManager.notify(42168, notification);
        }
    }
}
