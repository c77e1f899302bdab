/*
 * Runs MainService against ShadowVpnServiceBuilder and watches, from the test thread, the tunnels
 * that the service's "DNSChange" worker thread establishes. startService creates the service and
 * delivers one start command. awaitTunnel polls the shadow's static last until a new builder holds
 * an established descriptor. stopWorkers interrupts and joins the workers and clears last, and it
 * must run after every test, here and in BootTest, so that no stale builder or thread carries
 * over.
 */
package com.norderex.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import device.ShadowVpnServiceBuilder;

/** MainService's worker thread, establishing the tunnel through the device's VPN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    static ServiceController<MainService> startService(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1; the worker is started from
        // onStartCommand, so a tunnel only appears some time after this returns.
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for a tunnel established by another builder than the previous one. */
    static ShadowVpnServiceBuilder awaitTunnel(ShadowVpnServiceBuilder previous) throws InterruptedException {
        // At most 500 polls of 10 ms each, so a test gives up after roughly five seconds.
        for (int i = 0; i < 500; i++) {
            ShadowVpnServiceBuilder last = ShadowVpnServiceBuilder.last;
            // Comparing against previous tells a restart's new builder apart from the old one; a
            // non-null tunnel means establish() has returned.
            if (last != previous && last != null && last.tunnel != null) {
                return last;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no tunnel was established");
    }

    /** Interrupts the "DNSChange" workers, which sleep until then, and waits for them to end. */
    static void stopWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DNSChange")) {
                thread.interrupt();
                // join waits until the worker ends, so the test hangs here if a worker ignores the
                // interrupt.
                thread.join();
            }
        }
        ShadowVpnServiceBuilder.last = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        stopWorkers();
    }

    private static Intent pair(String dns1, String dns2) {
        return new Intent(RuntimeEnvironment.getApplication(), MainService.class)
                .putExtra("dns1", dns1).putExtra("dns2", dns2);
    }

    @Test
    public void startEstablishesTheTunnelAndARestartKeepsThePair() throws InterruptedException {
        ServiceController<MainService> controller = startService(pair("9.9.9.9", "149.112.112.112"));
        ShadowVpnServiceBuilder first = awaitTunnel(null);
        // The tunnel address is taken as 10.0.0.x with a /24 prefix.
        assertTrue(first.address.matches("10\\.0\\.0\\.\\d+"));
        assertEquals(24, first.prefixLength);
        assertEquals(Arrays.asList("9.9.9.9", "149.112.112.112"), first.dnsServers);
        assertEquals("DNS Change", first.session);

        // A second start command without extras, with start id 2, still builds the new tunnel with
        // the first pair and closes the old descriptor.
        controller.withIntent(new Intent(RuntimeEnvironment.getApplication(), MainService.class)).startCommand(0, 2);
        ShadowVpnServiceBuilder second = awaitTunnel(first);
        assertEquals(Arrays.asList("9.9.9.9", "149.112.112.112"), second.dnsServers);
        assertFalse(first.tunnel.getFileDescriptor().valid());
        assertTrue(second.tunnel.getFileDescriptor().valid());
    }

    @Test
    public void revokeClosesTheTunnelAndStops() throws InterruptedException {
        ServiceController<MainService> controller = startService(pair("9.9.9.9", "149.112.112.112"));
        ShadowVpnServiceBuilder builder = awaitTunnel(null);
        // onRevoke is called directly; it closes the open tunnel and the service stops itself.
        controller.get().onRevoke();
        assertFalse(builder.tunnel.getFileDescriptor().valid());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void rejectedAddressClosesTheTunnelAndStops() throws InterruptedException {
        ServiceController<MainService> controller = startService(pair("9.9.9.9", "149.112.112.112"));
        ShadowVpnServiceBuilder builder = awaitTunnel(null);
        // "dns.example" is a host name, so the shadow's addDnsServer throws and the worker gives
        // up before establish().
        controller.withIntent(pair("dns.example", "149.112.112.112")).startCommand(0, 2);
        // The service stops on the worker thread, so the test polls for up to about five seconds.
        for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(builder.tunnel.getFileDescriptor().valid());
        // last is the new builder, whose address was recorded but whose establish() never ran.
        assertNull(ShadowVpnServiceBuilder.last.tunnel);
    }
}
