/*
 * Wizard step that embeds the system Wi-Fi settings screen inside its own layout through the
 * ActivityGroup's local activity manager. It finishes with RESULT_CANCELED on Back and RESULT_OK
 * on Next. Next is enabled only while Wi-Fi is connected. onResume sets that state and registers a
 * connectivity receiver, which keeps it current, and onPause unregisters the receiver, so the two
 * calls must stay paired.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrolia.C2DMProxy_Infocus.R;

public class WifiControlActivity extends ActivityGroup {
    private static final String TAG = "C2DM";
    private Button m_btnNext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_control);

        LinearLayout objLayout = (LinearLayout) findViewById(R.id.layout_wifi_control);
        Intent intentWifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intentWifi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The Wi-Fi settings activity is started under the id "WifiControl", and its window's
        // decor view is added to this layout rather than shown as a separate screen.
        objLayout.addView(getLocalActivityManager().startActivity("WifiControl", intentWifi).getDecorView());

        Button btnBack = (Button)findViewById(R.id.button_back);
        btnBack.setOnClickListener(new View.OnClickListener() {     
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        // Assigned in onCreate, which runs before onResume and the receiver dereference this
        // field.
        m_btnNext = (Button)findViewById(R.id.button_next);
        m_btnNext.setOnClickListener(new View.OnClickListener() {     
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on the registration in onResume.
        unregisterReceiver(m_objReceiver);
        super.onPause(); 
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The button state is set at once on resume rather than waiting for the next connectivity
        // broadcast.
        m_btnNext.setEnabled(CheckWifiConnected());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(m_objReceiver, filter);
    }
    
    /**
     * Returns true only for CONNECTED. A missing Wi-Fi NetworkInfo maps to UNKNOWN, and it,
     * CONNECTING and every other state give false.
     */
    protected boolean CheckWifiConnected() {
        boolean blConnected = true;
        
        final ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
         
        NetworkInfo.State wifiState;
        if (netInfo == null)
            wifiState = NetworkInfo.State.UNKNOWN;
        else
            wifiState = netInfo.getState();
        Log.d(TAG, "Wifi state: " + wifiState.toString());

        if (wifiState != NetworkInfo.State.CONNECTED)
            blConnected = false;
        
        return blConnected;
    }
    
    private BroadcastReceiver m_objReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            Log.d(TAG, "WifiControlActivity receive strAction: " + strAction);

            if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Rechecks the Wi-Fi state itself on each connectivity change instead of reading
                // it from the intent extras.
                m_btnNext.setEnabled(CheckWifiConnected());
            }
        }
    };
}
