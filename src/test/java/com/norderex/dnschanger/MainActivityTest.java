/*
 * Drives MainActivity through Robolectric as a launcher would, and provides the helpers open, text
 * and start that BootTest also uses. Choosing a spinner entry fills both address fields and saves
 * the position as "currentDNS" in "dnschangevpn". The check box saves "startOnBoot" as 1 or 0.
 * Every open() builds a new activity over the same preferences, so a second open() acts as a
 * reopened screen. The start button asks for VPN consent (request code 3) only when
 * ShadowVpnService's prepare result is non-null, then starts MainService with the pair as
 * "dns1"/"dns2" and finishes.
 */
package com.norderex.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The main screen, started as a launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity open() {
        // setup() runs create, start and resume, so the views, listeners and ad banner are ready
        // when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Picks the provider at this position and taps the start button. */
    static void start(MainActivity activity, int position) {
        Spinner spinner = activity.findViewById(R.id.spinner);
        // The item-selected callback is posted to the looper, so it is idled before the click;
        // without that the fields could still hold the previous pair.
        spinner.setSelection(position);
        shadowOf(activity.getMainLooper()).idle();
        ((ViewGroup) spinner.getParent()).getChildAt(4).performClick();
    }

    @Test
    public void choosingAProviderShowsSavesAndRestoresItsPair() {
        MainActivity activity = open();
        Spinner spinner = activity.findViewById(R.id.spinner);
        // The spinner offers 12 providers, at positions 0 to 11.
        assertEquals(12, spinner.getCount());
        spinner.setSelection(3);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("199.85.126.10", text(activity, R.id.edDNS1));
        assertEquals("199.85.127.10", text(activity, R.id.edDNS2));
        // The default -1 tells a missing key apart from a saved position 0.
        assertEquals(3, activity.getSharedPreferences("dnschangevpn", Context.MODE_PRIVATE).getInt("currentDNS", -1));

        MainActivity reopened = open();
        // The new activity restores position 3 from "currentDNS" and fills the fields from it.
        assertEquals(3, ((Spinner) reopened.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("199.85.126.10", text(reopened, R.id.edDNS1));
        assertEquals("199.85.127.10", text(reopened, R.id.edDNS2));
    }

    @Test
    public void startOnBootBoxSavesAndRestoresItsState() {
        MainActivity activity = open();
        CheckBox box = activity.findViewById(R.id.checkBox1);
        // Fresh preferences leave the box unchecked.
        assertFalse(box.isChecked());
        box.performClick();
        assertEquals(1, activity.getSharedPreferences("dnschangevpn", Context.MODE_PRIVATE).getInt("startOnBoot", -1));

        CheckBox reopened = open().findViewById(R.id.checkBox1);
        assertTrue(reopened.isChecked());
        reopened.performClick();
        // The first activity's preferences are read here; they name the same file, so they see the
        // 0 written through the reopened screen.
        assertEquals(0, activity.getSharedPreferences("dnschangevpn", Context.MODE_PRIVATE).getInt("startOnBoot", -1));
        assertFalse(((CheckBox) open().findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void voteOpensTheMarketPage() {
        MainActivity activity = open();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_vote));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.dnschanger", market.getDataString());
    }

    @Test
    public void adBannerLoadsAndFollowsTheScreen() {
        // The controller is kept so that the test can drive pause, resume and destroy on the same
        // activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AdView adView = controller.get().findViewById(R.id.adView);
        // A non-null request shows that loadAd was called during setup.
        assertNotNull(adView.loadedRequest);
        assertFalse(adView.paused);
        controller.pause();
        assertTrue(adView.paused);
        controller.resume();
        assertFalse(adView.paused);
        // Destroying the activity reaches the banner's destroy, as pause and resume reached it
        // above.
        controller.pause().stop().destroy();
        assertTrue(adView.destroyed);
    }

    @Test
    public void startAsksForConsentThenStartsTheServiceWithThePair() {
        // A non-null prepare result means consent is missing, and this intent is what the activity
        // must launch for a result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity activity = open();
        start(activity, 1);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, consent.requestCode);
        // Nothing is started while consent is pending.
        assertNull(shadowOf(activity).getNextStartedService());

        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(new ComponentName(activity, MainService.class), service.getComponent());
        assertEquals("208.67.222.222", service.getStringExtra("dns1"));
        assertEquals("208.67.220.220", service.getStringExtra("dns2"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedConsentStartsNothingAndFinishes() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity activity = open();
        start(activity, 1);
        // A refusal is sent as RESULT_CANCELED.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void givenConsentStartsTheServiceAtOnce() {
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = open();
        start(activity, 2);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("209.244.0.3", shadowOf(activity).getNextStartedService().getStringExtra("dns1"));
        assertTrue(activity.isFinishing());
    }
}
