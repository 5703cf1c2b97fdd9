/*
 * Hosts the app's top-level tab bar and keeps the stored WiFi state current. onCreate starts a
 * fresh poll loop, publishes the activity through a static instance, and adds one tab per section;
 * the plugins tab is added only when Settings.PLUGINS_ENABLED is set. While resumed, the activity
 * reads the WiFi connection once and then listens for network state broadcasts, recording each
 * result in Settings and passing it to the poll loop. onPause saves Settings and stops listening.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Scene;
import com.ixvaren.android.setting.Settings;
import com.briralio.android.R;

import java.util.HashMap;

public class MainActivity extends TabActivity {

	/**
	 * Set in onCreate so other code can reach the running tab host through getInstance. It is null
	 * before the first onCreate.
	 */
	private static MainActivity instance;

	public static MainActivity getInstance() {
		return instance;
	}
	Intent intent;
	private ViewGroup tabTvView;
    private static final String TAB_HOME = "tabHome";
    private static final String TAB_SCENE = "tabScene";
    private static final String TAB_LIGHT = "tabLight";
    private static final String TAB_CAMERA = "tabCamera";
    private static final String TAB_TV = "tabTv";
    private static final String TAB_PLUGINS = "tabPlugins";


    private IntentFilter wifiStateFilter;
	private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				handleNetworkStateChanged((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
			}
		}
	};
	private HashMap<Integer, Scene> scenes;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any tab is added, so a poll loop instance exists before any tab content is
        // created.
        PollLoop.createNewInstance();
        instance = this;
        setContentView(R.layout.tab);
        
        TabHost tabHost = getTabHost();
        
        tabHost.addTab(tabHost.newTabSpec(TAB_HOME)
                .setIndicator(createTabIndicator(R.string.home, R.drawable.toptab_home))
                .setContent(new Intent(this, HomeActivity.class)));
        
        tabHost.addTab(tabHost.newTabSpec(TAB_SCENE)
                .setIndicator(createTabIndicator(R.string.scenes, R.drawable.toptab_scene))
                .setContent(new Intent(this, SceneActivity.class)));
        
        tabHost.addTab(tabHost.newTabSpec(TAB_LIGHT)
                .setIndicator(createTabIndicator(R.string.lights_climate, R.drawable.toptab_lights))
                .setContent(new Intent(this, LightsActivity.class)));
        
        tabHost.addTab(tabHost.newTabSpec(TAB_CAMERA)
                .setIndicator(createTabIndicator(R.string.cameras_security, R.drawable.toptab_cameras))
                .setContent(new Intent(this, SecurityActivity.class)));
        
        tabHost.addTab(tabHost.newTabSpec(TAB_TV)
                .setIndicator(createTabIndicator(R.string.tv_av, R.drawable.toptab_tv))
                .setContent(new Intent(this, TVActivity.class)));
        if (Settings.PLUGINS_ENABLED) {
	        tabHost.addTab(tabHost.newTabSpec(TAB_PLUGINS)
	                .setIndicator(createTabIndicator(R.string.android_lang_plugins, R.drawable.toptab_tv))
	                .setContent(new Intent(this, PluginsActivity.class)));
        }

    }

    /**
     * Inflates a fresh indicator view for each tab. A zero text id or icon id leaves that part of
     * the layout as inflated.
     */
    private View createTabIndicator(int textId, int iconId) {
        View tabIndicator = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
        if (textId != 0) {
            TextView textTopTab = (TextView) tabIndicator.findViewById(R.id.textTopTab);
            textTopTab.setText(textId);
        }
        if (iconId != 0) {
            ImageView iconTopTab = (ImageView) tabIndicator.findViewById(R.id.iconTopTab);
            iconTopTab.setImageResource(iconId);
        }
        
        return tabIndicator;
    }

	public ViewGroup getTabTvView() {
		return tabTvView;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reads the current connection directly, so Settings holds the WiFi state and IP before
		// any broadcast is handled.
		checkWifiState();
		registerReceiver(wifiStateReceiver, createWifiStateFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();

		Settings.getInstance().save();
		// onResume registers the receiver and onPause unregisters it, so the registrations stay
		// paired across pause and resume cycles.
		unregisterReceiver(wifiStateReceiver);
	}

	private IntentFilter createWifiStateFilter() {
		// The filter is built once and reused on every resume. The receiver acts only on the
		// network-state action and ignores the WiFi-state action that the filter also matches.
		if (wifiStateFilter == null) {
			wifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		}
		return wifiStateFilter;
	}

	protected void handleNetworkStateChanged(NetworkInfo info) {
		// Any state other than CONNECTED, including connecting or suspended, is recorded as WiFi
		// off.
		if (info.getState() == NetworkInfo.State.CONNECTED) {
			Settings.getInstance().setLastWifi(true);
			PollLoop.getInstance().setNetworkChanged(true);
			TLog.e("WiFi connected");
		} else {
			Settings.getInstance().setLastWifi(false);
			PollLoop.getInstance().setNetworkChanged(false);
			TLog.e("WiFi disconnected");
		}
	}

	private void checkWifiState() {
		TLog.d("Checking WiFi...");

		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo currentWifi = wifiManager.getConnectionInfo();
		// Only a positive IP value counts as connected. Otherwise the last IP is cleared to an
		// empty string.
		if (currentWifi != null && currentWifi.getIpAddress() > 0) {
			int ipAddress = currentWifi.getIpAddress();
			StringBuffer ipBuf = new StringBuffer();
			// The int holds the first octet in its lowest byte, so the octets are taken from the
			// low end using unsigned shifts. For example, 0x0100A8C0 becomes 192.168.0.1.
			ipBuf.append(ipAddress & 0xff).append('.');
			ipAddress = ipAddress >>> 8;
			ipBuf.append(ipAddress & 0xff).append('.');
			ipAddress = ipAddress >>> 8;
			ipBuf.append(ipAddress & 0xff).append('.');
			ipAddress = ipAddress >>> 8;
			ipBuf.append(ipAddress & 0xff);
			Settings.getInstance().setLastIP(ipBuf.toString());
			Settings.getInstance().setLastWifi(true);

			TLog.d("WiFi connected.");
			TLog.d("IP Address: " + ipBuf);
		} else {
			Settings.getInstance().setLastIP("");
			Settings.getInstance().setLastWifi(false);

			TLog.d("WiFi disconnected.");
		}
	}
}
