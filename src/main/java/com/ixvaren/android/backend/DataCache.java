/*
 * Stores text and binary data as app-private files through the Android Context. Public wrappers
 * for the locator, TV data and TV background images pass to private read and save helpers. Each
 * helper first turns slashes in the name into underscores, so every entry is a flat file in the
 * app's files directory. Reads return null when the file is missing or reading fails, and save
 * failures are not reported to callers. clean removes every file in that directory.
 */
package com.ixvaren.android.backend;

import android.content.Context;

import com.ixvaren.android.TLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class DataCache {
	/**
	 * Fixed name of the locator cache file, while TV data and backgrounds use paths supplied by
	 * the caller.
	 */
	private static String LOCATOR = "locator.json";

	public static void saveLocator(Context context, String data) {
		TLog.d("Saving locator data to cache...");
		DataCache.saveFile(context, DataCache.LOCATOR, data);
	}

	public static String readLocator(Context context) {
		TLog.d("Reading locator data from cache...");
		return DataCache.readFile(context, DataCache.LOCATOR);
	}

	public static void saveTV(Context context, String path, String data) {
		TLog.d("Saving TV data...");
		DataCache.saveFile(context, path, data);
	}

	public static String readTV(Context context, String path) {
		TLog.d("Reading TV data...");
		return DataCache.readFile(context, path);
	}

	public static void saveTVBackground(Context context, String path, byte[] data) {
		TLog.d("Saving TV background image...");
		DataCache.saveFileBinary(context, path, data);
	}

	public static byte[] readTVBackground(Context context, String path) {
		TLog.d("Reading TV background image...");
		return DataCache.readFileBinary(context, path);
	}

	private static String readFile(Context context, String name) {
		// Slashes become underscores because openFileInput accepts only a plain name without
		// separators, so "tv/1.json" is read from "tv_1.json", and "a/b" and "a_b" map to the same
		// file.
		String fileName = name.replaceAll("/", "_");
		TLog.d("Reading text file " + fileName + "...");
		String result = null;
		FileInputStream inputStream = null;
		try {
			inputStream = context.openFileInput(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String sLine;
			StringBuffer dataReceived = new StringBuffer();
			// readLine drops line endings and one "\n" is appended per line, so a saved "ab" reads
			// back as "ab\n" and an empty file reads back as an empty string.
			while ((sLine = reader.readLine()) != null) {
				dataReceived.append(sLine).append("\n");
			}
			result = dataReceived.toString();
		}
		catch (Exception e) {
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
				}
			}
		}
		// Null when the file is absent or any read fails, so callers must check for null before
		// use.
		return result;
	}

	private static void saveFile(Context context, String name, String data) {
		String fileName = name.replaceAll("/", "_");
		TLog.d("Saving text file " + fileName + "...");
		PrintWriter pw = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name and keeps it readable only by
			// this app.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			pw = new PrintWriter(fos);
			// PrintWriter records write errors internally instead of throwing, so a failure after
			// opening goes unnoticed here.
			pw.write(data);
			pw.flush();
		}
		catch (IOException ioe) {
		}
		finally {
			if (pw != null) {
				// Closing the writer also closes the underlying file stream.
				pw.close();
			}
		}
	}

	private static byte[] readFileBinary(Context context, String name) {
		String fileName = name.replaceAll("/", "_");
		TLog.d("Reading binary data " + fileName + "...");
		byte[] result = null;
		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(context.openFileInput(fileName));
			// Copies in 1024-byte chunks until read returns -1, collecting the whole file in
			// memory.
			byte[] buffer = new byte[1024];
			int bytesRead;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((bytesRead = is.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}
			result = baos.toByteArray();
		}
		catch (IOException e) {
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (IOException e) {
			}
		}
		return result;
	}

	private static void saveFileBinary(Context context, String name, byte[] data) {
		String fileName = name.replaceAll("/", "_");
		TLog.d("Saving binary data " + fileName + "...");
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			// Bytes may stay in the buffer until close flushes them, and an error at that point is
			// caught below without reaching the caller.
			os.write(data);
		}
		catch (IOException e) {
		}
		finally {
			try {
				if (os != null) {
					os.close();
				}
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Deletes every file named in the app's file list, including files this class did not write.
	 */
	public static void clean(Context context) {
		String[] files = context.fileList();
		if (files != null) {
			for (String file : files) {
				context.deleteFile(file);
			}
		}
	}
}
