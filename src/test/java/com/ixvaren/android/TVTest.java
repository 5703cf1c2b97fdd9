package com.ixvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.briralio.android.R;
import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.TV;
import com.ixvaren.android.view.TVTabView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TV/AV against the stand-ins: the TV list, the remote's panels, infrared and socket TVs,
 * codesets, TV setup and learning.
 */
public class TVTest extends StandInTestBase {

	private static <T extends Activity> T started(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Pops the oldest recorded start, so the calls must follow the order in which the app started
	 * its activities.
	 */
	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps a row of the TV list; returns the remote's host once its tabs are in. */
	private static AVTVTabsActivity openTV(TabHostPlayer app, int row) {
		TVActivity list = (TVActivity) app.open(0, 4);
		// The list lives in the tab's content view, not in a child activity, so it is read through
		// the tab spec.
		View rows = shadowOf(shadowOf(list.getTabHost()).getCurrentTabSpec()).getContentView();
		((ListView) rows.findViewById(R.id.listViewAVTV)).performItemClick(null, row, row);
		final AVTVTabsActivity host = started(AVTVTabsActivity.class, next());
		// Waits until the host has filled its tab host; before that there is no panel to open.
		await(() -> shadowOf(host.getTabHost()).getCurrentTabSpec() != null);
		return host;
	}

	/** Opens the current panel tab as the host's child. */
	private static AVTVTabsPanelTabActivity panel(AVTVTabsActivity host) {
		return (AVTVTabsPanelTabActivity) TabHostPlayer.child(host,
				shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Presses and releases a button where the view draws it. */
	private static void press(TVTabView view, TV.TVButton button) {
		// Panels are laid out in 320 by 400 units, scaled evenly to fit the view and centred. For
		// a 640 by 400 view the scale is min(2, 1) = 1 and the panel starts at x 160, so a button
		// at x 20 with width 80 is pressed at 160 + 60 = 220.
		float scale = Math.min(view.getWidth() / 320f, view.getHeight() / 400f);
		float x = (view.getWidth() - 320 * scale) / 2 + (button.x + button.w / 2) * scale;
		float y = (view.getHeight() - 400 * scale) / 2 + (button.y + button.h / 2) * scale;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** What the view draws, as Robolectric's canvas records it. */
	private static String drawn(View view) {
		// The view must already be laid out, because createBitmap throws on a zero width or
		// height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	private static TV.TVButton button(AVTVTabsActivity host, String tab, int index) {
		return host.getTv().tabs.get(tab).buttons.get(index);
	}

	@Test
	public void infraredTvRemoteSendsButtonsAndCyclesCodesets() {
		TabHostPlayer app = polled();
		AVTVTabsActivity host = openTV(app, 0);
		assertEquals(9, host.getTvId());
		assertEquals(1, host.getTvType());
		// Added by hand so that texts() lists the host's tab row; openTV does not extend the path.
		app.path.add(host);
		assertTrue(app.texts(), app.texts().contains("[AVTVTabsActivity] tabs: *Main* | Digits |"));
		final AVTVTabsPanelTabActivity panel = panel(host);
		assertEquals("Living room TV", text(panel, R.id.text_tv_name));
		assertEquals(" 1 ", text(panel, R.id.button_codeset));
		final TVTabView view = (TVTabView) panel.findViewById(R.id.tv_tab_view);
		final TV.TVButton power = button(host, "Main", 0);
		// the panel's downloaded background is drawn
		await(() -> drawn(view).startsWith("Bitmap"));

		// Counted beforehand because the house keeps the sends of earlier tests in this class; one
		// press adds a down line and an up line.
		final int before = stubs.house().getIrSent().size();
		press(view, power);
		await(() -> stubs.house().getIrSent().size() == before + 2);
		assertEquals(Arrays.asList("button_down device=9 code=3 codeset=1042", "button_up device=9 code=3 codeset=1042"),
				stubs.house().getIrSent().subList(before, before + 2));

		// the 1-based position moves on and wraps; each tap sets the device's Codeset
		String[] codesets = { "1043", "1044", "1042" };
		// The position shown is (i + 1) % 3 + 1, giving 2, then 3, then 1 again as the third tap
		// wraps back to 1042.
		for (int i = 0; i < codesets.length; i++) {
			panel.findViewById(R.id.button_codeset).performClick();
			assertEquals(" " + ((i + 1) % 3 + 1) + " ", text(panel, R.id.button_codeset));
			// Both the house variable and the poll loop's copy must show this codeset before the
			// next tap.
			final String codeset = codesets[i];
			// the send takes the codeset that the poll brings
			await(() -> codeset.equals(stubs.house().getDeviceVariable(9, "codeset"))
					&& codeset.equals(PollLoop.getInstance().getDevices().get(9).settings.get("codeset")));
		}

		// a refused send marks the button until a send of it succeeds
		power.code = "";
		// With a blank code the house answers ERROR: No code, which the view marks on the button.
		press(view, power);
		await(() -> view.isErrorButton(power) && drawn(view).contains("remote_button_error"));
		power.code = "3";
		// getIrSent returns a copy, so sent.size() stays the count from before this press.
		final List<String> sent = stubs.house().getIrSent();
		press(view, power);
		await(() -> !view.isErrorButton(power) && stubs.house().getIrSent().size() == sent.size() + 2);
		// Index sent.size() + 1 is the second of the two new lines, which is the release.
		assertEquals("button_up device=9 code=3 codeset=1042", stubs.house().getIrSent().get(sent.size() + 1));
	}

	@Test
	public void socketTvsLogInThenSendEachReleasedButton() {
		TabHostPlayer app = polled();
		String packet = null;
		AVTVTabsActivity host = null;
		// The loop variable serves as both the list row and the expected type: rows 2 and 3 are
		// the socket TVs, and the second is reached through the relay on 30006.
		for (int type = 2; type <= 3; type++) {
			host = openTV(app, type);
			assertEquals(type, host.getTvType());
			final String tv = type == 2 ? "local" : "relay:30006";
			await(() -> stubs.tv().getLogins().toString().contains(tv + " granted"));
			AVTVTabsPanelTabActivity panel = panel(host);
			assertEquals(type == 2 ? "Living room screen" : "Bedroom screen", text(panel, R.id.text_tv_name));
			final int before = stubs.tv().getReceived().size();
			press((TVTabView) panel.findViewById(R.id.tv_tab_view), button(host, "Main", 0));
			await(() -> stubs.tv().getReceived().size() > before);
			String received = stubs.tv().getReceived().get(before);
			assertTrue(received, received.startsWith(tv + " "));
			// The packet after the address prefix must match across both TVs: the same button
			// sends the same bytes whether the TV is local or relayed.
			if (packet != null) {
				assertEquals(packet, received.substring(tv.length() + 1));
			}
			packet = received.substring(tv.length() + 1);
		}

		// a refused login is only logged; the remote stays open
		ShadowLog.clear();
		// Four answers are fed in directly, after ShadowLog was cleared above; the test expects
		// exactly three Authentication failed lines and the activity still open.
		host.processLocalAuthResult("0006000400640001000");
		host.processLocalAuthResult(null);
		host.processRemoteAuthResult("00105");
		host.processLocalAuthResult("00060004" + "040064000100");
		assertEquals(3, failures());
		assertFalse(host.isFinishing());

		// leaving the remote releases the TV's socket
		Socket socket = host.getTvSocket();
		// Calls onDestroy directly, without the rest of the lifecycle, to check that the socket is
		// closed there.
		new Instrumentation().callActivityOnDestroy(host);
		assertTrue(socket.isClosed());
	}

	private static int failures() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IxvaRen")) {
			count += "Authentication failed".equals(item.msg) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void setupProgramsAButtonByLearningOrAnotherTvsCommand() {
		TabHostPlayer app = polled();
		AVTVTabsActivity host = openTV(app, 0);
		AVTVTabsPanelTabActivity panel = panel(host);
		panel.findViewById(R.id.button_setup).performClick();
		// Each setup screen is built from the intent that the previous click recorded.
		started(TVSetupActivity.class, next()).findViewById(R.id.button_program_mode).performClick();
		ViewGroup buttons = (ViewGroup) started(TVSetupProgramActivity.class, next()).findViewById(R.id.button_container);
		assertEquals(7, buttons.getChildCount());
		assertEquals("Mute", ((TextView) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		TVSetupCodesetActivity codeset = started(TVSetupCodesetActivity.class, next());
		assertEquals("Button: Mute", text(codeset, R.id.text_tvsetup_button));

		// the bars follow learnstatus; a send while learning spoils it, and Retry learns again
		codeset.findViewById(R.id.button_tvsetup_learn_newcode).performClick();
		// Kept so the learn screen's result can be handed back to the codeset screen at the end.
		Intent learnIntent = next();
		final Activity learn = started(TVSetupLearnStartActivity.class, learnIntent);
		final ProgressBar progress = (ProgressBar) learn.findViewById(R.id.progress_progress);
		final ProgressBar quality = (ProgressBar) learn.findViewById(R.id.progress_quality);
		// The house raises progress by 25 and sets quality to 20 + 20n on the nth status call, so
		// the first call already makes both non-zero.
		await(() -> progress.getProgress() > 0 && quality.getProgress() > 0);
		// A send from the test while learning spoils the capture: the house answers the next
		// learnstatus with status 2, which the screen shows as the failure message.
		BackEnd.sendAction(PollLoop.getInstance().getEngine(), "ir", "button_down", "device=10&code=3");
		final String failed = learn.getString(R.string.failed_to_learn_code);
		await(() -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Retry learns again; four clean status calls reach progress 100 and the house's status 3
		// with code learned-1, and the end screen then starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent endIntent = next();
		Activity end = started(TVSetupLearnEndActivity.class, endIntent);
		end.findViewById(R.id.button_tvsetup_testit).performClick();
		await(() -> stubs.house().getIrSent().contains("testlearn learned-1"));
		end.findViewById(R.id.button_tvsetup_useit).performClick();
		await(() -> end.isFinishing());
		// These activities were built separately, so each result is handed up by hand: first the
		// end screen's to the learn screen, then the learn screen's to the codeset screen.
		shadowOf(learn).receiveResult(endIntent, shadowOf(end).getResultCode(), null);
		shadowOf(codeset).receiveResult(learnIntent, shadowOf(learn).getResultCode(), null);
		assertEquals(TVSetupCodesetActivity.LEARN_SUCCESS, shadowOf(learn).getResultCode());
		assertTrue(learn.isFinishing() && codeset.isFinishing());

		// a different command: choosing the other TV lists its codesets and commands from the engine
		buttons.getChildAt(1).performClick();
		started(TVSetupCodesetActivity.class, next()).findViewById(R.id.button_tvsetup_use_different_command).performClick();
		final Activity different = started(TVSetupDifferentCommandActivity.class, next());
		final RadioGroup codesets = (RadioGroup) different.findViewById(R.id.radio_codesets);
		// Three radio buttons for device 9's codesets; choosing device 10 leaves its two.
		assertEquals(3, codesets.getChildCount());
		((RadioGroup) different.findViewById(R.id.radio_devices)).getChildAt(1).performClick();
		await(() -> codesets.getChildCount() == 2 && "Bedroom TV".equals(text(different, R.id.text_device_name)));
		Spinner commands = (Spinner) different.findViewById(R.id.spinnerCommands);
		assertEquals(17, commands.getCount());
		codesets.getChildAt(1).performClick();
		// Codeset child 1 is 2002 and command 2 is Vol +, code 6, as the test line below confirms.
		commands.setSelection(2);
		await(() -> text(different, R.id.text_tvsetup_button).endsWith("Vol +"));
		different.findViewById(R.id.button_tvsetup_testit).performClick();
		await(() -> stubs.house().getIrSent().contains("test code=6 codeset=2002"));
		different.findViewById(R.id.button_tvsetup_useit).performClick();
		TVTabView view = (TVTabView) panel.findViewById(R.id.tv_tab_view);
		// Main buttons 1 and 2 now send their assignments: the learned code, and device 10's
		// codeset 2002.
		press(view, button(host, "Main", 1));
		press(view, button(host, "Main", 2));
		await(() -> stubs.house().getIrSent().containsAll(Arrays.asList("button_up device=9 code=8 learned=learned-1",
				"button_up device=9 code=6 codeset=2002 from=10")));
	}

	@Test
	public void withNoTvTheListSuggestsAddingOneAndHelpShows() {
		// Launched without logging in, so the list has no TV to show.
		TabHostPlayer app = TabHostPlayer.launch();
		TabHostPlayer.settle(30000);
		TVActivity list = (TVActivity) app.open(0, 4);
		View content = shadowOf(shadowOf(list.getTabHost()).getCurrentTabSpec()).getContentView();
		assertEquals(View.VISIBLE, content.findViewById(R.id.textAddNewTVSuggestion).getVisibility());
		assertEquals(View.GONE, content.findViewById(R.id.listViewAVTV).getVisibility());
		// Switches the top level to tab 1, whose texts must include the TV help string.
		app.open(1, 1);
		assertTrue(app.texts().contains(list.getString(R.string.help_tvs)));
	}

	@Test
	public void remoteLayoutHitTestAndHexForms() throws Exception {
		// org.json accepts the unquoted keys and single quotes; tab B comes first because parsing
		// keeps the given order.
		TV tv = BackEnd.parseTV(new JSONObject("{width:320,height:400,tabs:[{name:'B',background:'b.png',"
				+ "buttons:[{name:'Power',code:'3',x:20,y:30,w:80,h:70}]},{name:'A'}]}"));
		assertEquals(Arrays.asList("B", "A"), new ArrayList<String>(tv.tabs.keySet()));
		TV.TVButton power = tv.tabs.get("B").buttons.get(0);
		assertEquals("Power 3 20 30 80 70 b.png", power + " " + power.code + " " + power.x + " " + power.y + " "
				+ power.w + " " + power.h + " " + tv.tabs.get("B").background);
		assertTrue(tv.tabs.get("A").buttons.isEmpty());

		// the panel is scaled to fit the view and centered; a release goes to the pressed button
		TVTabView view = new TVTabView(Robolectric.buildActivity(Activity.class).setup().get(), null);
		Device device = new Device();
		device.settings.put("remote", "103");
		view.setData(device, tv, tv.tabs.get("B"));
		final List<String> events = new ArrayList<String>();
		view.setListener((v, event) -> events.add(event.eventType + " " + event.button));
		// At 640 by 400, a scale of 1 and an x offset of 160 put Power at 180 to 260 across and 30
		// to 100 down. So (170, 40) misses and (185, 35) hits, and the release at (0, 0) still
		// reports Power, the pressed button.
		view.layout(0, 0, 640, 400);
		assertFalse(touch(view, MotionEvent.ACTION_DOWN, 170, 40));
		assertTrue(touch(view, MotionEvent.ACTION_DOWN, 185, 35));
		touch(view, MotionEvent.ACTION_UP, 0, 0);
		// At 160 by 800 the scale is min(0.5, 2) = 0.5, which makes the panel 160 by 200 and
		// centres it from y 300. Power then spans x 10 to 50 and y 315 to 350.
		view.layout(0, 0, 160, 800);
		assertFalse(touch(view, MotionEvent.ACTION_DOWN, 15, 30));
		assertTrue(touch(view, MotionEvent.ACTION_DOWN, 15, 320));
		assertEquals(Arrays.asList("1 Power", "2 Power", "1 Power"), events);

		assertEquals("c0a80105", Utils.ipToHex("192.168.1.5"));
		assertEquals("00001389", Utils.intToHex(5001, 8));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.stringToMD5Hex("abc"));
	}

	private static boolean touch(View view, int action, float x, float y) {
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
}
