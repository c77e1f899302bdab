/*
 * Lets the user pick one DNS provider from a fixed list, shows its two addresses, and keeps the
 * choice and the start-on-boot checkbox in the "dnschangevpn" preferences. The spinner, the
 * providers list and the stored "currentDNS" index all use the same positions, so an index saved
 * by onItemSelected selects the same entry in onCreate. startVpn starts MainService with the
 * chosen pair, asking for VPN consent first when it is needed. After the consent result arrives,
 * or after a direct start, the activity closes itself.
 */
package com.norderex.dnschanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements Spinner.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private DnsServer currentServer;
    private EditText dns1Edit, dns2Edit;
    private Spinner spinner;
    /**
     * List order sets both the spinner positions and the values stored under "currentDNS";
     * reordering or inserting entries changes which provider a saved index picks.
     */
    List<DnsServer> providers;
    private AdView adView;
    private String logTag = null;
    private Intent serviceIntent = null;
    private CheckBox startOnBootBox = null;
    private SharedPreferences prefs = null;
    /**
     * Shared editor created in onCreate; values put through it reach storage only when commit is
     * called.
     */
    public SharedPreferences.Editor editor = null;

    private void openMarketPage() {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse("market://details?id=com.example.dnschanger"));
        startActivity(webIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 is the request code that startVpn passes with the consent intent.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                startService(serviceIntent);
            } else {
                Log.d(logTag, "operation canceled");
            }
        }
        // Closes the screen whether or not consent was given.
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stored as 1 or 0; AtBoot posts its notification for any nonzero value.
        editor.putInt("startOnBoot", isChecked ? 1 : 0);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_main);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        logTag = this.getString(R.string.app_name);

        spinner = this.findViewById(R.id.spinner);
        providers = new ArrayList<>();
        providers.add(new DnsServer("Google DNS", "8.8.8.8", "8.8.4.4"));
        providers.add(new DnsServer("Open DNS", "208.67.222.222", "208.67.220.220"));
        providers.add(new DnsServer("Level 3 DNS", "209.244.0.3","209.244.0.4"));
        providers.add(new DnsServer("Norton ConnectSafe", "199.85.126.10", "199.85.127.10"));
        providers.add(new DnsServer("OpenNIC", "107.150.40.234", "50.116.23.211"));
        providers.add(new DnsServer("DNS Advantage", "156.154.70.1", "156.154.71.1"));
        providers.add(new DnsServer("DNS.WATCH", "84.200.69.80", "84.200.70.40"));
        providers.add(new DnsServer("Comodo Secure DNS", "8.26.56.26", "8.20.247.20"));
        providers.add(new DnsServer("GreenTeamDNS", "81.218.119.11", "209.88.198.133"));
        providers.add(new DnsServer("SafeDNS", "195.46.39.39", "195.46.39.40"));
        providers.add(new DnsServer("SmartViper", "208.76.50.50", "208.76.51.51"));
        providers.add(new DnsServer("Dyn", "216.146.35.35", "216.146.36.36"));

        ArrayAdapter<DnsServer> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, providers);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(this);

        prefs = this.getSharedPreferences(
                "dnschangevpn", Context.MODE_PRIVATE);
        editor = prefs.edit();

        dns1Edit = this.findViewById(R.id.edDNS1);
        dns2Edit = this.findViewById(R.id.edDNS2);

        // A stored 0 and a missing key both mean the first provider; any other stored value must
        // lie within the list, or get throws. For example, a stored 3 selects providers.get(3),
        // the fourth entry, and moves the spinner to row 3.
        if (prefs.getInt("currentDNS", 0) == 0) {
            currentServer = providers.get(0);
            // Not committed here; the value is written by a later commit on the same editor, such
            // as the one in onItemSelected or onCheckedChanged.
            editor.putInt("currentDNS", 0);
        } else {
            currentServer = providers.get(prefs.getInt("currentDNS", 0));
            spinner.setSelection(prefs.getInt("currentDNS", 0));
        }

        // The edit fields only display the pair; startVpn sends currentServer's addresses, not the
        // text in these fields.
        dns1Edit.setText(currentServer.getPrimaryDns());
        dns2Edit.setText(currentServer.getSecondaryDns());

        startOnBootBox = this.findViewById(R.id.checkBox1);
        // The listener is attached before setChecked. Restoring a stored 1 therefore fires
        // onCheckedChanged and commits the same value again, while a stored 0 leaves the box
        // unchanged and fires nothing.
        startOnBootBox.setOnCheckedChangeListener(this);
        startOnBootBox.setChecked(prefs.getInt("startOnBoot", 0) == 1);

        // Created once here; startVpn puts the DNS extras on this same intent before each start.
        serviceIntent = new Intent(this, MainService.class);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        // The view is paused, resumed and destroyed together with the activity in onPause,
        // onResume and onDestroy.
        adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On selecting a spinner item
        currentServer = providers.get(position);
        // position maps directly onto providers because the adapter was built over that same list.
        dns1Edit.setText(currentServer.getPrimaryDns());
        dns2Edit.setText(currentServer.getSecondaryDns());

        // The committed position is what onCreate reads back to restore the selection on the next
        // launch.
        editor.putInt("currentDNS", position);
        editor.commit();
    }

    /**
     * Leaves currentServer and the stored index unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_vote:
                openMarketPage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    public void startVpn(View view) {
        // prepare returns null if this app already holds VPN consent; otherwise it returns the
        // intent for the system consent dialog.
        Intent intent = VpnService.prepare(MainActivity.this);
        // The extras are set before the branch, so both the direct start and the start in
        // onActivityResult carry the chosen pair.
        serviceIntent.putExtra("dns1", currentServer.getPrimaryDns());
        serviceIntent.putExtra("dns2", currentServer.getSecondaryDns());
        // Saved too, so that BootActivity hands the same pair to the service after a restart.
        editor.putString("dns1", currentServer.getPrimaryDns());
        editor.putString("dns2", currentServer.getSecondaryDns());
        editor.commit();
        if (intent != null) {
            startActivityForResult(intent, 3);
        } else {
            startService(serviceIntent);
            finish();
        }
    }
}
