/*
 * Posts a notification after the device finishes booting, but only when the "startOnBoot"
 * preference is nonzero; it does not start the VPN itself, and tapping the notification opens
 * BootActivity, which restarts MainService.
 */
package com.norderex.dnschanger;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

public class AtBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot broadcast is handled; any other action delivered here is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            final SharedPreferences prefs = context.getSharedPreferences("dnschangevpn", Context.MODE_PRIVATE);
            int startOnBoot = prefs.getInt("startOnBoot", 0);
            // MainActivity stores 1 or 0 under this key; a missing key reads as 0, so nothing is
            // posted until the box has been checked.
            if (startOnBoot != 0) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("DNS Change")
                        .setContentText("Click here to reset DNS servers.")
                        .setAutoCancel(true);

                Intent resultIntent = new Intent(context, BootActivity.class);

                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                context,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                // Id 0 is the one BootActivity cancels; FLAG_CANCEL_CURRENT above replaces any
                // earlier pending intent with the same request code.
                mNotificationManager.notify(0, mBuilder.build());
            }
        }
    }
}
