/*
 * Hosts the web page: onCreate makes a WebBridge for the web_url resource, adds the fragment the
 * bridge creates to the container, passes the launch intent to the bridge and starts the update
 * check. Later intents go to the same bridge, and every resume refreshes the badge.
 */
package com.symevan.android.gsbizclub.app.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symevan.android.gsbizclub.R;

public class MainAct extends Activity {

    WebBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bridge = new WebBridge(this, getString(R.string.web_url), null);
        getFragmentManager().beginTransaction().add(R.id.container, bridge.createClient()).commit();
        bridge.onActivityResult(getIntent());
        bridge.checkAppUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bridge.onActivityResult(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bridge.updateBadgeCount();
    }
}
