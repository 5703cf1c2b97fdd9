/*
 * Drives the camera screens under Robolectric against a server that the base class starts and
 * polls. It covers the camera list and its thumbnails, CameraFullImageActivity choosing between an
 * MJPEG stream and a frame-by-frame loop, the older viewer activities, and MjpegView reading a
 * hand-built multipart stream. Streamed frames are checked through ShadowDrawnSurface, which
 * records each frame MjpegView draws, and still images through the ImageView R.id.image_full.
 * Tests wait with await for background work, change camera settings in the device maps that
 * PollLoop holds and put them back in finally blocks, since those maps carry over to later tests.
 */
package com.ixvaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briralio.android.R;
import com.ixvaren.android.backend.BackEnd;
import com.ixvaren.android.backend.PollLoop;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.StubServer;

/**
 * The cameras of the Cameras &amp; security tab against the stand-in's: thumbnails, the full view by
 * MJPEG stream or frame by frame, the earlier viewers, and MjpegView on a stream of its own.
 */
@Config(shadows = CamerasTest.ShadowDrawnSurface.class)
public class CamerasTest extends StandInTestBase {

	/**
	 * Robolectric's surface holder hands out no canvas; this one's canvas records each frame that
	 * MjpegView draws on it: "width x height at destination".
	 */
	@Implements(SurfaceView.class)
	public static class ShadowDrawnSurface extends ShadowSurfaceView {
		/**
		 * Static and synchronized because MjpegView draws from its own thread while the test reads
		 * the list; noFrames empties it before each test.
		 */
		static final List<String> drawn = Collections.synchronizedList(new ArrayList<String>());

		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// Each lock hands out a fresh Canvas whose drawBitmap only records, so nothing is
				// painted. An entry reads as frame size, then destination, e.g. 320x240 at
				// [0,0][640,480].
				return new Canvas() {
					@Override
					public void drawBitmap(Bitmap frame, Rect src, Rect dst, Paint paint) {
						drawn.add(frame.getWidth() + "x" + frame.getHeight() + " at " + dst.toShortString());
					}
				};
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			// Replaces the surface view's holder, so fireSurface can drive its callbacks and
			// MjpegView draws on the recording canvas.
			return holder;
		}
	}

	@Before
	public void noFrames() {
		ShadowDrawnSurface.drawn.clear();
	}

	@Test
	public void cameraTabShowsEachCameraWithItsThumbnailAndRedrawsOnDeviceChanges() {
		final TabHostPlayer app = polled();
		Activity cameras = app.open(0, 3);
		ViewGroup rows = (ViewGroup) cameras.findViewById(R.id.devices_container);
		// Waits for the first and third rows' thumbnails, which load in the background; only those
		// two rows are checked further.
		await(() -> thumbnail(rows.getChildAt(0)) != null && thumbnail(rows.getChildAt(2)) != null);
		assertEquals(4, rows.getChildCount());
		assertEquals("Porch camera", ((TextView) rows.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
		assertEquals(160, thumbnail(rows.getChildAt(0)).getWidth());
		assertEquals(120, thumbnail(rows.getChildAt(2)).getHeight());

		// The list picks up the new name without being reopened, once a later poll reports the
		// change, which await waits for.
		assertTrue(BackEnd.sendAction(PollLoop.getInstance().getEngine(), "lu_device", "rename", "device=12&name=Side+camera"));
		await(() -> app.texts().contains("Side camera"));
	}

	@Test
	public void tapShowsTheMjpegStreamOfACameraWithVideoUrlsAndFrameByFrameImagesOfOneWithout() {
		Activity cameras = polled().open(0, 3);
		ViewGroup rows = (ViewGroup) cameras.findViewById(R.id.devices_container);

		rows.getChildAt(0).performClick();
		ActivityController<CameraFullImageActivity> porch = Robolectric.buildActivity(CameraFullImageActivity.class,
				shadowOf(cameras.getParent()).getNextStartedActivity()).setup();
		showSurface(porch.get(), 640, 480);
		await(() -> ShadowDrawnSurface.drawn.size() >= 3);
		// The third recorded frame fills the whole 640x480 surface although the frame is 320x240,
		// so the stream is scaled up to the surface.
		assertEquals("320x240 at [0,0][640,480]", ShadowDrawnSurface.drawn.get(2));
		porch.pause().stop().destroy();
		// An await whose condition never holds just waits out its timeout; equal counts across the
		// second wait show the drawing stopped after destroy.
		TabHostPlayer.await(() -> false, 1000);
		int shown = ShadowDrawnSurface.drawn.size();
		TabHostPlayer.await(() -> false, 1000);
		assertEquals(shown, ShadowDrawnSurface.drawn.size());

		// The third row's camera has no stream, so its viewer falls back to frame-by-frame images
		// and says why in a toast.
		rows.getChildAt(2).performClick();
		ActivityController<CameraFullImageActivity> garage = Robolectric.buildActivity(CameraFullImageActivity.class,
				shadowOf(cameras.getParent()).getNextStartedActivity()).setup();
		await(() -> fullImage(garage.get()) != null);
		Bitmap first = fullImage(garage.get());
		assertEquals("Incorrect camera configuration for video streaming, running in emulation mode",
				ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, garage.get().findViewById(R.id.loading_container).getVisibility());
		// A new Bitmap object shows the loop fetched another image; after pause and stop the same
		// object stays, showing the loop has stopped.
		await(() -> fullImage(garage.get()) != first);
		garage.pause().stop();
		TabHostPlayer.await(() -> false, 1000);
		Bitmap last = fullImage(garage.get());
		TabHostPlayer.await(() -> false, 1000);
		assertSame(last, fullImage(garage.get()));
	}

	@Test
	public void earlierViewersOpenByIntentAndDoWhatTheirCodeDoes() {
		polled();
		Activity backup = open(CameraFullImageActivityBackup.class, 12).get();
		await(() -> fullImage(backup) != null);

		// Backup2 logs the stream of a camera that has one and shows its frames; Mjpeg shows the stream
		ShadowLog.clear();
		ActivityController<CameraFullImageActivityBackup2> backup2 = open(CameraFullImageActivityBackup2.class, 11);
		// Waits for both the logged stream URL and a first frame, because Backup2 does both for a
		// camera with a stream.
		await(() -> !ShadowLog.getLogsForTag("Am reusit").isEmpty() && fullImage(backup2.get()) != null);
		assertEquals("http://127.0.0.1:3480/stream/11", ShadowLog.getLogsForTag("Am reusit").get(0).msg);
		// The toast carries the device id that the intent passed in.
		assertEquals("11", ShadowToast.getTextOfLatestToast());
		backup2.pause().stop();
		ActivityController<CameraFullImageActivityMjpeg> mjpeg = open(CameraFullImageActivityMjpeg.class, 11);
		showSurface(mjpeg.get(), 320, 240);
		await(() -> ShadowDrawnSurface.drawn.size() >= 2);
		mjpeg.pause().stop().destroy();

		// a camera without the setting, or with fewer than three fields: its frames
		java.util.Map<String, String> garage = PollLoop.getInstance().getDevices().get(12).settings;
		try {
			// null leaves the setting absent, and MJPEG:320x240 has only two colon fields; in both
			// cases each viewer must show still frames instead of a stream.
			for (String videourls : Arrays.asList(null, "MJPEG:320x240")) {
				if (videourls != null) {
					garage.put("videourls", videourls);
				}
				for (Class<? extends Activity> viewer : Arrays.asList(CameraFullImageActivityBackup2.class, CameraFullImageActivityMjpeg.class)) {
					ActivityController<? extends Activity> frames = open(viewer, 12);
					await(() -> fullImage(frames.get()) != null);
					frames.pause().stop();
				}
			}
		} finally {
			// Removing the setting again leaves camera 12 as the other tests expect it.
			garage.remove("videourls");
		}

		ShadowDrawnSurface.drawn.clear();
		ActivityController<CameraFullImageActivity_bkMjpegWorking> working = open(CameraFullImageActivity_bkMjpegWorking.class, 11);
		showSurface(working.get(), 320, 240);
		await(() -> ShadowDrawnSurface.drawn.size() >= 2);
		working.pause().stop().destroy();

		// a stream flag other than 1: no stream, its frames
		java.util.Map<String, String> porch = PollLoop.getInstance().getDevices().get(11).settings;
		// put returns the old value, which the finally block puts back; this value has 0 in the
		// stream flag field.
		String streaming = porch.put("videourls", "MJPEG:320x240:http,0,0,0,0,0,0,w:stream/11");
		try {
			ActivityController<CameraFullImageActivity_bkMjpegWorking> frames = open(CameraFullImageActivity_bkMjpegWorking.class, 11);
			await(() -> fullImage(frames.get()) != null);
			assertEquals("The camera could not be started.", ShadowToast.getTextOfLatestToast());
			frames.pause().stop();
		} finally {
			porch.put("videourls", streaming);
		}
	}

	@Test
	public void streamingUrlFallsBackToFrameByFrameWithTheReasonOfItsBranch() {
		polled();
		ActivityController<CameraFullImageActivity> garage = open(CameraFullImageActivity.class, 12);
		await(() -> fullImage(garage.get()) != null);
		CameraFullImageActivity activity = garage.get();
		java.util.Map<String, String> settings = PollLoop.getInstance().getDevices().get(12).settings;
		try {
			// Each call below reaches one branch of getCameraStreamingUrl, told apart by its
			// toast: no address, too few fields, a field without the comma list, and a stream that
			// cannot be opened.
			activity.getCameraStreamingUrl(null);
			assertEquals("Can't initialize streaming, running emulation mode", ShadowToast.getTextOfLatestToast());
			settings.put("videourls", "MJPEG:320x240");
			activity.getCameraStreamingUrl("127.0.0.1:3480");
			assertEquals("Your camera doesn't support mjpeg mode, running in emulation mode", ShadowToast.getTextOfLatestToast());
			settings.put("videourls", "MJPEG:320x240:http:stream/12");
			activity.getCameraStreamingUrl("127.0.0.1:3480");
			assertEquals("Can't initialize streaming", ShadowToast.getTextOfLatestToast());
			settings.put("videourls", "MJPEG:320x240:rtsp,1,0,0,0,0,0,w:stream/12");
			activity.getCameraStreamingUrl("");
			assertEquals("MJPEG streaming failed, running in emulation mode", ShadowToast.getTextOfLatestToast());
			// The rtsp stream is tried three times before the fallback; the third log entry
			// records the last attempt and the URL built from the given address.
			assertTrue(ShadowLog.getLogsForTag("MjpegInputStream").get(2).msg.startsWith("Attempt 3 to open rtsp://:80/stream/12 failed"));
		} finally {
			settings.remove("videourls");
			garage.pause().stop();
		}
	}

	@Test
	public void withTheEngineGoneTheFullViewShowsWhyAndGivesUpAfterFourFailedImagesAndThumbnailsHide() throws Exception {
		TabHostPlayer app = polled();
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Queues AsyncTasks instead of running them, so each image attempt can be run on its own
		// and its error text read in between.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Activity garage = open(CameraFullImageActivity.class, 12).get();
		while (fullImage(garage) == null) {
			runNext(tasks);
		}
		// From here the server no longer answers, so each queued attempt fails.
		stubs.stop();
		try {
			List<String> errors = new ArrayList<String>();
			while (!tasks.isEmpty()) {
				runNext(tasks);
				errors.add(text(garage, R.id.text_error));
			}
			// One message for each failed attempt: counts 2 to 4 of 5, then a last one asking the
			// user to go back. After that fourth failure, no task is queued and the loop ends.
			assertEquals(Arrays.asList("Unable to download full image.Trying 2 of 5", "Unable to download full image.Trying 3 of 5",
					"Unable to download full image.Trying 4 of 5",
					"Unable to download full image.Press \"Back\" to see the list of cameras"), errors);
			assertTrue(garage.findViewById(R.id.text_error).isShown());

			// Restores the normal executor, so the list's thumbnail loads run by themselves.
			ShadowPausedAsyncTask.overrideExecutor(null);
			ViewGroup rows = (ViewGroup) app.open(0, 3).findViewById(R.id.devices_container);
			await(() -> rows.getChildAt(0).findViewById(R.id.imageCamera).getVisibility() == View.GONE
					&& rows.getChildAt(2).findViewById(R.id.imageCamera).getVisibility() == View.GONE);
		} finally {
			// Restarts the server on the same port whether or not the assertions pass, because
			// later tests need it.
			stubs = StubServer.start(PORT);
		}
	}

	private static void runNext(List<Runnable> tasks) {
		// Runs the oldest queued task, then idles the main looper, so its onPostExecute updates
		// the views before the next task runs.
		tasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mjpegViewShowsTheFramesOfAStreamInOrderAndEndsItsThreadWhenTheStreamBreaks() throws Exception {
		byte[] wide = jpeg(8, 4);
		byte[] tall = jpeg(4, 8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The first part carries a Content-Length and the second has none. The third stops halfway
		// through its image, which breaks the stream.
		stream.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + wide.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		stream.write(wide);
		stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("ISO-8859-1"));
		stream.write(tall);
		stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("ISO-8859-1"));
		stream.write(tall, 0, tall.length / 2);
		boolean[] closed = new boolean[1];
		MjpegInputStream source = new MjpegInputStream(new ByteArrayInputStream(stream.toByteArray()) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});

		MjpegView view = new MjpegView(Robolectric.buildActivity(Activity.class).get());
		view.setDisplayMode(4);
		fireSurface(view, 80, 80);
		view.setSource(source);
		await(() -> closed[0]);
		// Each frame is fitted into the 80x80 surface and keeps its shape: 8x4 becomes 80x40 with
		// top (80 - 40) / 2 = 20, and 4x8 becomes 40x80 with left 20. The half frame is never
		// drawn.
		assertEquals(Arrays.asList("8x4 at [0,20][80,60]", "4x8 at [20,0][60,80]"), ShadowDrawnSurface.drawn);
	}

	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank image of the given size; only its dimensions matter to the assertions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> viewer, int camera) {
		// The viewers read the camera's device id from this extra.
		return Robolectric.buildActivity(viewer, new Intent().putExtra("com.ixvaren.android.DEVICE_ID", camera)).setup();
	}

	/** Waits for the activity's MjpegView and gives it its surface, as the window would. */
	private static void showSurface(Activity activity, int width, int height) {
		// Waits until the content's first child is an MjpegView before giving it a surface of the
		// given size.
		await(() -> ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof MjpegView);
		fireSurface(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), width, height);
	}

	private static void fireSurface(View view, int width, int height) {
		// Calls surfaceCreated on every registered callback, then reports the size, in the order a
		// window would.
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) view).getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	private static Bitmap thumbnail(View row) {
		ImageView image = (ImageView) row.findViewById(R.id.imageCamera);
		// Null until the row's image holds a bitmap, which lets await poll for the background
		// load.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private static Bitmap fullImage(Activity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.image_full);
		return image != null && image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}
}
