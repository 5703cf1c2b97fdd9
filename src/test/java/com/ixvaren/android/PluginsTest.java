/*
 * Drives the Plugins tab and the bed sensor screens against the seeded StubServer house, and tests
 * how Device.findPlugins chooses plugin devices. The screen tests poll first, and each then adds a
 * Plugin_BedSensorsActivity to a new TabHostPlayer path, because Robolectric only records a
 * started intent and does not launch it. Settings.SELECTED_PLUGIN is a static field that tells the
 * bed sensor screens which device to show. The tests either set it by clicking a plugin row or
 * assign it directly.
 */
package com.ixvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.briralio.android.R;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.setting.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The Plugins tab and the bed sensor screens against the engine stand-in.
 */
public class PluginsTest extends StandInTestBase {

	@Test
	public void pluginRowOpensTheBedSensorTabs() {
		TabHostPlayer app = polled();
		// Index 5 of the top tab host is the Plugins screen, in the order MainActivityTest
		// asserts.
		Activity plugins = app.open(0, 5);
		assertTrue(app.texts().contains("Bedroom\nBed sensors\n"));
		ViewGroup list = (ViewGroup) plugins.findViewById(R.id.devices_container);
		// The second row's switch button picks the plugin, which stores its device id 20 and
		// starts the bed sensor activity.
		list.getChildAt(1).findViewById(R.id.buttonSwitch).performClick();
		assertEquals(20, Settings.SELECTED_PLUGIN);
		Intent started = shadowOf(plugins).getNextStartedActivity();
		assertEquals(Plugin_BedSensorsActivity.class.getName(), started.getComponent().getClassName());

		// The started intent is only recorded, so the new host is built from it by hand.
		TabHostPlayer bed = new TabHostPlayer();
		bed.path.add(Robolectric.buildActivity(Plugin_BedSensorsActivity.class, started).setup().get());
		Activity sensors = bed.open(0, 0);
		assertTrue(bed.texts().contains("Bed sensors\nDevice #\nDevice name\nArmed\nTripped\n"));
		ViewGroup table = (ViewGroup) ((ViewGroup) sensors.findViewById(android.R.id.content)).getChildAt(0);
		// The first view under the content root is read as a table, and its second child must be
		// drawn from the toptab_selected resource.
		assertEquals(R.drawable.toptab_selected, shadowOf(table.getChildAt(1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void addRemoveListsSecuritySensorsAndSaveLogs() {
		polled();
		// Assigning the static field directly skips the Plugins row click that would normally set
		// it.
		Settings.SELECTED_PLUGIN = 20;
		TabHostPlayer bed = new TabHostPlayer();
		bed.path.add(Robolectric.buildActivity(Plugin_BedSensorsActivity.class).setup().get());
		Activity addRemove = bed.open(0, 1);
		assertTrue(bed.texts().contains("Security sensors\nDevice #\nDevice name\nBed sensor\n4\nFront door sensor\n[ ] \nSave"));
		ViewGroup main = (ViewGroup) addRemove.findViewById(R.id.main);
		// The log is cleared so that get(0) is the message from this click and not from earlier
		// setup.
		ShadowLog.clear();
		main.getChildAt(1).performClick();
		assertEquals("Save pressed", ShadowLog.getLogsForTag("MIOS").get(0).msg);
	}

	@Test
	public void advancedTabSendsSecondsToTrip() {
		polled();
		Settings.SELECTED_PLUGIN = 20;
		TabHostPlayer bed = new TabHostPlayer();
		bed.path.add(Robolectric.buildActivity(Plugin_BedSensorsActivity.class).setup().get());
		Activity advanced = bed.open(0, 2);
		EditText seconds = (EditText) advanced.findViewById(R.id.editText1);
		assertEquals("30", seconds.getText().toString());
		seconds.setText("45");
		advanced.findViewById(R.id.save).performClick();
		// The seeded value 30 becomes 45 on the server as soon as the click returns.
		assertEquals("45", stubs.house().getDeviceVariable(20, "seconds_2b_tripped"));
		// The screen reads from the poll loop's copy of device 20, so the test waits until a poll
		// brings the new value back before it reopens the tab.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "45".equals(PollLoop.getInstance().getDevices().get(20).settings.get("seconds_2b_tripped"));
			}
		});
		advanced = bed.open(0, 2);
		assertEquals("45", ((TextView) advanced.findViewById(R.id.editText1)).getText().toString());

		// With the setting missing from the map, the reopened field falls back to 0.
		PollLoop.getInstance().getDevices().get(20).settings.remove("seconds_2b_tripped");
		advanced = bed.open(0, 2);
		assertEquals("0", ((TextView) advanced.findViewById(R.id.editText1)).getText().toString());
	}

	@Test
	public void findPluginsKeepsCategoryZeroWithAType() {
		// Five devices, ids 10 down to 6: category 0 with BedSensors, an empty type, category 4, a
		// null type, and Other. Only ids 10 and 6 are category 0 with a non-empty type, and they
		// are expected in ascending id order.
		Map<Integer, Device> devices = new HashMap<Integer, Device>();
		String[][] kinds = { { "0", "BedSensors" }, { "0", "" }, { "4", "BedSensors" }, { "0", null }, { "0", "Other" } };
		for (int i = 0; i < kinds.length; i++) {
			Device device = new Device();
			device.id = 10 - i;
			device.category = Integer.parseInt(kinds[i][0]);
			device.type = kinds[i][1];
			devices.put(device.id, device);
		}
		List<Device> plugins = Device.findPlugins(devices);
		assertEquals(2, plugins.size());
		assertEquals(6, plugins.get(0).id);
		assertEquals(10, plugins.get(1).id);
	}
}
