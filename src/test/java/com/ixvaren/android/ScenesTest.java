/*
 * Tests the Scenes area against the StubServer house: running, editing and deleting scenes from
 * the list, the options menu, recording a new scene, help, and the list adapter's sections. Most
 * tests poll first, open the Scenes tab (index 1 of the top host), and then open a tab of the
 * scene host one level down (0 list, 1 new scene, 2 help). Actions are sent straight to the engine
 * through BackEnd.sendServiceAction. Results are checked both on screen and in the server's house
 * records. The server is restarted before every test, and several tests stop it in the middle to
 * force failures.
 */
package com.ixvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briralio.android.R;
import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Room;
import com.ixvaren.android.model.Scene;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;

/**
 * Scenes against the engine stand-in: list and run, edit, delete, the menu, recording, help.
 */
public class ScenesTest extends StandInTestBase {

	/**
	 * Prefix for service ids that control() and the action table add in front of a bare service
	 * name.
	 */
	private static final String UPNP = "urn:upnp-org:serviceId:";
	/**
	 * Prefix chosen in the action table when a service name starts with "-".
	 */
	private static final String GATEWAY = "urn:gateway:serviceId:";

	/** Each test gets the seeded house. */
	@Before
	public void freshHouse() throws Exception {
		// Restarting gives each test the seeded house again, with no scenes or rooms left over
		// from earlier edits.
		stubs.stop();
		stubs = StubServer.start(PORT);
		// The static recording flag would otherwise carry a recording from an earlier test into
		// this one.
		SceneNewActivity.inProgress = false;
	}

	@Test
	public void listShowsScenesByRoomAndATapRunsOne() {
		final TabHostPlayer app = polled();
		final ListView list = (ListView) app.open(0, 1).findViewById(R.id.listViewScene);
		assertTrue(app.texts().contains(
				"Home Remote\nLeave home\nBedroom\nGood night\nKitchen\nBreakfast\nLiving room\nAll lights on\n"));
		// The adapter position is used as the child index, which holds only while the list is
		// scrolled to the top.
		int position = items(list).indexOf("Good night");
		View row = list.getChildAt(position);
		list.performItemClick(row, position, position);
		final View spinner = row.findViewById(R.id.progress_loading);
		// The loading spinner shows as soon as the tap lands, before the engine answers.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// The row is found again on each check because a refresh may rebind the list. The run is
		// done once the spinner is gone, the left icon is green and the right icon is active.
		await(new Callable<Boolean>() {
			public Boolean call() {
				TextView name = (TextView) list.getChildAt(items(list).indexOf("Good night")).findViewById(R.id.text_name);
				return spinner.getVisibility() == View.GONE && icon(name, 0) == R.drawable.green
						&& icon(name, 2) == R.drawable.active;
			}
		});
		assertEquals("Good night|3|4|4", stubs.house().getScenes().get(2));
		// Running Good night must change device 5's heatsp variable on the server.
		assertEquals("18", stubs.house().getDeviceVariable(5, "heatsp"));
	}

	@Test
	public void editSavesNameAndRoomAndARefusedSaveStays() throws Exception {
		TabHostPlayer app = polled();
		// Item 0 of the row's context menu opens the editor, which is started from the application
		// context.
		longPress((ListView) app.open(0, 1).findViewById(R.id.listViewScene), "Breakfast", 0);
		final SceneEditActivity edit = Robolectric.buildActivity(SceneEditActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		EditText name = (EditText) edit.findViewById(R.id.textSceneName);
		Spinner room = (Spinner) edit.findViewById(R.id.spinnerRoom);
		View ok = edit.findViewById(R.id.button_ok);
		assertEquals("Breakfast", name.getText().toString());
		assertEquals("Kitchen", room.getSelectedItem().toString());
		// An empty name disables OK, so an unnamed save cannot be sent.
		name.setText("");
		assertFalse(ok.isEnabled());
		name.setText("Late breakfast");
		// With the server stopped the save fails. The editor must show the alert and stay open
		// instead of finishing.
		stubs.stop();
		try {
			ok.performClick();
			awaitAlert("Unable to save the scene.");
			assertFalse(edit.isFinishing());
		} finally {
			// The restart is in a finally block so the rest of the test has a server even if the
			// failure checks throw.
			stubs = StubServer.start(PORT);
		}

		// Spinner position 2 is Hall, which is where the list later shows the renamed scene.
		room.setSelection(2);
		ok.performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing() && "Scene saved.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("Late breakfast|4|-1|2", stubs.house().getScenes().get(3));
		// After the save the list regroups the scene under its new room's heading.
		awaitText(app, "Hall\nLate breakfast\n");
	}

	@Test
	public void deleteAsksThenRemovesTheSceneAndARefusedDeleteAlerts() {
		final TabHostPlayer app = polled();
		final ListView list = (ListView) app.open(0, 1).findViewById(R.id.listViewScene);
		// Item 1 of the context menu is delete, which first asks for confirmation.
		longPress(list, "Leave home", 1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Do you really want to delete this scene?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "Scene deleted.".equals(ShadowToast.getTextOfLatestToast()) && !items(list).contains("Leave home");
			}
		});
		assertNull(stubs.house().getScenes().get(4));
		// Leave home no longer appears between Home Remote and the Bedroom heading.
		assertTrue(app.texts().contains("Home Remote\nBedroom\nGood night\n"));

		// The server stays down, so confirming the second delete must show an alert instead of a
		// toast.
		stubs.stop();
		longPress(list, "Breakfast", 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitAlert("Unable to delete the scene.");
	}

	@Test
	public void optionsMenuNewSceneOpensTheNewSceneTab() {
		// No poll is made, because the menu alone does not need an engine.
		TabHostPlayer app = TabHostPlayer.launch();
		Window window = app.open(0, 1).getWindow();
		// The menu key reaches the tab's own window, which the host's content holds.
		window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Selecting the menu_add item must switch the scene host (path level 1) to its new scene
		// tab.
		assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_add, 0));
		assertEquals(1, tab(app));
	}

	@Test
	public void newSceneRecordsPausesListsDeletesAndSavesIntoANewRoom() {
		final TabHostPlayer app = polled();
		app.open(0, 1);
		// Opening the new scene tab starts a recording on the engine.
		SceneNewActivity recorder = (SceneNewActivity) app.open(1, 1);
		awaitText(app, "Now recording");
		assertEquals("Recording started.", ShadowToast.getTextOfLatestToast());
		// the screen made again while the recording runs shows its controls
		recorder = (SceneNewActivity) app.open(1, 1);
		assertNotNull(recorder.findViewById(R.id.button_stop));
		// Dimming device 1 to 40 is recorded. Running a scene on device 0 is sent too, but it
		// never shows in the list.
		control(1, UPNP + "Dimming1", "SetLoadLevelTarget", "newLoadlevelTarget=40");
		control(0, GATEWAY + "HomeAutomationGateway1", "RunScene", "SceneNum=1");
		// Pause choice 5 is shown later as 60.
		pause(recorder, 5);
		recorder.findViewById(R.id.button_stop).performClick();
		awaitText(app, "listed below.\nCeiling light\n40%\nPause\n60\nSave");
		// Item 0 of the first recorded row's context menu removes that row, which leaves only the
		// pause.
		longPress((ListView) recorder.findViewById(R.id.list_view_scene_record), null, 0);
		awaitText(app, "listed below.\nPause\n60\nSave");

		// The first Save moves to the naming step, with a name field and a room list.
		recorder.findViewById(R.id.button_save).performClick();
		EditText name = (EditText) recorder.findViewById(R.id.textSceneName);
		View save = recorder.findViewById(R.id.button_save);
		final ListView rooms = (ListView) recorder.findViewById(R.id.list_view_rooms);
		assertEquals(Arrays.asList("(none)", "Bedroom", "Hall", "Kitchen", "Living room"), items(rooms));
		// A name of spaces alone counts as empty, so Save is disabled.
		name.setText("  ");
		assertFalse(save.isEnabled());
		recorder.findViewById(R.id.button_add_room).performClick();
		AlertDialog addRoom = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(addRoom).getView()).setText("Garage");
		addRoom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return items(rooms).contains("Garage");
			}
		});
		// The new room is created on the server as room 5.
		assertEquals("Garage", stubs.house().getRooms().get(5));
		// After the new room is added and the list sorted, Garage sits at position 2, between
		// Bedroom and Hall, and its id is 5.
		rooms.performItemClick(null, 2, 5);
		name.setText("Movie night");
		save.performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// A successful save returns the scene host to its list tab.
				return tab(app) == 0;
			}
		});
		assertEquals("Movie night|5|-1|2", stubs.house().getScenes().get(5));

		// Tab 0 of the scene host is the scene list, which must now hold the new scene under its
		// new room.
		ListView list = (ListView) app.open(1, 0).findViewById(R.id.listViewScene);
		awaitText(app, "Garage\nMovie night\n");
		int position = items(list).indexOf("Movie night");
		list.performItemClick(list.getChildAt(position), position, position);
		awaitText(app, "Movie night\nRunning\n");
	}

	@Test
	public void newSceneNeedsAnEngineAndHandlesNothingRecordedCancelAndAFailedStart() {
		TabHostPlayer app = TabHostPlayer.launch();
		app.open(0, 1);
		// Without a poll there is no engine, so recording is refused with an error dialog.
		app.open(1, 1);
		assertTrue(app.texts().contains("dialog: ERROR You must first log in and select a system."));

		app = polled();
		app.open(0, 1);
		Activity recorder = app.open(1, 1);
		awaitText(app, "Now recording");
		recorder.findViewById(R.id.button_stop).performClick();
		// Stopping with no devices controlled says so instead of showing a list.
		awaitText(app, "You didn't control any devices, so nothing was recorded.");
		recorder.findViewById(R.id.button_help).performClick();
		// Help switches to tab 2, and OK afterwards goes back to the list tab.
		assertEquals(2, tab(app));
		recorder.findViewById(R.id.button_ok).performClick();
		assertEquals(0, tab(app));

		recorder = app.open(1, 1);
		awaitText(app, "Now recording");
		control(3, UPNP + "SwitchPower1", "SetTarget", "newTargetValue=1");
		recorder.findViewById(R.id.button_stop).performClick();
		awaitText(app, "Porch light\nOn\n");
		// Cancel drops the recorded porch light and returns to the list.
		recorder.findViewById(R.id.button_cancel).performClick();
		assertEquals(0, tab(app));

		// With the server down, starting a recording fails and shows a message.
		stubs.stop();
		app.open(1, 1);
		awaitText(app, "Unable to record the scene.");
	}

	@Test
	public void helpTabShowsTheScenesHelp() {
		TabHostPlayer app = TabHostPlayer.launch();
		app.open(0, 1);
		app.open(1, 2);
		assertTrue(app.texts().contains("Tap a scene to run it. Press and hold a scene to edit or delete it."));
	}

	@Test
	public void sceneListSectionsHeadersViewTypesAndRows() {
		// A new poll loop with no engine, filled by hand so that the adapter can be tested alone.
		PollLoop.createNewInstance();
		room(1, "attic");
		room(2, "Basement");
		// Zeta and Alpha share Basement (room 2), Porch has no room (0), and attic gets no scenes,
		// so attic gets no heading.
		scene(5, "Zeta", 2, 2, true, "Waiting");
		scene(3, "Alpha", 2, -1, false, "");
		scene(7, "Porch", 0, 4, false, null);
		ListView list = (ListView) Robolectric.buildActivity(SceneDevicesActivity.class).setup().get()
				.findViewById(R.id.listViewScene);
		ListAdapter adapter = list.getAdapter();
		// The scenes with no room come first under an empty heading. A room heading follows, with
		// its scenes sorted by name.
		assertEquals(Arrays.asList("", "Porch", "Basement", "Alpha", "Zeta"), items(list));
		int[] types = new int[adapter.getCount() + 1];
		for (int i = 0; i < types.length; i++) {
			types[i] = adapter.getItemViewType(i);
		}
		// Headings are type 0, Porch is type 1, and Basement's scenes are type 2. The extra
		// position past the end gives -1.
		assertEquals("[0, 1, 0, 2, 2, -1]", Arrays.toString(types));
		assertEquals(3, adapter.getViewTypeCount());
		assertFalse(adapter.isEnabled(2));
		assertTrue(adapter.isEnabled(3));
		// A heading's view is a bare TextView holding the room name and cannot be clicked.
		assertEquals("Basement", ((TextView) adapter.getView(2, null, list)).getText().toString());

		View row = adapter.getView(4, null, list);
		TextView name = (TextView) row.findViewById(R.id.text_name);
		TextView comment = (TextView) row.findViewById(R.id.text_comment);
		assertEquals("Zeta", name.getText().toString());
		// Zeta, with state 2, shows red on the left, and because it is active it shows the active
		// icon on the right.
		assertEquals(R.drawable.red, icon(name, 0));
		assertEquals(R.drawable.active, icon(name, 2));
		assertEquals(View.VISIBLE, comment.getVisibility());
		assertEquals("Waiting", comment.getText().toString());
		// a recycled row loses what the other scene had
		assertEquals(row, adapter.getView(3, row, list));
		// Alpha, with state -1 and not active, shows black and no right icon, and its empty
		// comment is hidden.
		assertEquals(R.drawable.black, icon(name, 0));
		assertEquals(0, icon(name, 2));
		assertEquals(View.GONE, comment.getVisibility());

		// two rooms of one name each keep their scenes under a header of their own
		room(4, "Basement");
		scene(9, "Cellar", 4, -1, false, null);
		List<String> both = items((ListView) Robolectric.buildActivity(SceneDevicesActivity.class).setup().get()
				.findViewById(R.id.listViewScene));
		assertEquals(2, Collections.frequency(both, "Basement"));
		assertTrue(both.containsAll(Arrays.asList("Alpha", "Zeta", "Cellar")));
	}

	@Test
	public void recordedActionsShowPerKindLabelsPausesInSecondsAndNoDeviceZero() throws Exception {
		TabHostPlayer app = polled();
		app.open(0, 1);
		SceneNewActivity recorder = (SceneNewActivity) app.open(1, 1);
		awaitText(app, "Now recording");
		String[] actions = { "1 Dimming1 SetLoadLevelTarget newLoadlevelTarget=40",
				"1 SwitchPower1 SetTarget newTargetValue=1", "0 -HomeAutomationGateway1 RunScene SceneNum=3",
				"3 SwitchPower1 SetTarget newTargetValue=0", "4 -SecuritySensor1 SetArmed newArmedValue=1",
				"4 -SecuritySensor1 SetArmed newArmedValue=0", "5 HVAC_UserOperatingMode1 SetModeTarget NewModeTarget=CoolOn",
				"5 TemperatureSetpoint1_Cool SetCurrentSetpoint NewCurrentSetpoint=24",
				"5 TemperatureSetpoint1_Heat SetCurrentSetpoint NewCurrentSetpoint=19",
				"7 -DoorLock1 SetTarget newTargetValue=1", "7 -DoorLock1 SetTarget newTargetValue=0",
				"8 WindowCovering1 Up", "8 WindowCovering1 Stop", "8 WindowCovering1 Down",
				"8 SwitchPower1 SetTarget newTargetValue=1", "8 Dimming1 SetLoadLevelTarget newLoadlevelTarget=30" };
		for (String action : actions) {
			// The added space lets split give at least three parts, and split drops the trailing
			// empty string. "8 WindowCovering1 Up" gives three parts, so null arguments are
			// passed.
			String[] a = (action + " ").split(" ");
			String service = a[1].startsWith("-") ? GATEWAY + a[1].substring(1) : UPNP + a[1];
			control(Integer.parseInt(a[0]), service, a[2], a.length > 3 ? a[3] : null);
		}
		// A pause with nothing picked is recorded as 5, and choice 6 as 120.
		pause(recorder, -1);
		pause(recorder, 6);
		recorder.findViewById(R.id.button_stop).performClick();
		awaitText(app, "listed below");
		// Labels depend on the action: dimming shows a percent, a switch shows On or Off, arming
		// shows Arm or Bypass, a setpoint shows Cool or Heat with the value, and a lock shows
		// Locked or Unlocked. Device 0's RunScene is left out.
		assertEquals(Arrays.asList("Ceiling light=40%", "Ceiling light=On", "Porch light=Off", "Front door sensor=Arm",
				"Front door sensor=Bypass", "Thermostat=CoolOn", "Thermostat=Cool: 24", "Thermostat=Heat: 19",
				"Front door lock=Locked", "Front door lock=Unlocked", "Living room blinds=Up", "Living room blinds=Stop",
				"Living room blinds=Down", "Living room blinds=Open", "Living room blinds=30%", "Pause=5", "Pause=120"),
				rows(recorder));

		// What the engine may leave out or repeat: a pause's delay, an argument (the later wins).
		Method parse = SceneNewActivity.class.getDeclaredMethod("parseActionRecord", JSONArray.class);
		parse.setAccessible(true);
		// org.json accepts the single quotes. Record 1 has no action, so it becomes a pause with
		// delay 0. The repeated argument keeps its later value, 1, so the light is On.
		recorder.showRecordList((SceneNewActivity.ActionRecord[]) parse.invoke(recorder, new JSONArray(
				"[{'id':1},{'id':3,'action':{'device':3,'action':'SetTarget',"
						+ "'arguments':[{'name':'newTargetValue','value':'0'},{'name':'newTargetValue','value':'1'}]}}]")));
		assertEquals(Arrays.asList("Pause=0", "Porch light=On"), rows(recorder));
	}

	/** Sends an action as the device screens do; while recording, the engine records it. */
	private static void control(int device, String service, String action, String arguments) {
		// The action goes to the engine through the poll loop's engine, with DeviceNum first and
		// then any extra arguments. It must report success.
		assertTrue(BackEnd.sendServiceAction(PollLoop.getInstance().getEngine(), "lu_action", service, action,
				"DeviceNum=" + device + (arguments == null ? "" : "&" + arguments)));
	}

	/** Presses Pause and OKs the choice of that index (-1: none picked). */
	private static void pause(Activity recorder, int choice) {
		recorder.findViewById(R.id.button_pause).performClick();
		AlertDialog pause = (AlertDialog) ShadowDialog.getLatestDialog();
		// With -1 no item is clicked, so OK takes whatever the dialog has by default.
		if (choice >= 0) {
			shadowOf(pause).clickOnItem(choice);
		}
		pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets queued work run after OK, so the next step sees the pause.
		TabHostPlayer.settle(20000);
	}

	private static List<String> rows(Activity recorder) {
		ListView list = (ListView) recorder.findViewById(R.id.list_view_scene_record);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so the result does not depend on which
			// rows are on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.text_scene_action_device)).getText() + "="
					+ ((TextView) row.findViewById(R.id.text_scene_action_name)).getText());
		}
		return rows;
	}

	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// String.valueOf turns a null item into the text "null" instead of throwing.
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return items;
	}

	private static void room(int id, String name) {
		Room room = new Room();
		room.id = id;
		room.name = name;
		// Goes straight into the poll loop's map and bypasses the server.
		PollLoop.getInstance().getRooms().put(id, room);
	}

	private static void scene(int id, String name, int room, int state, boolean active, String comments) {
		Scene scene = new Scene();
		scene.id = id;
		scene.name = name;
		scene.room = room;
		scene.state = state;
		scene.active = active;
		scene.comments = comments;
		PollLoop.getInstance().getScenes().put(id, scene);
	}

	private static int icon(TextView view, int side) {
		// Compound drawables come in left, top, right, bottom order, so side 0 is the left icon
		// and side 2 the right. A missing icon gives 0.
		Drawable drawable = view.getCompoundDrawables()[side];
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	private static int tab(TabHostPlayer app) {
		// Path level 1 is the scene area's TabActivity, whose current tab index is returned.
		return ((TabActivity) app.path.get(1)).getTabHost().getCurrentTab();
	}

	/** Long-presses the row showing the text (null: the first row) and picks the context menu's item. */
	private static void longPress(ListView list, String text, int item) {
		// List children cover only the on-screen rows, so the adapter position is shifted by the
		// first visible position. A null text takes the first child.
		list.getChildAt(text == null ? 0 : items(list).indexOf(text) - list.getFirstVisiblePosition()).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	private static void awaitAlert(final String message) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				// String.valueOf lets a dialog with no message compare as "null" instead of
				// throwing.
				return dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
			}
		});
	}
}
