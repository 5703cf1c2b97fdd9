/*
 * Builds a two-tab screen. The first tab shows a view inflated once and kept by the activity; the
 * second hosts the help activity. updateTVs rebuilds the list from the poll loop's devices and the
 * application's engines on create and on every resume. While the activity is resumed, device
 * changes also rebuild it: the listener is registered in onResume and removed in onPause. A tap
 * passes the tapped object to openTV, which starts the remote with an id and a type number.
 */
package com.ixvaren.android;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixvaren.android.backend.DeviceChangedListener;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Engine;
import com.briralio.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * TV/AV section with two tabs: the TV list (infrared devices and the locator's TV accessories,
 * shown from the avtv layout) and help. Tapping a TV opens its remote in AVTVTabsActivity.
 */
public class TVActivity extends TabActivity {

	/**
	 * Infrared TVs are devices of this category in the poll loop.
	 */
	static final int TV_CATEGORY = 15;

	/**
	 * Kept from the inflated layout because updateTVs updates these views on every rebuild.
	 */
	private View avtvView;
	private ListView listViewAVTV;
	private TextView textAddNewTVSuggestion;

	/**
	 * Devices (type 1) and engines (types 2 and 3), in the order the list shows them.
	 */
	private List<Object> tvs = new ArrayList<Object>();

	/**
	 * Device changes can arrive off the UI thread, so the list is rebuilt through runOnUiThread.
	 */
	private DeviceChangedListener deviceChangedListener = new DeviceChangedListener() {
		// One runnable is reused for every change, so no object is created per event.
		private Runnable updateTVsTask = new Runnable() {
			public void run() {
				updateTVs();
			}
		};

		public void deviceChanged() {
			// runOnUiThread runs the rebuild at once on the UI thread, or posts it from any other
			// thread.
			runOnUiThread(updateTVsTask);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tab layout provides the TabHost that getTabHost returns.
		setContentView(R.layout.tab);

		// The list tab is a view of this activity, so its views are kept from the inflated layout.
		avtvView = getLayoutInflater().inflate(R.layout.avtv, null);
		// Looked up in avtvView rather than the activity, because this layout is not the content
		// view.
		listViewAVTV = (ListView) avtvView.findViewById(R.id.listViewAVTV);
		textAddNewTVSuggestion = (TextView) avtvView.findViewById(R.id.textAddNewTVSuggestion);
		listViewAVTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes tvs because each rebuild sets a new adapter over the same new
				// list.
				openTV(tvs.get(position));
			}
		});

		TabHost tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("tvTab1")
				.setIndicator(createTabIndicator(R.string.tv_av))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						// The same view is returned every time, so the tab shows the list that
						// updateTVs keeps current.
						return avtvView;
					}
				}));

		tabHost.addTab(tabHost.newTabSpec("tvTab2")
				.setIndicator(createTabIndicator(R.string.help))
				.setContent(new Intent(this, TVTabsHelpActivity.class)));

		// Fills the list before the first resume, which rebuilds it again.
		updateTVs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Changes made while paused were missed, so the list is rebuilt before listening again.
		updateTVs();
		PollLoop.getInstance().addDeviceChangedListener(deviceChangedListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listener keeps the list from being rebuilt while the activity is not in
		// front.
		PollLoop.getInstance().removeDeviceChangedListener(deviceChangedListener);
	}

	/**
	 * Lists the infrared TVs of the poll loop, then the TV accessories of the engines map. With
	 * none, the suggestion to add a TV shows instead of the list.
	 */
	private void updateTVs() {
		// A new list rather than clear(), since the current adapter still holds the old one until
		// it is replaced below.
		tvs = new ArrayList<Object>();
		// Devices come first, then engines; openTV tells them apart by type.
		tvs.addAll(Device.findDevicesByCategory(PollLoop.getInstance().getDevices(), TV_CATEGORY));

		// The engines map stays null until the locator has answered.
		Map<Integer, Engine> engines = IxvaRenApplication.getInstance().getEngines();
		if (engines != null) {
			for (Engine engine : engines.values()) {
				// Engines that are not accessories are left out.
				if (engine.isAccessories()) {
					tvs.add(engine);
				}
			}
		}
		TLog.d("TVs: " + tvs.size());

		// ArrayAdapter shows each item by its toString.
		listViewAVTV.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, tvs));
		if (tvs.isEmpty()) {
			listViewAVTV.setVisibility(View.GONE);
			textAddNewTVSuggestion.setVisibility(View.VISIBLE);
		} else {
			textAddNewTVSuggestion.setVisibility(View.GONE);
			listViewAVTV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A device opens as type 1 by its id. An accessory opens by its serial number, as type 2 when
	 * it has an address and type 3 when it is reached through the relay.
	 */
	private void openTV(Object item) {
		Intent intent = new Intent(this, AVTVTabsActivity.class);
		// Only Device and Engine objects are put in tvs, so anything else is cast to Engine.
		if (item instanceof Device) {
			intent.putExtra(AVTVTabsActivity.TV_ID, ((Device) item).id);
			intent.putExtra(AVTVTabsActivity.TV_TYPE, 1);
		} else {
			Engine engine = (Engine) item;
			intent.putExtra(AVTVTabsActivity.TV_ID, engine.getSerialNumber());
			// Utils.isEmpty is true for both null and "", so an engine with either address opens
			// as type 3.
			intent.putExtra(AVTVTabsActivity.TV_TYPE, Utils.isEmpty(engine.getIpAddress()) ? 3 : 2);
		}
		startActivity(intent);
	}

	private View createTabIndicator(int textId) {
		// Inflated without a parent because the TabHost attaches the indicator itself.
		View view = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
		TextView textView = (TextView) view.findViewById(R.id.textTopTab);
		textView.setText(textId);
		return view;
	}
}
