/*
 * Checks that the application's launcher intent resolves to MainActivity and that its tab host
 * holds the six screens in a fixed order. Robolectric's package manager is asked which activity
 * answers the launcher intent, that activity is built from the same intent, and each tab is then
 * selected in turn so that its content intent can be read.
 */
package com.ixvaren.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher starts MainActivity with its six tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherIntentStartsMainActivityWithItsSixTabs() {
		// The query is scoped to the application package, which is not the Java package these
		// classes live in.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.briralio.android");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// Takes the first match only, so the query must return at least one activity.
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

		// The class name is set on the intent before building, so the activity starts the way a
		// real launch would; setup() takes it through create, start and resume.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				launcher.setClassName("com.briralio.android", found.get(0).activityInfo.name)).setup().get();
		TabHost tabHost = main.getTabHost();
		List<String> screens = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			// A tab's content intent can only be read through the current tab spec, so each tab
			// must be selected before it is read.
			tabHost.setCurrentTab(i);
			screens.add(shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent()
					.getComponent().getClassName());
		}
		assertEquals(Arrays.asList("com.ixvaren.android.HomeActivity", "com.ixvaren.android.SceneActivity",
				"com.ixvaren.android.LightsActivity", "com.ixvaren.android.SecurityActivity",
				"com.ixvaren.android.TVActivity", "com.ixvaren.android.PluginsActivity"), screens);
	}
}
