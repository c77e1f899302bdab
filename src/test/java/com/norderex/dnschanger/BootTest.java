/*
 * Checks what happens after a restart, in two steps. First, AtBoot posts a notification on
 * ACTION_BOOT_COMPLETED only when the "startOnBoot" preference in "dnschangevpn" is 1; the tests
 * set that preference by clicking MainActivity's check box. Second, BootActivity takes the
 * notification down, asks for VPN consent with request code 3 when
 * ShadowVpnService.setPrepareResult gives it an intent, and then starts MainService. The worker
 * threads that MainService leaves running are stopped after every test.
 */
package com.norderex.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

/** After a restart: AtBoot's notification, and BootActivity starting the saved pair again. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    /**
     * The Robolectric application, whose preferences and notification manager all the tests below
     * share.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * MainService's worker threads outlive the test, so they are stopped here; stopWorkers also
     * clears ShadowVpnServiceBuilder.last, which keeps a later awaitTunnel(null) from returning
     * this test's builder.
     */
    @After
    public void tearDown() throws InterruptedException {
        MainServiceTest.stopWorkers();
    }

    private void boot() {
        // Robolectric delivers the broadcast through the main looper, so AtBoot's onReceive has
        // not run until the looper is idled.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(context.getMainLooper()).idle();
    }

    @Test
    public void bootPostsTheNotificationWhenStartOnBootIsOn() {
        ((CheckBox) MainActivityTest.open().findViewById(R.id.checkBox1)).performClick();
        boot();
        // The notification is expected under id 0, the same id that BootActivity later clears.
        Notification notification = notifications.getNotification(0);
        assertEquals("DNS Change", shadowOf(notification).getContentTitle());
        assertEquals("Click here to reset DNS servers.", shadowOf(notification).getContentText());
        assertEquals(new ComponentName(context, BootActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void nothingIsPostedWhenStartOnBootIsOffOrForAnotherAction() {
        // Preferences start empty in each Robolectric test, so "startOnBoot" is unset here and the
        // boot posts nothing.
        boot();
        assertEquals(0, notifications.size());
        // With the preference forced to 1, a different action still posts nothing, which shows
        // that AtBoot checks the action as well as the preference.
        context.getSharedPreferences("dnschangevpn", Context.MODE_PRIVATE).edit().putInt("startOnBoot", 1).commit();
        new AtBoot().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootActivityStartsTheSavedPairAfterConsent() throws InterruptedException {
        // A null prepare result means consent is already held, so the click below starts the
        // service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = MainActivityTest.open();
        ((CheckBox) main.findViewById(R.id.checkBox1)).performClick();
        MainActivityTest.start(main, 6);
        // Taken off the list: the service that MainActivity started is gone after a restart.
        shadowOf(main).getNextStartedService();
        boot();

        // Consent is now missing, so BootActivity must ask for it before it starts anything.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        // Creating BootActivity has cancelled AtBoot's notification.
        assertNull(notifications.getNotification(0));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 3 is the same code that MainActivity uses for its consent screen.
        assertEquals(3, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());

        Intent service = shadowOf(activity).getNextStartedService();
        // Running the started intent as a fresh service shows that the tunnel carries the pair
        // saved before the boot.
        MainServiceTest.startService(service);
        assertEquals(Arrays.asList("84.200.69.80", "84.200.70.40"), MainServiceTest.awaitTunnel(null).dnsServers);
    }

    @Test
    public void bootActivityStartsNothingWhenConsentIsRefused() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A refusal starts no service, and the activity still finishes.
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootActivityStartsTheServiceAtOnceWhenConsentWasGiven() {
        ShadowVpnService.setPrepareResult(null);
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        // With consent already held, no consent screen is shown and MainService is started
        // directly from onCreate.
        assertEquals(new ComponentName(activity, MainService.class), shadowOf(activity).getNextStartedService().getComponent());
        assertTrue(activity.isFinishing());
    }
}
