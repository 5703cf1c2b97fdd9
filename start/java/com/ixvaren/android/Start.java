package com.ixvaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.briralio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.StubServer;

/**
 * The start: runs the stand-ins, launches the app under Robolectric as the launcher does and
 * shows the screen the user sees (its texts, and a PNG in target/start/ where Robolectric's native
 * graphics run: robolectric.graphicsMode=NATIVE, which ./start.sh sets on x86_64). Given start.user and
 * start.password, it logs in through the form as a user would and shows the screen that follows;
 * given start.tab too, it then opens that tab of the main screen (0 to 5) and shows it.
 * Run it with ./start (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		int port = Integer.getInteger("start.port", 8480);
		StubServer stubs = StubServer.start(port);
		System.setProperty("ixvaren.server", "http://127.0.0.1:" + port);
		try {
			new File("target/start").mkdirs();
			TabHostPlayer app = TabHostPlayer.launch();
			TabHostPlayer.settle(60000);
			show(app, "first");

			String user = System.getProperty("start.user");
			if (user != null && user.length() > 0) {
				Activity form = app.top();
				((EditText) form.findViewById(R.id.textLoginUsername)).setText(user);
				((EditText) form.findViewById(R.id.textLoginPassword)).setText(System.getProperty("start.password", ""));
				form.findViewById(R.id.button_go).performClick();
				TabHostPlayer.settle(60000);
				// the poll loop's first answers
				TabHostPlayer.await(new java.util.concurrent.Callable<Boolean>() {
					public Boolean call() {
						// Always false, so the await only runs the main looper for its full 3 s
						// and then returns false.
						return false;
					}
				}, 3000);
				show(app, "after-login");
				String tab = System.getProperty("start.tab", "");
				if (tab.length() > 0) {
					app.open(0, Integer.parseInt(tab));
					TabHostPlayer.settle(60000);
					show(app, "tab-" + tab);
				}
			}
		} finally {
			stubs.stop();
		}
	}

	private static void show(TabHostPlayer app, String name) throws Exception {
		String png = "";
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			png = ", target/start/" + name + ".png";
			// substring(2) drops the leading comma and space, leaving the file path.
			app.writePng(png.substring(2), 480);
		}
		System.out.println("==== screen (" + name + png + ")\n" + app.texts());
	}
}
