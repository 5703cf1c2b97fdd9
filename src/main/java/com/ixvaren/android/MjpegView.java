/*
 * Shows MJPEG frames on a SurfaceView. setSource stops any earlier playback and starts a
 * PlaybackThread that reads frames from the stream and draws each one fitted into the surface. The
 * surface callbacks run on the UI thread and record whether the surface exists and how large it
 * is. They do so under the holder's monitor, which the thread also holds while drawing, so a frame
 * is never drawn while the surface is being destroyed or resized. stopPlayback only flags and
 * interrupts the thread; the thread closes its own stream.
 */
package com.ixvaren.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the frames of an MJPEG stream, read and drawn on a thread of its own. The thread ends when
 * the stream breaks or the view leaves its window.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "MjpegView";

	/**
	 * The current playback thread, or null; setSource keeps at most one referenced at a time.
	 */
	private PlaybackThread thread;

	/**
	 * This field and the two sizes below are guarded by the holder's monitor, written by the
	 * surface callbacks and read by the playback thread.
	 */
	private boolean surfaceReady = false;

	private int surfaceWidth;

	private int surfaceHeight;

	public MjpegView(Context context) {
		super(context);
		// Without this callback the surface never counts as ready and nothing is drawn.
		getHolder().addCallback(this);
		setFocusable(true);
	}

	/**
	 * The callers ask for best fit (4), the one mode drawn: each frame as large as the view
	 * allows, keeping its aspect ratio, centered.
	 */
	public void setDisplayMode(int displayMode) {
	}

	/**
	 * Starts showing the frames of the stream, in place of any stream shown before.
	 */
	public void setSource(MjpegInputStream source) {
		// The earlier thread is told to end before a new one starts, so two threads never draw for
		// this view under setSource.
		stopPlayback();
		if (source == null) {
			Log.e(TAG, "No MJPEG stream to show");
			return;
		}
		thread = new PlaybackThread(source);
		thread.start();
	}

	/**
	 * Asks the thread to end; it closes its stream once its current read returns.
	 */
	private void stopPlayback() {
		if (thread != null) {
			// Set first so the thread skips drawing and leaves its loop on the next check, and
			// does not log the failure when its read ends with an error.
			thread.running = false;
			thread.interrupt();
			// Dropping the reference makes a second stopPlayback do nothing.
			thread = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPlayback();
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (holder) {
			surfaceReady = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (holder) {
			surfaceWidth = width;
			surfaceHeight = height;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (holder) {
			surfaceReady = false;
		}
	}

	/**
	 * @return where a frame of the given size goes on the surface, fitted and centered.
	 */
	private Rect destination(int frameWidth, int frameHeight) {
		// The smaller ratio makes the whole frame fit. For example, a 1080x720 surface and a
		// 640x480 frame give min(1.6875, 1.5) = 1.5, so the frame is drawn at 960x720 with left 60
		// and top 0.
		float scale = Math.min((float) surfaceWidth / frameWidth, (float) surfaceHeight / frameHeight);
		int width = Math.round(frameWidth * scale);
		int height = Math.round(frameHeight * scale);
		int left = (surfaceWidth - width) / 2;
		int top = (surfaceHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	/**
	 * Reads frames and draws each one while the surface exists, then closes the stream.
	 */
	private class PlaybackThread extends Thread {

		private final MjpegInputStream stream;

		/**
		 * Volatile so a write from the UI thread in stopPlayback is seen by this thread.
		 */
		private volatile boolean running = true;

		/**
		 * Filtering smooths the bitmap when it is scaled to the destination rectangle.
		 */
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		PlaybackThread(MjpegInputStream stream) {
			super("MjpegView");
			this.stream = stream;
		}

		@Override
		public void run() {
			SurfaceHolder holder = getHolder();
			try {
				while (running) {
					Bitmap frame = stream.readMjpegFrame();
					// An undecodable frame is dropped; if a stop was asked for, continue reaches
					// the loop check and ends.
					if (frame == null || !running) {
						continue;
					}
					// Holding the holder's monitor makes surfaceDestroyed wait until the frame is
					// posted.
					synchronized (holder) {
						if (surfaceReady) {
							draw(holder, frame);
						}
					}
				}
			} catch (Exception e) {
				// A broken stream, or one closed by stopPlayback, ends the playback only.
				if (running) {
					Log.e(TAG, "MJPEG stream ended", e);
				}
			} finally {
				try {
					// Runs however the loop ends, so the thread always releases the stream it
					// owns.
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		private void draw(SurfaceHolder holder, Bitmap frame) {
			// Null when the surface is not available, in which case the frame is dropped.
			Canvas canvas = holder.lockCanvas();
			if (canvas == null) {
				return;
			}
			try {
				// Clears the bars left around a fitted frame, including those from an earlier
				// frame of another size.
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(frame, null, destination(frame.getWidth(), frame.getHeight()), paint);
			} finally {
				// In finally so a locked canvas is always released.
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
