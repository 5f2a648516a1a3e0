package com.evlenex.android.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import com.evlenex.android.R;

public class NCSGcmListenerService extends GcmListenerService {

    // calculate next notification ID
    private int nextNotificationId() {

        // Shares the "ncsGCM" preferences file with the registration service, which also reads and
        // writes "ln".
        SharedPreferences settings = getSharedPreferences("ncsGCM", Context.MODE_PRIVATE);
        int nid = 1;
        if (settings != null) {
            // controls how many messages will be stacked
            int next = settings.getInt("no", 0) + 1;
            // Cycles IDs 1, 2, 3, then back to 1, so at most three notifications stay visible and
            // the fourth replaces the first.
            if (next <= 3) {
                nid = next;
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("no", nid);
            editor.putLong("ln", System.currentTimeMillis()); // time stamp

            editor.apply();
        }
        return nid;
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        if (null != message) {
            Intent intent = new Intent(this, NCSMainActivity.class);

            // identify the notification
            int nid = nextNotificationId();

            // The notification id as request code gives each notification its own PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, nid, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
            notificationBuilder.setContentTitle("MotorGallery.example"); // title
            notificationBuilder.setContentText(message); // message
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS); // flash lights
            notificationBuilder.setAutoCancel(true); // once user taps it will close
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            try {
                // Wake lock is taken only after a successful notify; any exception skips it too.
                notificationManager.notify(nid, notificationBuilder.build());
                WakeLockHelper.acquireWakeLock(getApplicationContext());
            } catch (Exception e) {
                // notification failures are ignored
            }
        }

        // Runs for every message, even one without a "message" field.
        NCSApp.setForceRefresh(true);
    }
}
