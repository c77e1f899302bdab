/*
 * Started from the boot notification, rebuilds the MainService start intent from the DNS pair
 * saved in preferences and clears that notification. It then asks for VPN consent, or starts the
 * service at once, and closes itself in either path.
 */
package com.norderex.dnschanger;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;

public class BootActivity extends Activity {

    private Intent serviceIntent = null;
    /**
     * Same request code that MainActivity uses for the consent dialog; onActivityResult checks for
     * it.
     */
    private int requestCode = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            startService(serviceIntent);
        }
        // Finishes even when the user declines, and in that case the service is never started.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        serviceIntent = new Intent(this, MainService.class);
        // The pair that MainActivity.startVpn saved, under the extras' own names.
        SharedPreferences prefs = getSharedPreferences("dnschangevpn", Context.MODE_PRIVATE);
        serviceIntent.putExtra("dns1", prefs.getString("dns1", null));
        serviceIntent.putExtra("dns2", prefs.getString("dns2", null));

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(0);

        // prepare returns null when consent was already granted, so the service can start without
        // a dialog.
        Intent intent = VpnService.prepare(BootActivity.this);
        if (intent != null) {
            startActivityForResult(intent, requestCode);
        } else {
            startService(serviceIntent);
            finish();
        }

    }
}
