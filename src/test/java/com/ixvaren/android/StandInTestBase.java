package com.ixvaren.android;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briralio.android.R;
import com.ixvaren.android.backend.PollLoop;
import com.ixvaren.android.setting.Settings;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.StubServer;

/**
 * Base of the tests that run the app against the stand-ins: starts them for the test class, points
 * the app at them (ixvaren.server), and gives each test a new Settings and a stopped poll loop.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

	protected static final int PORT = 8480;

	protected static StubServer stubs;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Set in @BeforeClass, ahead of every launch of the app in the class.
		System.setProperty("ixvaren.server", "http://127.0.0.1:" + PORT);
		stubs = StubServer.start(PORT);
	}

	@AfterClass
	public static void stopStandIns() {
		stubs.stop();
	}

	@Before
	public void newSettings() throws Exception {
		// Settings keeps one instance in a static; each test has a new application.
		Field instance = Settings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The lookup above ties every test to the private field named instance; renaming that
		// field makes each @Before throw NoSuchFieldException.
		instance.set(null, null);
	}

	@After
	public void stopPolling() {
		if (PollLoop.getInstance() != null) {
			PollLoop.getInstance().stop();
		}
	}

	/** Launches the app and logs in through the form with the seeded account; the engines show. */
	protected TabHostPlayer loggedIn() {
		TabHostPlayer app = TabHostPlayer.launch();
		TabHostPlayer.settle(30000);
		// After the first settle, the innermost activity on the path is taken to be the login
		// form; the casts below fail if it is not.
		Activity form = app.top();
		((EditText) form.findViewById(R.id.textLoginUsername)).setText(StubServer.SEEDED_USER);
		((EditText) form.findViewById(R.id.textLoginPassword)).setText(StubServer.SEEDED_PASSWORD);
		form.findViewById(R.id.button_go).performClick();
		TabHostPlayer.settle(30000);
		return app;
	}

	/** Launches the app logged in, with the poll loop's first data in. */
	protected TabHostPlayer polled() {
		TabHostPlayer app = loggedIn();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !PollLoop.getInstance().getDevices().isEmpty();
			}
		});
		return app;
	}

	/** The text of the TextView with this id in an activity or a view. */
	protected static String text(Object in, int id) {
		// An in that is neither an Activity nor a View throws ClassCastException, as does an id
		// whose view is not a TextView.
		View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	protected static void awaitText(final TabHostPlayer app, final String text) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return app.texts().contains(text);
			}
		});
	}

	protected static void await(Callable<Boolean> condition) {
		if (!TabHostPlayer.await(condition, 20000)) {
			throw new AssertionError("timed out");
		}
	}
}
