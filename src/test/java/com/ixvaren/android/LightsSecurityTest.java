/*
 * Drives the lights, climate, windows, locks and security sensor screens, device edit and the
 * category menus under Robolectric against a StubServer. The screen tests find a row of the device
 * container by device name, act on one of its views, then wait until the stub's house holds the
 * expected device variable and the row, looked up anew, shows the polled value. The rule tests at
 * the end fill PollLoop's device map directly and build each screen on its own to check icons,
 * modes and labels. The shared pieces are the static stubs server, the PollLoop singleton and the
 * row, shows and await helpers.
 */
package com.ixvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.briralio.android.R;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.model.Room;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StubServer;

/**
 * Lights and climate, locks and security sensors, device edit and the category menus against
 * the engine stand-in.
 */
public class LightsSecurityTest extends StandInTestBase {

	@Test
	public void lightsSwitchAndDimThroughTheEngineAndAnErrorAlerts() throws Exception {
		TabHostPlayer app = polled();
		Activity lights = app.open(0, 2);
		// The Kitchen lamp appears under its room, with its switch shown as on.
		assertTrue(app.texts().contains("Kitchen\nKitchen lamp\n[x] ON"));

		// the switch sends the opposite of the polled status and snaps back until the poll
		click(lights, "Porch light", R.id.buttonSwitch);
		// Right after the click the switch still shows the polled off state.
		assertEquals(false, shows(row(lights, "Porch light"), R.id.buttonSwitch));
		// Device 3 is the porch light in the stub's house; status 1 means switched on.
		awaitHouse(3, "status", "1");
		awaitRow(lights, "Porch light", R.id.buttonSwitch, true);

		release((SeekBar) row(lights, "Ceiling light").findViewById(R.id.seek_light_level), 60);
		// Like the switch, the bar snaps back to the polled level 0 until the poll brings 60.
		assertEquals(0, shows(row(lights, "Ceiling light"), R.id.seek_light_level));
		awaitHouse(1, "level", "60");
		awaitRow(lights, "Ceiling light", R.id.seek_light_level, 60);
		// Level 60 picks icon index (60 + 24) / 25 = 3, device_dimmable_75.
		assertEquals(R.drawable.device_dimmable_75, shows(row(lights, "Ceiling light"), R.id.device_status_image));

		// a light the engine no longer has: its ERROR answer shows in an alert
		PollLoop.getInstance().getDevices().put(99, device(99, 3));
		((DeviceViewActivity) lights).renderDevices();
		click(lights, "99", R.id.buttonSwitch);
		await(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				// The engine's ERROR answer for the unknown device shows in an alert.
				return alert != null && alert.isShowing() && shadowOf(alert).getMessage().toString().contains("Invalid Device: 99");
			}
		});

		// the engine gone: the failed switch alerts too
		stubs.stop();
		try {
			click(lights, "Porch light", R.id.buttonSwitch);
			await(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
					return alert.isShowing() && "Network or server error".equals(shadowOf(alert).getMessage().toString());
				}
			});
		} finally {
			stubs = StubServer.start(PORT);
		}
	}

	@Test
	public void climateSetsModeFanAndSetpointsAndHelpShows() {
		TabHostPlayer app = polled();
		app.open(0, 2);
		// The lights tab is opened first; its second tab is climate.
		Activity climate = app.open(1, 1);
		View thermostat = row(climate, "Thermostat");
		assertEquals("21 °C", shows(thermostat, R.id.textCurrentTemp));
		assertEquals("Heat", shows(thermostat, R.id.radio_mode));
		View heater = row(climate, "Bedroom heater");
		// The heater has no cooling or fan: those containers and mode buttons 1 and 2 are hidden.
		assertEquals(View.GONE, heater.findViewById(R.id.ll_cool_container).getVisibility());
		assertEquals(View.GONE, heater.findViewById(R.id.ll_fan_container).getVisibility());
		RadioGroup heaterModes = (RadioGroup) heater.findViewById(R.id.radio_mode);
		assertEquals(View.GONE, heaterModes.getChildAt(1).getVisibility());
		assertEquals(View.GONE, heaterModes.getChildAt(2).getVisibility());

		((RadioGroup) thermostat.findViewById(R.id.radio_mode)).getChildAt(2).performClick();
		// Choosing cool leaves the row on Heat until the poll brings the new mode.
		assertEquals("Heat", shows(thermostat, R.id.radio_mode));
		awaitHouse(5, "mode", "CoolOn");
		thermostat.findViewById(R.id.buttonSwitch).performClick();
		// The switch on a thermostat sets the fan mode.
		awaitHouse(5, "fanmode", "ContinuousOn");
		thermostat.findViewById(R.id.buttonHeat).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// In Celsius the setpoint list runs from 5 to 40, one item per degree.
		assertEquals("5", dialog.getItems()[0].toString());
		assertEquals("40", dialog.getItems()[35].toString());
		// Item 18 is 5 + 18 = 23 degrees; item 22 below is 27.
		dialog.clickOnItem(18);
		awaitHouse(5, "heatsp", "23");
		thermostat.findViewById(R.id.buttonCool).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(22);
		awaitHouse(5, "coolsp", "27");
		// Waiting for the redrawn cool button guarantees the poll has arrived before the row is
		// read again.
		awaitRow(climate, "Thermostat", R.id.buttonCool, "27 °C");
		thermostat = row(climate, "Thermostat");
		assertEquals("Cool", shows(thermostat, R.id.radio_mode));
		// The fan switch now shows on, after the poll.
		assertEquals(true, shows(thermostat, R.id.buttonSwitch));
		assertEquals("23 °C", shows(thermostat, R.id.buttonHeat));

		Activity help = app.open(1, 3);
		assertTrue(app.texts().contains(help.getString(R.string.help_lights)));
	}

	@Test
	public void windowsLevelSwitchUpStopAndDown() throws Exception {
		TabHostPlayer app = polled();
		app.open(0, 2);
		Activity windows = app.open(1, 2);
		String blinds = "Living room blinds";
		release((SeekBar) row(windows, blinds).findViewById(R.id.seek_light_level), 40);
		// Device 8 is the blinds; a level above 0 shows the switch on.
		awaitHouse(8, "level", "40");
		awaitRow(windows, blinds, R.id.buttonSwitch, true);
		click(windows, blinds, R.id.buttonSwitch);
		// The switch sends level 0.
		awaitHouse(8, "level", "0");
		awaitRow(windows, blinds, R.id.seek_light_level, 0);
		// Up sets it moving, 5 every 0.3 s; Stop, sent as soon as it moves, halts it on the way
		click(windows, blinds, R.id.button_window_up);
		// Waits up to 2000 × 10 ms = 20 s for state "1", the house's moving state, so Stop is sent
		// while the blinds move.
		for (int i = 0; i < 2000 && !"1".equals(stubs.house().getDeviceVariable(8, "state")); i++) {
			Thread.sleep(10);
		}
		click(windows, blinds, R.id.button_window_stop);
		awaitHouse(8, "state", "4");
		// Stopped before reaching 100, so Stop halted the movement.
		assertTrue(Integer.parseInt(stubs.house().getDeviceVariable(8, "level")) < 100);
		click(windows, blinds, R.id.button_window_down);
		awaitHouse(8, "level", "0");
		// Down runs to level 0 and the switch shows off.
		awaitRow(windows, blinds, R.id.buttonSwitch, false);
	}

	@Test
	public void locksAndSecuritySensorsAndHelpShow() {
		TabHostPlayer app = polled();
		app.open(0, 3);
		// The security tab is opened first; its second tab is locks.
		Activity locks = app.open(1, 1);
		assertEquals(R.drawable.lock_close, shows(row(locks, "Front door lock"), R.id.button_lock));
		click(locks, "Front door lock", R.id.button_lock);
		// Clicking a closed lock sends unlock: device 7's locked becomes 0.
		awaitHouse(7, "locked", "0");
		awaitRow(locks, "Front door lock", R.id.button_lock, R.drawable.lock_open);

		Activity sensors = app.open(1, 2);
		assertEquals(stubs.house().getDeviceVariable(16, "watts") + " watts   " + stubs.house().getDeviceVariable(16, "kwh") + " kwh",
				shows(row(sensors, "Power meter"), R.id.value_text));
		assertEquals("45", shows(row(sensors, "Humidity sensor"), R.id.value_text));
		View door = row(sensors, "Front door sensor");
		assertEquals("Not tripped", shows(door, R.id.is_tripped));
		assertEquals(R.drawable.device_arm_nottriggered, shows(door, R.id.device_status_image));
		door.findViewById(R.id.buttonSwitch).performClick();
		// Unlike the light switch, the arm switch shows the new state at once.
		assertEquals(true, shows(door, R.id.buttonSwitch));
		awaitHouse(4, "armed", "0");
		// Disarmed and not tripped gives the bypass icon.
		awaitRow(sensors, "Front door sensor", R.id.device_status_image, R.drawable.device_bypass_nottriggered);

		Activity help = app.open(1, 3);
		assertTrue(app.texts().contains(help.getString(R.string.help_cameras)));

		// the lock screen opened by intent shows the unlocked lock open, and locks it
		Activity activy = Robolectric.buildActivity(SecurityTabsLockActivy.class).setup().get();
		assertEquals(R.drawable.lock_open, shows(row(activy, "Front door lock"), R.id.button_lock));
		click(activy, "Front door lock", R.id.button_lock);
		awaitHouse(7, "locked", "1");
	}

	@Test
	public void deviceEditRenamesAndMovesOrAlerts() {
		polled();
		Activity edit = edit(12);
		EditText name = (EditText) edit.findViewById(R.id.textName);
		View ok = edit.findViewById(R.id.button_ok);
		Spinner rooms = (Spinner) edit.findViewById(R.id.spinnerRoom);
		assertEquals("Garage camera", name.getText().toString());
		assertTrue(ok.isEnabled());
		// The room spinner starts with "(none)", followed by the rooms sorted by name.
		assertEquals("(none)", rooms.getItemAtPosition(0).toString());
		assertEquals("Living room", rooms.getItemAtPosition(4).toString());
		name.setText("");
		// An empty name disables OK.
		assertFalse(ok.isEnabled());

		name.setText("   ");
		// A name of spaces passes the enable check, but saving fails with the unable_to_save alert
		// and the screen stays open.
		ok.performClick();
		TabHostPlayer.settle(20000);
		assertEquals(edit.getString(R.string.unable_to_save), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(edit.isFinishing());

		name.setText("Side camera");
		rooms.setSelection(1);
		ok.performClick();
		TabHostPlayer.settle(20000);
		assertTrue(edit.isFinishing());
		assertEquals(edit.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertEquals("Side camera", stubs.house().getDeviceVariable(12, "name"));
		// Spinner position 1 is saved as room id 3.
		assertEquals("3", stubs.house().getDeviceVariable(12, "room"));
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The loop later takes the new room from the poll.
				return PollLoop.getInstance().getDevices().get(12).room == 3;
			}
		});

		edit = edit(999);
		// An unknown device id gives an empty name and a disabled OK.
		assertEquals("", ((EditText) edit.findViewById(R.id.textName)).getText().toString());
		assertFalse(edit.findViewById(R.id.button_ok).isEnabled());
	}

	@Test
	public void categoryMenusOpenTheirScreensAndSensorsShowReadings() {
		polled();
		assertEquals(Arrays.asList("LightsTabLightActivity", "LightsTabClimateActivity", "LightsTabWindowsActivity",
				"LightsTabSensorActivity"), opened(LightsListActivity.class, R.id.listview_lights, 4));
		assertEquals(Arrays.asList("CameraActivity", "SecurityTabsLockActivity", "SecurityTabsSensorsActivity"),
				opened(SecurityListActivity.class, R.id.listview_cameras, 3));
		// In the camera list only the first row starts a screen.
		assertEquals(Arrays.asList("CameraActivity", null, null), opened(CameraListActivity.class, R.id.listview_cameras, 3));

		Activity menu = Robolectric.buildActivity(LightsListActivity.class).setup().get();
		shadowOf((ListView) menu.findViewById(R.id.listview_lights)).performItemClick(3);
		// The sensor screen is built from the intent that menu row 3 started.
		Activity sensors = Robolectric.buildActivity(LightsTabSensorActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("Humidity: 45", shows(row(sensors, "Humidity sensor"), R.id.text_sensor_value));
		assertEquals("Light: 310", shows(row(sensors, "Light sensor"), R.id.text_sensor_value));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void deviceFiltersAndRoomOrder() {
		Map<Integer, Device> devices = new HashMap<Integer, Device>();
		// Each triple is id, category, room.
		for (int[] d : new int[][] { { 5, 3, 1 }, { 2, 2, 0 }, { 3, 4, 1 }, { 1, 3, 2 } }) {
			devices.put(d[0], device(d[0], d[1]));
			devices.get(d[0]).room = d[2];
		}
		// Categories 2 and 3 count as lights and category 4 does not, which gives [1, 2, 5].
		assertEquals("[1, 2, 5]", Device.findLights(devices).toString());
		assertEquals("[1, 5]", Device.findDevicesByCategory(devices, 3).toString());
		// Filtering by room keeps the order of the given list: 5 before 3.
		assertEquals("[5, 3]", Device.findDevicesByRoom(Arrays.asList(devices.get(5), devices.get(2), devices.get(3)), 1).toString());

		// id 0 leads the sorted ids while no room has it; names sort ignoring case
		Map<Integer, Room> rooms = new HashMap<Integer, Room>();
		String[] names = { "Zed", "kitchen", "Attic", "Hall" };
		// Rooms go in as ids 3, 2, 1 and then 0; the check runs before id 0 is added.
		for (int i = 3; i >= 0; i--) {
			if (i == 0) {
				// With rooms 1 kitchen, 2 Attic and 3 Hall, id 0 comes first, then the names
				// ignoring case: Attic, Hall, kitchen.
				assertEquals("[0, 2, 3, 1]", Arrays.toString(Room.getSortedRooms(rooms)));
			}
			rooms.put(i, new Room());
			rooms.get(i).id = i;
			rooms.get(i).name = names[i];
		}
		// With id 0 named Zed, it sorts last: [2, 3, 1, 0].
		assertEquals("[2, 3, 1, 0]", Arrays.toString(Room.getSortedRooms(rooms)));
	}

	@Test
	public void levelIconsModesFanSensorLabelsAndTrippedArmedIcons() {
		// A new loop and an engine in Fahrenheit, with no server: the screens render from the map
		// alone.
		PollLoop.createNewInstance();
		Engine engine = new Engine();
		engine.setTemperature("F");
		PollLoop.getInstance().setEngine(engine);
		Map<Integer, Device> devices = PollLoop.getInstance().getDevices();
		int[] levels = { 0, 1, 25, 26, 50, 51, 75, 76, 100 };
		int[] icons = { R.drawable.device_dimmable_0, R.drawable.device_dimmable_25, R.drawable.device_dimmable_50,
				R.drawable.device_dimmable_75, R.drawable.device_dimmable_100 };
		for (int i = 0; i < levels.length; i++) {
			devices.put(i, device(i, 2, "level", "" + levels[i]));
		}
		Activity lights = Robolectric.buildActivity(LightsTabLightActivity.class).setup().get();
		for (int i = 0; i < levels.length; i++) {
			// Icon index is (level + 24) / 25: 0 gives 0, 1 and 25 give 1, 26 and 50 give 2, 51
			// and 75 give 3, 76 and 100 give 4.
			assertEquals("level " + levels[i], icons[(levels[i] + 24) / 25], shows(row(lights, "" + i), R.id.device_status_image));
		}

		devices.clear();
		devices.put(1, device(1, 5, "mode", "heaton", "fanmode", "Auto"));
		devices.put(2, device(2, 5));
		devices.put(3, device(3, 5, "mode", "EnergySavingsMode"));
		// on its own, as LightsListActivity opens it: the setpoint dialog needs no tab host
		Activity climate = Robolectric.buildActivity(LightsTabClimateActivity.class).setup().get();
		// The mode "heaton" matches Heat regardless of case.
		assertEquals("Heat", shows(row(climate, "1"), R.id.radio_mode));
		// Fan mode Auto shows the switch off; with no fan mode, device 2 shows it on.
		assertEquals(false, shows(row(climate, "1"), R.id.buttonSwitch));
		assertEquals("Off", shows(row(climate, "2"), R.id.radio_mode));
		assertEquals(true, shows(row(climate, "2"), R.id.buttonSwitch));
		// With no temperature setting the row shows 0 in the engine's unit.
		assertEquals("0 °F", shows(row(climate, "2"), R.id.textCurrentTemp));
		// a mode none of the buttons has: a chosen mode is sent and the row goes back to no mode
		((RadioGroup) row(climate, "3").findViewById(R.id.radio_mode)).getChildAt(3).performClick();
		assertEquals(null, shows(row(climate, "3"), R.id.radio_mode));
		row(climate, "2").findViewById(R.id.buttonHeat).performClick();
		CharSequence[] temps = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// In Fahrenheit the setpoint list has 45 items starting at 60, i.e. 60 to 104.
		assertEquals(45, temps.length);
		assertEquals("60", temps[0].toString());

		devices.clear();
		devices.put(1, device(1, 18));
		devices.put(2, device(2, 21, "watts", "7"));
		Activity sensors = Robolectric.buildActivity(LightsTabSensorActivity.class).setup().get();
		// A light sensor with no reading shows 0.
		assertEquals("Light: 0", shows(row(sensors, "1"), R.id.text_sensor_value));
		assertEquals("Watts: 7", shows(row(sensors, "2"), R.id.text_sensor_value));

		devices.put(4, device(4, 4, "tripped", "1", "armed", "1"));
		devices.put(5, device(5, 4, "tripped", "1", "armed", "0"));
		devices.put(6, device(6, 4, "tripped", "0", "armed", "1"));
		devices.put(7, device(7, 4));
		Activity security = Robolectric.buildActivity(SecurityTabsSensorsActivity.class).setup().get();
		// A missing kwh shows 0.
		assertEquals("7 watts   0 kwh", shows(row(security, "2"), R.id.value_text));
		int[] tripArm = { R.drawable.device_arm_triggered, R.drawable.device_bypass_triggered,
				R.drawable.device_arm_nottriggered, R.drawable.device_bypass_nottriggered };
		// Devices 4 to 7 cover tripped and armed, tripped and disarmed, not tripped and armed, and
		// neither.
		for (int i = 0; i < 4; i++) {
			assertEquals(tripArm[i], shows(row(security, "" + (i + 4)), R.id.device_status_image));
		}
		// A tripped sensor shows the android_lang_tripped text.
		assertEquals(security.getString(R.string.android_lang_tripped), shows(row(security, "4"), R.id.is_tripped));
	}

	// ------------------------------------------------------------------ helpers

	private static Device device(int id, int category, String... settings) {
		Device device = new Device();
		device.id = id;
		device.name = "" + id;
		device.category = category;
		for (int i = 0; i < settings.length; i += 2) {
			device.settings.put(settings[i], settings[i + 1]);
		}
		return device;
	}

	/** The row of the device list whose name is the given one, or null. */
	private static View row(Activity screen, String name) {
		// Children without a text_name view are skipped.
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.devices_container);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.text_name) != null && name.equals(shows(row, R.id.text_name))) {
				return row;
			}
		}
		return null;
	}

	/** What a view of a row shows: a switch's state, an image's drawable, a bar's level, a checked mode or a text. */
	private static Object shows(View row, int id) {
		View view = row.findViewById(id);
		// CompoundButton is a TextView, so it must be tested before the TextView fallback.
		if (view instanceof CompoundButton) {
			return ((CompoundButton) view).isChecked();
		} else if (view instanceof ImageView) {
			return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
		} else if (view instanceof SeekBar) {
			return ((SeekBar) view).getProgress();
		} else if (view instanceof RadioGroup) {
			RadioGroup modes = (RadioGroup) view;
			// With no mode checked the id is -1, for which findViewById gives null, and so does
			// this method.
			View checked = modes.findViewById(modes.getCheckedRadioButtonId());
			return checked == null ? null : ((TextView) checked).getText().toString();
		}
		return ((TextView) view).getText().toString();
	}

	private static void awaitRow(final Activity screen, final String name, final int id, final Object value) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The row is looked up on every check, since it may be missing or replaced while
				// the screen redraws.
				View row = row(screen, name);
				return row != null && value.equals(shows(row, id));
			}
		});
	}

	private static void awaitHouse(final int device, final String variable, final String value) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Compares the variable as the stub's house stores it, as a string.
				return value.equals(stubs.house().getDeviceVariable(device, variable));
			}
		});
	}

	private static void click(Activity screen, String name, int id) {
		row(screen, name).findViewById(id).performClick();
	}

	/** Moves a level bar and lets go of it, as a user's drag does. */
	private static void release(SeekBar bar, int level) {
		bar.setProgress(level);
		// Calling onStopTrackingTouch is what makes the screen send the level; setProgress alone
		// does not end a drag.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private static Activity edit(int deviceId) {
		// The screen reads the device id from the DEVICE_ID extra.
		Intent intent = new Intent().putExtra(BaseActivity.DEVICE_ID, deviceId);
		return Robolectric.buildActivity(DeviceEditActivity.class, intent).setup().get();
	}

	/** Clicks each row of a category menu; the simple names of the screens they start (null for none). */
	private static List<String> opened(Class<? extends Activity> type, int list, int rows) {
		Activity menu = Robolectric.buildActivity(type).setup().get();
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < rows; i++) {
			shadowOf((ListView) menu.findViewById(list)).performItemClick(i);
			// getNextStartedActivity also takes the intent off the queue, so each row's result
			// stands alone.
			Intent started = shadowOf(menu).getNextStartedActivity();
			// Everything up to the last dot is dropped, leaving the simple name.
			result.add(started == null ? null : started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		return result;
	}
}
