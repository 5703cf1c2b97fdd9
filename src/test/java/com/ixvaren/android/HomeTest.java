/*
 * Drives the home screens under Robolectric against a StubServer on PORT: provisioning, log in and
 * register, the engine list, rooms, refresh, logout, help and debug, and the password screens.
 * Each test starts from a StandInTestBase helper (loggedIn, polled) or launches TabHostPlayer
 * itself, acts on views, lets TabHostPlayer settle or awaits a condition, then reads views,
 * Settings, the PollLoop singleton and the stub's users. Settings and PollLoop are process-wide
 * singletons that the screens and the assertions share, so the tests read them directly. A test
 * that stops the stub server starts it again in a finally block, so the code after it still finds
 * one on PORT.
 */
package com.ixvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.briralio.android.R;
import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.DataCache;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.setting.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.StubServer;

/**
 * The Home jobs against the stand-ins: provision, log in, register, engines, rooms, refresh,
 * logout, help and debug, and the password screens.
 */
public class HomeTest extends StandInTestBase {

	@Test
	public void firstRunProvisionsThenLogsInAndConnectsTheFirstEngine() throws Exception {
		final TabHostPlayer app = loggedIn();
		// A first run must have stored a non-zero serial; it is kept to show below that a restart
		// does not provision again.
		int accessory = Settings.getInstance().getPkAccessory();
		assertTrue(accessory != 0);
		assertEquals("demo", Settings.getInstance().getUsername());

		final ListView engines = (ListView) app.top().findViewById(R.id.list_engines);
		// The stub server answers with two engines, so the list has two rows.
		assertEquals(2, engines.getAdapter().getCount());
		// Row state comes from the poll, so the test waits for "Ready" before it reads any row.
		await(() -> app.texts().contains("Ready"));
		View first = row(engines, 0);
		// The checked box marks the connected engine; its id text is the serial 30001 prefixed
		// with "#".
		assertTrue(((CheckBox) first.findViewById(R.id.engine_list_check)).isChecked());
		assertEquals("#30001", text(first, R.id.engine_list_text_id));

		// The next start keeps the stored provision and, without remember password, asks for it again.
		Activity form = restart().top();
		// The same serial after the restart proves the stored provision was reused.
		assertEquals(accessory, Settings.getInstance().getPkAccessory());
		assertEquals("demo", text(form, R.id.textLoginUsername));
		// Without remember password the password field comes back empty, while the username is
		// filled in.
		assertEquals("", text(form, R.id.textLoginPassword));
	}

	@Test
	public void logInChecksTheFormAndRemembersThePassword() throws Exception {
		TabHostPlayer app = TabHostPlayer.launch();
		// A fresh launch with no stored login shows the form.
		TabHostPlayer.settle(30000);
		Activity form = app.top();
		View go = form.findViewById(R.id.button_go);
		type(form, R.id.textLoginPassword, "wrong");
		// A password alone leaves Go disabled; both fields need text.
		assertFalse(go.isEnabled());
		type(form, R.id.textLoginUsername, "demo");
		assertTrue(go.isEnabled());
		go.performClick();
		TabHostPlayer.settle(30000);
		// app.texts() reports a shown dialog with the "dialog:" prefix, which is how the refused
		// login is seen.
		assertTrue(app.texts().contains("dialog:  The username or password is not valid."));
		// A refused login stores no username.
		assertNull(Settings.getInstance().getUsername());
		ShadowDialog.getLatestDialog().dismiss();
		type(form, R.id.textLoginPassword, "");
		// Clearing the password disables Go again.
		assertFalse(go.isEnabled());

		type(form, R.id.textLoginPassword, "demo123");
		((CheckBox) form.findViewById(R.id.checkRememberPassword)).setChecked(true);
		go.performClick();
		// the app goes to the background while logging in: the login goes on
		((HomeTabsEngineActivity) form).onSaveInstanceState(new Bundle());
		TabHostPlayer.settle(30000);
		// The form activity itself now holds the engine list, so the login finished despite the
		// saved state.
		assertNotNull(form.findViewById(R.id.list_engines));
		// remembered: the next start fetches the engines without the form
		assertNotNull(restart().top().findViewById(R.id.list_engines));
		// With remember password checked, the password is kept in Settings across the restart.
		assertEquals("demo123", Settings.getInstance().getPassword());
	}

	@Test
	public void registerChecksTheFormAndCreatesTheUser() {
		TabHostPlayer app = TabHostPlayer.launch();
		TabHostPlayer.settle(30000);
		Activity form = app.top();
		View go = form.findViewById(R.id.button_go);
		// Choosing Register switches the form; with its fields empty, Go is disabled.
		form.findViewById(R.id.radioRegister).performClick();
		assertFalse(go.isEnabled());
		type(form, R.id.textRegisterUsername, "demo");
		// The email is checked when focus leaves its field, which is why focus is moved before the
		// toast is read.
		form.findViewById(R.id.textRegisterEmail).requestFocus();
		type(form, R.id.textRegisterEmail, "not an email");
		form.findViewById(R.id.textRegisterPassword).requestFocus();
		assertEquals("The email address is not valid.", ShadowToast.getTextOfLatestToast());
		type(form, R.id.textRegisterEmail, "new@example.com");
		type(form, R.id.textRegisterPassword, "se#cret");
		// The passwords are compared when focus leaves the confirmation field.
		form.findViewById(R.id.textRegisterConfirmPassword).requestFocus();
		type(form, R.id.textRegisterConfirmPassword, "se#crets");
		form.findViewById(R.id.textRegisterEmail).requestFocus();
		assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
		assertFalse(go.isEnabled());
		type(form, R.id.textRegisterConfirmPassword, "se#cret ");
		// Go enables once the confirmation differs only by a trailing space, so that case counts
		// as matching.
		assertTrue(go.isEnabled());

		go.performClick();
		TabHostPlayer.settle(30000);
		// "demo" already exists on the stub server, so registering it is refused with a dialog.
		assertTrue(app.texts().contains("dialog:  This username is already in use."));
		ShadowDialog.getLatestDialog().dismiss();
		type(form, R.id.textRegisterUsername, "newcomer");
		go.performClick();
		TabHostPlayer.settle(30000);
		// Only the username changes; the same email and password then create the user.
		assertTrue(stubs.hasUser("newcomer"));
		// the whole password, reserved characters and all, was sent and is the one that logs in
		assertTrue(BackEnd.login("newcomer", "se#cret"));
		assertEquals("newcomer", Settings.getInstance().getUsername());
		// After registering, the same form shows the two engines, as after a log in.
		assertEquals(2, ((ListView) form.findViewById(R.id.list_engines)).getAdapter().getCount());
	}

	@Test
	public void enginesShowAddressIconFirmwareAlertAndState() {
		TabHostPlayer app = polled();
		ListView list = (ListView) app.top().findViewById(R.id.list_engines);
		// Waiting for "Ready" on the first row makes sure the poll has run before icons are read.
		await(() -> text(row(list, 0), R.id.engine_list_text_loading).equals("Ready"));
		View home = row(list, 0);
		// The check box carries the engine's name.
		assertEquals("Home engine", text(home, R.id.engine_list_check));
		assertEquals("127.0.0.1", text(home, R.id.engine_list_text_ip));
		// Compound drawables index left, top, right, bottom: index 2 is the address icon on the
		// right, index 0 the state light on the left.
		assertEquals(R.drawable.network_local, icon(home, R.id.engine_list_text_ip, 2));
		assertEquals(R.drawable.green, icon(home, R.id.engine_list_text_loading, 0));

		// the alert shows below 1.1.1200; what cannot be read counts as old
		Engine garage = (Engine) list.getAdapter().getItem(1);
		List<String> alerted = new ArrayList<String>();
		// Traced: "1.1.1199", "0.9.9", "1.1" and null show the alert; "1.1.1200", "1.2.0" and "2"
		// do not.
		for (String firmware : new String[] { "1.1.1199", "0.9.9", "1.1", null, "1.1.1200", "1.2.0", "2" }) {
			garage.setFirmwareVersion(firmware);
			if (row(list, 1).findViewById(R.id.engine_list_firmware_alert).getVisibility() == View.VISIBLE) {
				alerted.add(firmware);
			}
		}
		assertEquals(Arrays.asList("1.1.1199", "0.9.9", "1.1", null), alerted);
		// no local address: the active server, with the internet icon
		garage.setIpAddress("");
		assertEquals("127.0.0.1:" + PORT, text(row(list, 1), R.id.engine_list_text_ip));
		assertEquals(R.drawable.network_internet, icon(row(list, 1), R.id.engine_list_text_ip, 2));
		// state 0 shows the waiting text
		PollLoop.getInstance().getEngine().setState(0);
		assertEquals("Waiting for the network...", text(row(list, 0), R.id.engine_list_text_loading));
	}

	@Test
	public void failedPollsNoAnswerAndNoEnginesAreShown() throws Exception {
		final TabHostPlayer app = polled();
		final HomeTabsEngineActivity home = (HomeTabsEngineActivity) app.top();
		final ListView list = (ListView) home.findViewById(R.id.list_engines);
		final List<Integer> states = new ArrayList<Integer>();
		// The listener records every state change once the server is gone, to check their order
		// below.
		PollLoop.getInstance().addEngineStateChangedListener((state, comment) -> states.add(state));
		// The server goes away here; everything up to the finally block runs without it.
		stubs.stop();
		try {
			// The stop time is taken to show that the failure is reported only after several
			// polls.
			long stopped = System.currentTimeMillis();
			// a failed fetch of the engines keeps the last locator
			BackEnd.fetchEngines(home, Settings.getInstance().getHwKey(), Settings.getInstance().getPkAccessory(), "demo");
			assertTrue(DataCache.readLocator(home).contains("30001"));
			// more than three failed polls in a row, two seconds apart: the connection failed
			await(() -> text(row(list, 0), R.id.engine_list_text_loading).equals("Connection failed"));
			// Four failures need three two-second gaps, which is why more than 5000 ms must have
			// passed.
			assertTrue(System.currentTimeMillis() - stopped > 5000);
			// The states pass through -2 and then -1 before the engine settles on 3.
			assertEquals(Arrays.asList(-2, -1), states);
			assertEquals(3, PollLoop.getInstance().getEngine().getState());
			// State 3 shows "Connection failed" with the red light on the left.
			assertEquals(R.drawable.red, icon(row(list, 0), R.id.engine_list_text_loading, 0));

			// Tab 2 of the second level is the refresh screen; with no server, its Yes reports
			// cannot_reach_the_ixvaren.
			app.open(1, 2).findViewById(R.id.button_yes).performClick();
			TabHostPlayer.settle(30000);
			assertTrue(app.texts().contains(home.getString(R.string.cannot_reach_the_ixvaren)));
		} finally {
			// A new server on the same PORT; the rest of this test and later tests need it.
			stubs = StubServer.start(PORT);
		}
		// a locator that lists TV accessories alone (the stand-in's never does): the empty layout
		Method init = HomeTabsEngineActivity.class.getDeclaredMethod("initFromEngines", Map.class);
		init.setAccessible(true);
		init.invoke(home, BackEnd.parseEngines(new JSONObject("{\"accesories\":[{\"serialNumber\":7,\"name\":\"TV\"}]}")));
		// With only a TV accessory the screen's content becomes the no_extender text in place of
		// the list.
		assertEquals(home.getString(R.string.no_extender),
				((TextView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}

	@Test
	public void checkingAnotherEngineConnectsIt() {
		TabHostPlayer app = polled();
		ListView list = (ListView) app.top().findViewById(R.id.list_engines);
		// another request in between, so the poll held for the old engine is not the one aborted:
		// its answer, when the hold ends (at most 60 s), is not taken for the new engine
		Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		// The debug screen's own request has finished once it shows the external address.
		await(() -> text(debug, R.id.external_ip).equals("127.0.0.1"));
		row(list, 1).findViewById(R.id.engine_list_check).performClick();
		// The switch is immediate: right after the click, the loop's engine is 30002.
		assertEquals(30002, PollLoop.getInstance().getEngine().getSerialNumber());
		// The 80000 ms bound is longer than the 60 s hold, so a held poll from the old engine can
		// end first.
		assertTrue(TabHostPlayer.await(() -> text(row(list, 1), R.id.engine_list_text_loading).equals("Ready")
				&& !PollLoop.getInstance().getDevices().isEmpty() && !PollLoop.getInstance().getScenes().isEmpty(), 80000));
		// Checking one engine unchecks the other.
		assertFalse(((CheckBox) row(list, 0).findViewById(R.id.engine_list_check)).isChecked());
		// The choice is stored, so a later start connects the same engine.
		assertEquals(30002, Settings.getInstance().getLastPkAccessPoint());

		CheckBox current = (CheckBox) row(list, 1).findViewById(R.id.engine_list_check);
		// Clicking the already connected engine keeps it checked and does not reconnect.
		current.performClick();
		assertTrue(current.isChecked());
		assertEquals(30002, PollLoop.getInstance().getEngine().getSerialNumber());
		// The rooms tab shows the rooms of the engine now connected.
		assertEquals("[Bedroom, Hall, Kitchen, Living room]", items(app.open(1, 1)));
	}

	@Test
	public void aPausedLoopTakesNoChangeUntilResumed() {
		polled();
		PollLoop loop = PollLoop.getInstance();
		// While paused, the loop takes in no change.
		loop.pause();
		// The stub server accepts the rename, so only the paused loop keeps the new name out.
		assertTrue(BackEnd.sendAction(loop.getEngine(), "lu_device", "rename", "device=13&name=Damp+sensor"));
		// Five seconds without the new name show that the paused loop did not take the change.
		assertFalse(TabHostPlayer.await(() -> "Damp sensor".equals(loop.getDevices().get(13).name), 5000));
		loop.resume();
		// After resume the next poll brings the new name in.
		await(() -> "Damp sensor".equals(loop.getDevices().get(13).name));
	}

	@Test
	public void roomsTabListsTheRoomsSortedAndFollowsChanges() {
		TabHostPlayer app = polled();
		Activity rooms = app.open(1, 1);
		// Rooms are listed by name.
		assertEquals("[Bedroom, Hall, Kitchen, Living room]", items(rooms));
		// a room made as the new scene screen makes one
		new Thread(() -> BackEnd.sendAction(PollLoop.getInstance().getEngine(), "room", "create", "name=Attic")).start();
		// The new room takes its sorted place at the front.
		await(() -> items(rooms).equals("[Attic, Bedroom, Hall, Kitchen, Living room]"));
	}

	@Test
	public void refreshFetchesTheEnginesAgain() {
		TabHostPlayer app = polled();
		Activity home = app.top();
		// The engine map is captured by reference, to show that refresh replaces it rather than
		// reusing it.
		Map<Integer, Engine> before = IxvaRenApplication.getInstance().getEngines();
		// A cached TV entry is stored so that refresh can be seen to clear it.
		DataCache.saveTV(home, "remote", "{}");
		// Refresh stops the loop, drops the TV cache and returns to the first tab at once, before
		// any settle.
		app.open(1, 2).findViewById(R.id.button_yes).performClick();
		assertFalse(PollLoop.getInstance().isRunning());
		assertNull(DataCache.readTV(home, "remote"));
		assertEquals(0, ((TabActivity) app.path.get(1)).getTabHost().getCurrentTab());
		TabHostPlayer.settle(30000);
		// After settling, the engines were fetched again into a new map.
		assertNotSame(before, IxvaRenApplication.getInstance().getEngines());
		ListView list = (ListView) home.findViewById(R.id.list_engines);
		// The loop starts again and the first engine reaches Ready.
		await(() -> PollLoop.getInstance().isRunning() && text(row(list, 0), R.id.engine_list_text_loading).equals("Ready"));
	}

	@Test
	public void logoutShowsTheFormAndExitLeaves() {
		TabHostPlayer app = polled();
		Activity home = app.top();
		Activity logout = app.open(1, 3);
		// The logout screen shows the username and the stored serial.
		assertEquals("You are logged in as demo. Your serial number is " + Settings.getInstance().getPkAccessory() + ".",
				text(logout, R.id.text_username));
		logout.findViewById(R.id.button_yes).performClick();
		// Logging out stops the loop, clears the stored password, returns to the first tab and
		// prefills the username on the form.
		assertFalse(PollLoop.getInstance().isRunning());
		assertEquals("", Settings.getInstance().getPassword());
		assertEquals(0, ((TabActivity) app.path.get(1)).getTabHost().getCurrentTab());
		assertEquals("demo", text(home, R.id.textLoginUsername));

		logout.findViewById(R.id.button_exit).performClick();
		// Exit finishes the screen with REQUEST_EXIT set in its result, for the screen that
		// started it to act on.
		assertTrue(logout.isFinishing());
		assertTrue(shadowOf(logout).getResultIntent().getBooleanExtra(BaseActivity.REQUEST_EXIT, false));
	}

	@Test
	public void helpShowsTheVersionAndOpensDebug() {
		TabHostPlayer app = polled();
		Activity help = app.open(1, 4);
		assertEquals("ver. 1.0", text(help, R.id.version_label));
		help.findViewById(R.id.debug_btn).performClick();
		// The debug button only starts an intent; the test builds DebugActivity from it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
		await(() -> text(debug, R.id.external_ip).equals("127.0.0.1"));
		// With a local address the poll goes straight to port 3480.
		assertTrue(text(debug, R.id.pool_url).startsWith("http://127.0.0.1:3480/data_request?id=lu_sdata&"));
		String response = text(debug, R.id.pool_response);
		// The response shown is a prefix of the stored polling result and leaves out the device
		// list.
		assertTrue(response.startsWith("{") && Settings.getInstance().getPollingResult().startsWith(response));
		assertFalse(response.contains("devices"));
		assertEquals("Is running: yes \nIs paused: no \n", text(debug, R.id.action_response));
		// The box state shown is that of the connected engine after a successful poll.
		assertEquals("4", text(debug, R.id.box_state));

		// through the server the URL holds the password, which is masked; Refresh reads it again
		PollLoop.getInstance().getEngine().setIpAddress("");
		debug.findViewById(R.id.debug_refresh).performClick();
		// Through the server the URL carries the username, the masked password and the serial
		// 30001.
		assertTrue(text(debug, R.id.pool_url).startsWith("https://127.0.0.1:" + PORT + "/demo/******/30001/data_request?"));
	}

	@Test
	public void passwordScreenAndDifferentUser() {
		polled();
		// The password screen is built on its own, after polled() has logged in.
		Activity password = Robolectric.buildActivity(PasswordActivity.class, new Intent()).setup().get();
		assertEquals("Username: demo", text(password, R.id.textLoginUsername));
		View ok = password.findViewById(R.id.button_ok);
		type(password, R.id.textLoginPassword, " ");
		// A password of spaces alone keeps OK disabled.
		assertFalse(ok.isEnabled());
		type(password, R.id.textLoginPassword, "wrong");
		ok.performClick();
		TabHostPlayer.settle(30000);
		assertEquals("The username or password is not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A refused password leaves the screen open for another try.
		assertFalse(password.isFinishing());
		type(password, R.id.textLoginPassword, "demo123");
		ok.performClick();
		TabHostPlayer.settle(30000);
		assertLoggedIn(password);

		Activity other = Robolectric.buildActivity(PasswordActivity.class, new Intent()).setup().get();
		// Choosing a different user clears the stored username and starts UserActivity for a
		// result.
		other.findViewById(R.id.button_different_user).performClick();
		assertNull(Settings.getInstance().getUsername());
		Activity user = Robolectric.buildActivity(UserActivity.class,
				shadowOf(other).getNextStartedActivityForResult().intent).setup().get();
		// The user screen starts with an empty username, since the stored one was cleared.
		assertEquals("", text(user, R.id.textLoginUsername));
		type(user, R.id.textLoginUsername, "demo");
		type(user, R.id.textLoginPassword, "demo123");
		user.findViewById(R.id.button_go).performClick();
		TabHostPlayer.settle(30000);
		assertLoggedIn(user);
		assertEquals("demo", Settings.getInstance().getUsername());
	}

	/**
	 * A finished login screen: finishing, RESULT_OK and the LoginSuccess extra set to true.
	 */
	private static void assertLoggedIn(Activity screen) {
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("LoginSuccess", false));
	}

	/** Starts the app again, as after being closed: a stopped poll loop and the Settings read anew. */
	private TabHostPlayer restart() throws Exception {
		PollLoop.getInstance().stop();
		newSettings();
		TabHostPlayer app = TabHostPlayer.launch();
		TabHostPlayer.settle(30000);
		return app;
	}

	/**
	 * Passing null as the convertView builds a new row from the adapter's current data on every
	 * call, so changes made after the list was drawn show.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * setText fires the field's text watchers, as typing does, so the enable checks run.
	 */
	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/**
	 * side indexes left, top, right, bottom; the result is the resource id the drawable was
	 * created from.
	 */
	private static int icon(View row, int id, int side) {
		return shadowOf(((TextView) row.findViewById(id)).getCompoundDrawables()[side]).getCreatedFromResId();
	}

	/**
	 * Joins the adapter's items in list order as a List string, e.g. "[Bedroom, Hall, Kitchen,
	 * Living room]".
	 */
	private static String items(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i));
		}
		return items.toString();
	}
}
