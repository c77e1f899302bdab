/*
 * Runs the VPN that applies the chosen DNS pair. onStartCommand copies the "dns1" and "dns2"
 * extras into fields and starts a worker thread, whose run builds the tunnel interface and then
 * sleeps to keep it open. When the worker ends, or the system revokes the VPN, closeTunnel closes
 * the interface and stops the service.
 */
package com.norderex.dnschanger;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

public class MainService extends VpnService implements Runnable {
    private ParcelFileDescriptor tunInterface;
    private PendingIntent configIntent;
    private String dns1, dns2;
    private Thread workerThread;
    private String tunAddress = null;
    /**
     * Static, so each new tunnel in the process gets the next host number.
     */
    private static int nextHost = 0;

    private void establishTunnel() {
        VpnService.Builder builder = new VpnService.Builder();
        int host = 0;
        if (nextHost == 254) {
            nextHost = 0;
        } else {
            host = nextHost;
            nextHost = host + 1;
        }
        tunAddress = "10.0.0." + host;
        try {
            // Any earlier interface is closed first, and errors while closing it are ignored.
            if (tunInterface != null) {
                tunInterface.close();
            }
        } catch (Exception e) {

        }
        try {
            builder.addAddress(tunAddress, 24);
            builder.addDnsServer(dns1);
            builder.addDnsServer(dns2);
            tunInterface = builder.setSession(getString(R.string.app_name))
                    .setConfigureIntent(configIntent).establish();
        } catch (Throwable th) {
            // Wrapping the error as an Exception lets run catch it, after which its finally block
            // calls closeTunnel.
            throw new IllegalArgumentException(th);
        }
    }

    private void closeTunnel() {
        try {
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
            }
        } catch (Exception e) {

        }
        this.stopSelf();
    }

    @Override
    public void onRevoke() {

        closeTunnel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle b = intent.getExtras();
        if (b != null) {
            dns1 = (String) b.get("dns1");
            dns2 = (String) b.get("dns2");
        }

        // workerThread is only ever named "DNSChange", so every start command launches a new
        // worker that builds a tunnel from the current dns1 and dns2.
        if (workerThread == null) {
            workerThread = new Thread(this, "DNSChange");
            workerThread.start();
        } else {
            if (workerThread.getName().equals("DNSChange")) {
                workerThread = new Thread(this, "DNSChange");
                workerThread.start();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        try {
            establishTunnel();
            // Keep the worker thread alive while the tunnel is up
            while (true) {
                Thread.sleep(8000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The loop ends only through an exception, such as an interrupted sleep; closeTunnel
            // then closes the interface and stops the service.
            closeTunnel();
        }
    }
}
