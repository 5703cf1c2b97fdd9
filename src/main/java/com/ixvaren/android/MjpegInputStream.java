/*
 * Reads JPEG frames one at a time from a multipart MJPEG HTTP response. read opens the connection
 * and retries on failure, counting every attempt in the static noTries, which is shared by all
 * callers and never reset here. readMjpegFrame scans up to the JPEG start marker to collect the
 * part headers and takes a Content-Length from them. It then reads the frame either by that length
 * or by scanning to the end marker, and decodes it with BitmapFactory. Calls must stay sequential
 * on one instance, since each read picks up where the previous frame left off.
 */
package com.ixvaren.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The JPEG frames of a multipart (multipart/x-mixed-replace) MJPEG HTTP stream. A frame is found by
 * the JPEG start marker after its part headers, and ends after the Content-Length of its part or,
 * without one, at the JPEG end marker.
 */
public class MjpegInputStream extends DataInputStream {

	private static final String TAG = "MjpegInputStream";

	/** The connection attempts made by read; callers reset it before a read. */
	public static int noTries = 0;

	/**
	 * read stops once noTries reaches this; without a reset by the caller, a later call gets no
	 * attempt and throws at once.
	 */
	private static final int MAX_TRIES = 3;

	private static final int CONNECT_TIMEOUT = 5000;

	/**
	 * In milliseconds; HttpURLConnection applies it to every read of the frame stream too, so a
	 * stall this long makes readMjpegFrame throw.
	 */
	private static final int READ_TIMEOUT = 10000;

	/** The part headers and boundary before a frame's start marker may not be longer. */
	private static final int MAX_HEADER_LENGTH = 100000;

	/**
	 * Caps both a Content-Length that is read directly and the scan to the end marker; a larger
	 * Content-Length falls back to the scan.
	 */
	private static final int MAX_FRAME_LENGTH = 10000000;

	private static final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };

	private static final byte[] EOI_MARKER = { (byte) 0xFF, (byte) 0xD9 };

	private static final String CONTENT_LENGTH = "content-length";

	/**
	 * Opens the stream of the url, trying again while the attempts counted by noTries are fewer
	 * than three.
	 * 
	 * @throws IOException when no attempt succeeds.
	 */
	public static MjpegInputStream read(String url) throws IOException {
		// Keeps the last attempt's exception so it can be rethrown once the attempts run out.
		IOException failure = null;
		while (noTries < MAX_TRIES) {
			// Counted before the attempt, so the log shows attempts as 1, 2, 3.
			noTries++;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				// Connects and waits for the status; a connect or read timeout surfaces here as an
				// IOException and is caught below.
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + status + " from " + url);
				}
				Log.d(TAG, "Streaming " + url + " (" + connection.getContentType() + ")");
				// On success the connection stays open, because the returned stream reads from it.
				return new MjpegInputStream(connection.getInputStream());
			} catch (IOException e) {
				Log.e(TAG, "Attempt " + noTries + " to open " + url + " failed", e);
				failure = e;
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		// failure is null only when noTries was already at the limit on entry and the loop never
		// ran.
		throw failure != null ? failure : new IOException("No attempt left for " + url);
	}

	public MjpegInputStream(InputStream in) {
		// readUntil calls read() once per byte, so the buffer keeps that from reaching the socket
		// on every byte.
		super(new BufferedInputStream(in));
	}

	/**
	 * Reads the next frame.
	 * 
	 * @return the decoded frame, or null when its bytes are not an image.
	 * @throws IOException when the stream breaks or ends.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		ByteArrayOutputStream headers = new ByteArrayOutputStream();
		// Everything before the marker is skipped as headers, including a boundary line and CRLFs
		// left over from the previous part.
		readUntil(SOI_MARKER, headers, MAX_HEADER_LENGTH);
		byte[] headerBytes = headers.toByteArray();
		// The collected bytes end with the two marker bytes, which are cut off before parsing;
		// ISO-8859-1 turns every byte into one char, so no byte sequence fails to decode.
		int contentLength = parseContentLength(new String(headerBytes, 0, headerBytes.length - SOI_MARKER.length, "ISO-8859-1"));

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(SOI_MARKER);
		// Content-Length counts the whole JPEG, including the two marker bytes already read. For
		// example, 5000 reads 4998 more bytes. A missing header (-1), a value of 2 or less, or a
		// value above the cap uses the end-marker scan instead.
		if (contentLength > SOI_MARKER.length && contentLength <= MAX_FRAME_LENGTH) {
			byte[] rest = new byte[contentLength - SOI_MARKER.length];
			// Throws EOFException if the stream ends before the part does.
			readFully(rest);
			frame.write(rest);
		} else {
			readUntil(EOI_MARKER, frame, MAX_FRAME_LENGTH);
		}
		byte[] jpeg = frame.toByteArray();
		// Returns null for bytes that do not decode, which the caller skips.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/**
	 * Copies bytes to out up to and including the marker.
	 * 
	 * @throws IOException when the stream ends, or the marker is not found within limit bytes.
	 */
	private void readUntil(byte[] marker, ByteArrayOutputStream out, int limit) throws IOException {
		// The number of leading marker bytes matched by the most recent bytes read.
		int matched = 0;
		int count = 0;
		while (matched < marker.length) {
			int b = read();
			if (b == -1) {
				throw new EOFException("End of MJPEG stream");
			}
			out.write(b);
			// Checked after the write, so out holds limit + 1 bytes when this throws.
			if (++count > limit) {
				throw new IOException("No JPEG marker within " + limit + " bytes");
			}
			if ((byte) b == marker[matched]) {
				matched++;
			} else {
				// A mismatched byte can itself start the marker. For example, in FF FF D8 the
				// second FF resets matched to 1, and D8 then completes the marker.
				matched = (byte) b == marker[0] ? 1 : 0;
			}
		}
	}

	/**
	 * @return the Content-Length of the part headers, or -1 when they have none.
	 */
	private static int parseContentLength(String headers) {
		// Splits on LF with an optional CR, so both line endings work.
		for (String line : headers.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(CONTENT_LENGTH)) {
				try {
					// The first Content-Length line decides; if it is not a number, -1 is returned
					// without looking at later lines.
					return Integer.parseInt(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}
}
