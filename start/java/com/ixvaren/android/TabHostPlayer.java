/*
 * Plays the part of the tab host, which Robolectric does not run. path holds the chain of
 * activities from MainActivity down, and launch and open extend it through openTabs. openTabs
 * builds each current tab's activity as a child of its host, until it reaches a tab that shows a
 * view or has no intent. await and settle drive the main looper while the app works, and texts and
 * writePng render the path: tab rows first, then the innermost content and any showing dialog or
 * toast.
 */
package com.ixvaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tab host's part under Robolectric, which records tabs but starts no tab activity:
 * opens a tab's activity as the child of its host, and shows the screen a user sees.
 */
public class TabHostPlayer {

	/** The activities from the launcher's screen down to the innermost open tab. */
	public final List<Activity> path = new ArrayList<Activity>();

	/** Starts the launcher activity from its launcher intent and opens the first tab at each level. */
	public static TabHostPlayer launch() {
		// The explicit component lets Robolectric build MainActivity from the same intent the
		// launcher sends.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.briralio.android", MainActivity.class.getName());
		TabHostPlayer player = new TabHostPlayer();
		player.path.add(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
		player.openTabs();
		return player;
	}

	/** Switches the tab host at this level of the path to tab index and opens it, down to its first tabs. */
	public Activity open(int level, int index) {
		// Levels below the one being switched belong to the old tab: with path [Main, A, B],
		// open(0, 4) keeps only Main before rebuilding.
		while (path.size() > level + 1) {
			path.remove(path.size() - 1);
		}
		TabActivity host = (TabActivity) path.get(level);
		host.getTabHost().setCurrentTab(index);
		openTabs();
		return top();
	}

	/** Opens the current tab of the innermost host, and the first tab of each host it holds. */
	private void openTabs() {
		// Stops at a non-tab activity, or at a tab whose content is a view and so has no intent;
		// content() then reads that view.
		while (top() instanceof TabActivity) {
			TabActivity host = (TabActivity) top();
			TabHost.TabSpec spec = shadowOf(host.getTabHost()).getCurrentTabSpec();
			Intent intent = spec == null ? null : shadowOf(spec).getContentAsIntent();
			if (intent == null) {
				return;
			}
			path.add(child(host, intent));
		}
	}

	/** Creates an activity of the intent as the child of the host, as a tab host would. */
	public static Activity child(Activity host, Intent intent) {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
		org.robolectric.android.controller.ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(type, intent);
		// The parent is set before setup so that the child already sees its host in onCreate.
		shadowOf(controller.get()).setParent(host);
		controller.setup();
		if (host instanceof ActivityGroup) {
			// An ActivityGroup host also records the child as its current activity.
			shadowOf((ActivityGroup) host).setCurrentActivity(controller.get());
		}
		return controller.get();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			// The class comes from the intent's component; an intent without a component throws
			// NullPointerException.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Activity top() {
		return path.get(path.size() - 1);
	}

	/** Runs the main looper until the condition holds or the time runs out; returns the condition. */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		try {
			while (true) {
				// Pending main-thread work runs before each check, so results posted by background
				// threads are seen. The condition is checked before the deadline, so one that
				// holds at the last moment still returns true.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return true;
				}
				if (System.currentTimeMillis() > deadline) {
					return false;
				}
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until no progress dialog has shown for the quiet time (network work done). */
	public static boolean settle(long millis) {
		// A one-element array lets the anonymous class move the start of the quiet time. If a
		// progress dialog shows until 2000 ms in, settle returns true at the first check after
		// 3500 ms; dialogs that keep showing past millis make it return false.
		final long[] quietSince = {System.currentTimeMillis()};
		return await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// Only the latest dialog counts, so a progress dialog behind a newer dialog is not
				// seen.
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog instanceof ProgressDialog && dialog.isShowing()) {
					quietSince[0] = System.currentTimeMillis();
				}
				return System.currentTimeMillis() - quietSince[0] > 1500;
			}
		}, millis);
	}

	/** The texts of the screen: each level's tabs, the innermost screen's views, a dialog and a toast. */
	public String texts() {
		StringBuilder out = new StringBuilder();
		for (Activity activity : path) {
			out.append("[").append(activity.getClass().getSimpleName()).append("]");
			if (activity instanceof TabActivity) {
				TabHost tabHost = ((TabActivity) activity).getTabHost();
				out.append(" tabs:");
				for (View indicator : indicators(tabHost)) {
					// Compared by identity with the current tab's indicator, so that tab is marked
					// with asterisks, as in *Main*.
					String marker = indicator == indicators(tabHost).get(tabHost.getCurrentTab()) ? "*" : "";
					out.append(" ").append(marker).append(text(indicator)).append(marker).append(" |");
				}
			}
			out.append("\n");
		}
		appendTexts(content(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog: ");
			if (dialog instanceof AlertDialog) {
				out.append(shadowOf((AlertDialog) dialog).getTitle()).append(" ")
						.append(shadowOf((AlertDialog) dialog).getMessage());
			} else {
				out.append(shadowOf(dialog).getTitle());
				appendTexts(dialog.getWindow().getDecorView(), out);
			}
			out.append("\n");
		}
		if (ShadowToast.getLatestToast() != null) {
			out.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		}
		return out.toString();
	}

	private View content() {
		Activity top = top();
		if (top instanceof TabActivity) {
			TabHost.TabSpec spec = shadowOf(((TabActivity) top).getTabHost()).getCurrentTabSpec();
			ShadowTabHost.ShadowTabSpec shadowSpec = shadowOf(spec);
			View view = shadowSpec.getContentView();
			// A tab given a content view id rather than a view is looked up in the host's layout.
			return view != null ? view : top.findViewById(shadowSpec.getContentViewId());
		}
		return top.getWindow().getDecorView();
	}

	private static List<View> indicators(TabHost tabHost) {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < tabHost.getChildCount(); i++) {
			View view = tabHost.getChildAt(i);
			// Direct children of the tab host are taken as indicators, in child order, unless they
			// are the content frame, the tab widget or a LinearLayout holding the tab widget.
			if (view.getId() != android.R.id.tabcontent && view.getId() != android.R.id.tabs
					&& !(view instanceof android.widget.LinearLayout && ((ViewGroup) view).findViewById(android.R.id.tabs) != null)) {
				views.add(view);
			}
		}
		return views;
	}

	private static String text(View view) {
		StringBuilder out = new StringBuilder();
		appendTexts(view, out);
		return out.toString().trim().replace('\n', ' ');
	}

	private static void appendTexts(View view, StringBuilder out) {
		// Invisible or gone views are skipped together with all their children.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().toString();
			if (view instanceof CompoundButton) {
				// The markers are added before the blank test, so an unchecked button without text
				// still prints [ ].
				text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
			} else if (view instanceof EditText) {
				text = "[" + text + "]";
			}
			if (!view.isEnabled()) {
				text += " (disabled)";
			}
			if (text.trim().length() > 0) {
				out.append(text).append("\n");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendTexts(group.getChildAt(i), out);
			}
		}
	}

	/** Draws each level's tab row and the innermost screen into a PNG of the given width. */
	public void writePng(String file, int width) throws Exception {
		// Each tab row gets the full width split evenly. For each indicator, columns holds its
		// row's tab count, which tells both loops where a row ends. With 480 px and 6 tabs, each
		// indicator is measured and drawn 80 px wide.
		List<View> rows = new ArrayList<View>();
		List<Integer> columns = new ArrayList<Integer>();
		for (Activity activity : path) {
			if (activity instanceof TabActivity) {
				List<View> tabs = indicators(((TabActivity) activity).getTabHost());
				rows.addAll(tabs);
				for (int i = 0; i < tabs.size(); i++) {
					columns.add(tabs.size());
				}
			}
		}
		View content = content();
		int height = 0;
		int rowHeight = 0;
		int column = 0;
		for (int i = 0; i < rows.size(); i++) {
			rowHeight = Math.max(rowHeight, measure(rows.get(i), width / columns.get(i), 0));
			if (++column == columns.get(i)) {
				height += rowHeight;
				rowHeight = 0;
				column = 0;
			}
		}
		// The content is given at least 800 px, even when it measures shorter.
		int contentHeight = content == null ? 0 : measure(content, width, 800);
		Bitmap bitmap = Bitmap.createBitmap(width, height + contentHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		int y = 0;
		column = 0;
		rowHeight = 0;
		for (int i = 0; i < rows.size(); i++) {
			View view = rows.get(i);
			canvas.save();
			// This is integer division: 7 tabs in 480 px get 68 px each, leaving 4 px at the
			// right.
			canvas.translate(column * (width / columns.get(i)), y);
			view.draw(canvas);
			canvas.restore();
			// This is the height set by the layout call in measure(), the same value the first
			// pass summed.
			rowHeight = Math.max(rowHeight, view.getHeight());
			if (++column == columns.get(i)) {
				y += rowHeight;
				rowHeight = 0;
				column = 0;
			}
		}
		if (content != null) {
			canvas.translate(0, y);
			content.draw(canvas);
		}
		FileOutputStream stream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
	}

	private static int measure(View view, int width, int minHeight) {
		// The first pass lets the view choose its height at the exact width; the second fixes the
		// height at max(that, minHeight), and layout gives the view the bounds that draw needs.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = Math.max(view.getMeasuredHeight(), minHeight);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return height;
	}
}
