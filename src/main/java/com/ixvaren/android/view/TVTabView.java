/*
 * Draws one tab of a remote and turns touches on its buttons into press and release events.
 * setData stores the layout and tab, clears the old background and loads the new one on an
 * AsyncTask. onDraw and findButton both map remote coordinates to view pixels through panelSize,
 * scale and toView, so what is drawn and what is hit always agree. The pressed button and the
 * error list are the only state that events change, and each change calls invalidate. onDraw
 * paints only the highlights over the background; other buttons are left to the background image.
 */
package com.ixvaren.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvaren.android.TLog;
import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.DataCache;
import com.ixvaren.android.model.Device;
import com.ixvaren.android.model.Engine;
import com.ixvaren.android.model.TV;
import com.briralio.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one panel (tab) of a TV remote: its background image with its buttons placed on it, scaled
 * from the remote's size to fit the view, and reports presses and releases of the buttons.
 */
public class TVTabView extends View {

	/**
	 * Receives the presses and releases of the panel's buttons.
	 */
	public interface TVButtonEventListener {
		/**
		 * Called on the UI thread from onTouchEvent, once for each press and once for each
		 * release.
		 */
		void onButtonEvent(TVTabView tvView, TVButtonEvent event);
	}

	/**
	 * A press (eventType 1) or release (eventType 2) of a button.
	 */
	public static class TVButtonEvent {
		public int eventType;
		public TV.TVButton button;

		public TVButtonEvent(int eventType, TV.TVButton button) {
			this.eventType = eventType;
			this.button = button;
		}
	}

	public static final int EVENT_PRESS = 1;

	public static final int EVENT_RELEASE = 2;

	private TV tv;

	private TV.TVTab tab;

	private Bitmap background;

	private TVButtonEventListener listener;

	/**
	 * The button under the finger since ACTION_DOWN, or null; its pressed highlight takes
	 * precedence over an error highlight.
	 */
	private TV.TVButton pressedButton;

	/**
	 * A list, not a set: marking a button twice adds it twice, and each unmarkErrorButton call
	 * removes one entry.
	 */
	private final List<TV.TVButton> errorButtons = new ArrayList<TV.TVButton>();

	/**
	 * FILTER_BITMAP_FLAG smooths the background when it is scaled to the view.
	 */
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private final Drawable pressedDrawable;

	private final Drawable errorDrawable;

	public TVTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pressedDrawable = context.getResources().getDrawable(R.drawable.remote_button_pressed);
		errorDrawable = context.getResources().getDrawable(R.drawable.remote_button_error);
	}

	/**
	 * Shows a panel of the remote named by the device's "remote" setting.
	 */
	public void setData(Device device, TV tv, TV.TVTab tab) {
		setData(device.settings.get("remote"), tv, tab);
	}

	/**
	 * Shows a panel of the engine's remote.
	 */
	public void setData(Engine engine, TV tv, TV.TVTab tab) {
		// The engine's int remote becomes its decimal text, so remote 12 looks up the same paths
		// as a device whose "remote" setting is "12".
		setData(engine.getRemote() + "", tv, tab);
	}

	public void setListener(TVButtonEventListener listener) {
		this.listener = listener;
	}

	public void markErrorButton(TV.TVButton button) {
		errorButtons.add(button);
		invalidate();
	}

	public void unmarkErrorButton(TV.TVButton button) {
		errorButtons.remove(button);
		invalidate();
	}

	public boolean isErrorButton(TV.TVButton button) {
		return errorButtons.contains(button);
	}

	private void setData(final String remote, TV tv, final TV.TVTab tab) {
		this.tv = tv;
		this.tab = tab;
		// Clearing the old image first keeps the previous tab's background from being drawn under
		// the new tab's buttons while the load runs.
		this.background = null;
		invalidate();

		final Context context = getContext();
		// The background comes from the download server, or from the cache when that fails.
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// Runs off the UI thread; when the download gives no bitmap, bytes that DataCache
				// holds under the image's path are decoded instead.
				Bitmap bitmap = BackEnd.getTVBitmap(context, remote, tab.background);
				if (bitmap == null) {
					byte[] bytes = DataCache.readTVBackground(context, TV.getRemoteImagePath(remote, tab.background));
					// A missing or empty cache entry leaves bitmap null, which onPostExecute logs
					// and then draws as no background.
					if (bytes != null && bytes.length != 0) {
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					}
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					TLog.e("No background for TV tab " + tab.name);
				}
				// A later setData for another tab replaces this one's image.
				if (TVTabView.this.tab == tab) {
					background = bitmap;
					invalidate();
				}
			}
		};
		task.execute();
	}

	/**
	 * @return the width and height of the remote in its own coordinates: the TV's size, else the
	 *         background's, else none.
	 */
	private int[] panelSize() {
		// The layout's size wins when both sides are positive. A TV with 0 in either side falls
		// back to the image's pixel size, and with neither, nothing can be drawn or hit.
		if (tv != null && tv.width > 0 && tv.height > 0) {
			return new int[] { tv.width, tv.height };
		}
		if (background != null) {
			return new int[] { background.getWidth(), background.getHeight() };
		}
		return null;
	}

	/**
	 * @return the scale from the remote's coordinates to the view's, keeping the aspect ratio.
	 */
	private float scale(int[] size) {
		// Taking the smaller ratio keeps the whole panel inside the view. Example: a 300x300
		// remote in a 600x800 view gives min(2.0, 2.67) = 2.0.
		return Math.min((float) getWidth() / size[0], (float) getHeight() / size[1]);
	}

	/**
	 * @return the view rectangle of a rectangle of the remote, the panel being centered.
	 */
	private Rect toView(int[] size, float scale, int x, int y, int w, int h) {
		// Centres the scaled panel. Continuing the example, left = (600 - 600) / 2 = 0 and top =
		// (800 - 600) / 2 = 100, so a button at 10,20 of size 30x40 maps to [20,140][80,220].
		float left = (getWidth() - size[0] * scale) / 2;
		float top = (getHeight() - size[1] * scale) / 2;
		RectF rect = new RectF(left + x * scale, top + y * scale, left + (x + w) * scale, top + (y + h) * scale);
		Rect result = new Rect();
		rect.round(result);
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] size = panelSize();
		// The view stays blank until a size is known and a tab is set, which also covers the time
		// before the first setData.
		if (size == null || tab == null) {
			return;
		}
		float scale = scale(size);
		if (background != null) {
			// The whole remote is passed as the rectangle, so the image is stretched to the panel
			// even when its own aspect differs from the TV size.
			canvas.drawBitmap(background, null, toView(size, scale, 0, 0, size[0], size[1]), bitmapPaint);
		}
		if (tab.buttons == null) {
			return;
		}
		for (TV.TVButton button : tab.buttons) {
			Drawable drawable = null;
			// Compares by identity, so the highlighted button must be the same object as the tab's
			// list entry.
			if (button == pressedButton) {
				drawable = pressedDrawable;
			} else if (errorButtons.contains(button)) {
				drawable = errorDrawable;
			}
			if (drawable != null) {
				drawable.setBounds(toView(size, scale, button.x, button.y, button.w, button.h));
				drawable.draw(canvas);
			}
		}
	}

	/**
	 * @return the button under a point of the view, or null.
	 */
	private TV.TVButton findButton(float x, float y) {
		int[] size = panelSize();
		if (size == null || tab == null || tab.buttons == null) {
			return null;
		}
		float scale = scale(size);
		for (TV.TVButton button : tab.buttons) {
			// Uses the same rectangles as onDraw, and where buttons overlap the first one in list
			// order wins. The touch point is truncated to ints, and Rect.contains excludes the
			// right and bottom edges.
			if (toView(size, scale, button.x, button.y, button.w, button.h).contains((int) x, (int) y)) {
				return button;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			TV.TVButton button = findButton(event.getX(), event.getY());
			if (button == null) {
				// Returning false for a touch outside every button means Android sends no further
				// events of that gesture to this view.
				return false;
			}
			pressedButton = button;
			invalidate();
			fireEvent(EVENT_PRESS, button);
			return true;
		case MotionEvent.ACTION_UP:
			if (pressedButton != null) {
				TV.TVButton released = pressedButton;
				pressedButton = null;
				invalidate();
				// pressedButton is cleared before the listener runs, so the redraw and the
				// listener both see no button pressed. The release is reported for the pressed
				// button even if the finger has moved off it.
				fireEvent(EVENT_RELEASE, released);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel clears the highlight without a release event, so a press is not always
			// followed by a release.
			pressedButton = null;
			invalidate();
			return true;
		default:
			// Keeps receiving moves only while a button is held.
			return pressedButton != null;
		}
	}

	private void fireEvent(int eventType, TV.TVButton button) {
		if (listener != null) {
			listener.onButtonEvent(this, new TVButtonEvent(eventType, button));
		}
	}
}
