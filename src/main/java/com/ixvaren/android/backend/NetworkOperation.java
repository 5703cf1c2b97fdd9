/*
 * Fetches HTTP responses as bytes, text or JSON objects, with retries and a fallback base URL.
 * Every path ends in the private getBytes(String), which opens one connection, reads the whole
 * body into memory and turns any failure into IxvaRenException. The tryTo methods repeat that call
 * up to RETRY_TIMES and return null instead of throwing. The three-argument methods try the first
 * base URL and then the second. The static currentConnection field holds the latest connection, so
 * another thread can cut it off through abortCurrentConnection.
 */
package com.ixvaren.android.backend;

import android.util.Log;

import com.ixvaren.android.TLog;
import com.ixvaren.android.IxvaRenException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkOperation {
	
	
	/**
	 * Total number of attempts, not extra retries: at most four requests per URL, sent back to
	 * back with no pause between them.
	 */
	private static final int RETRY_TIMES = 4;
	/**
	 * Applies only to establishing the connection; waiting for the body is bounded by
	 * READ_TIMEOUT.
	 */
	private static final int TIMEOUT = 10000; // in milliseconds
	private static final int READ_TIMEOUT = 90000; // above the 60 s that the engine holds an lu_sdata poll
	private static final int BUFFER_SIZE = 512;
	/**
	 * Written by whichever thread called getBytes last and read by abortCurrentConnection;
	 * volatile so a disconnect from another thread sees the newest connection. Only one connection
	 * is tracked, so with two requests running at once only the later one can be aborted.
	 */
	private static volatile HttpURLConnection currentConnection = null;
	
	/**
	 * Returns the full body or throws; it never returns null, and an empty body gives an empty
	 * array. Any IOException, including a timeout or an HTTP error status raised by
	 * getInputStream, becomes IxvaRenException.
	 */
	private static byte[] getBytes(String url) throws IxvaRenException {
		TLog.d("Connecting to " + url + "...");
		
        InputStream is = null;
        HttpURLConnection conn = null;
        
        try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// Recorded before the timeouts are set and before the request goes out, so
				// abortCurrentConnection can interrupt a blocked connect or read.
				currentConnection = conn;
				
				if (conn == null) throw new IxvaRenException("Unable to establish connection");
				
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);

				is = conn.getInputStream();
				
				if (is == null) throw new IxvaRenException("Unable to open input stream");
				
				is = new BufferedInputStream(is, 12288);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte [] message = new byte[BUFFER_SIZE];
				int bytesRead = -1;
      			// read returns -1 only at end of stream, and each pass appends only the bytes
      			// actually filled; for example, a 1300-byte body may arrive as 512, 512 and 276.
      			while((bytesRead = is.read(message)) > -1){
          			baos.write(message, 0, bytesRead);
      			}
				
				return baos.toByteArray();
				
		} catch (MalformedURLException e) {
			throw new IxvaRenException("Invalid URL", e);
		} catch (IOException e) {
			throw new IxvaRenException("Network or server error", e);
		} finally {
			// Only the stream is closed, and an error while closing is ignored so it cannot
			// replace the result or the original exception.
			if (is != null) try { is.close(); } catch (IOException e) {}
		}
	}

	/**
	 * This method tries to get bytes through {@link #tryToGetBytes(String)} from the given mosURL using the suffix.
	 * If this call with mosURL fails, then it calls the same using intelliURL. 
	 * @param mosURL
	 * @param intelliURL
	 * @param suffix
	 * @return a non-null byte array if successful, or null if the operation was not able to get byte array. 
	 */
	public static byte[] getBytes(String mosURL, String intelliURL, String suffix) {
		// An empty array counts as failure here, so a zero-byte body from the first base also
		// sends the request to the second.
		byte[] bytes = tryToGetBytes(mosURL + "/" + suffix);
		if (bytes == null || bytes.length == 0) bytes = tryToGetBytes(intelliURL + "/" + suffix);

		return bytes;
	}
	
	/**
	 * This method tries to get string through {@link #tryToGetString(String)} from the given mosURL using the suffix.
	 * If this call with mosURL fails, then it calls the same using intelliURL. 
	 * @param mosURL
	 * @param intelliURL
	 * @param suffix
	 * @return a non-null string if successful, or null if the operation was not able to get it. 
	 */
	public static String getString(String mosURL, String intelliURL, String suffix) {
		String response = tryToGetString(mosURL + "/" + suffix);
		// tryToGetString already maps an empty body to null, so an empty answer also falls through
		// to the second base.
		if (response == null) response = tryToGetString(intelliURL + "/" + suffix);
		
		return response;
	}
	
	/**
	 * Try to get the bytes from the given url up to {@value #RETRY_TIMES} times.
	 * @param url
	 * @return a non-null byte array, or null if the operation was not able to complete.
	 */
	public static byte[] tryToGetBytes(String url) {
		byte[] bytes = null;
		
		// Try to get it for {@value #RETRY_TIMES} times max.
		for (int i = 0; i < RETRY_TIMES; i++) {
			try {
				// getBytes throws rather than returning null, so the first attempt that does not
				// throw ends the loop, even with an empty array.
				bytes = getBytes(url);
				
				if (bytes != null) return bytes;
				
			} catch (IxvaRenException e) {
				Log.v("IxvaRen", "Error while getting String from URL(" + (i + 1) + "): " + url, e);
			}
			
			// No message follows the last attempt, so one call logs at most three retry lines.
			if (i < (RETRY_TIMES - 1)) Log.d("IxvaRen", "Retrying connection to " + url);
		}
		
		return null;
	}
	

	
	/**
	 * Single-attempt form of tryToGetBytes, with the same null-on-failure contract.
	 */
	public static byte[] tryToGetBytesOnlyOnce(String url) {
		try {
			byte[] bytes = getBytes(url);
			if (bytes != null) return bytes;
		} catch (IxvaRenException e) {
			Log.v("IxvaRen", "Error while getting String from URL: " + url, e);
		}
		return null;
	}
	
	/**
	 * Try to get the String from the given url up to {@value #RETRY_TIMES} times.
	 * @param url
	 * @return a non-null string, or null if the operation was not able to complete.
	 */
	public static String tryToGetString(String url) {
		String response = null;
		
		// Try to get it for {@value #RETRY_TIMES} times max.
		for (int i = 0; i < RETRY_TIMES; i++) {
			try {
				// get returns null for an empty body, so an empty response is retried like an
				// error.
				response = NetworkOperation.get(url);
				if (response != null) {
					Log.e("MIOS", "We have a result");
					return response; // Don't do any logic before the return statement.
				}
			} catch (IxvaRenException e) {
				Log.v("IxvaRen", "Error while getting String from URL(" + (i + 1) + "): " + url, e);
			}
			
			if (i < (RETRY_TIMES - 1)) Log.d("IxvaRen", "Retrying connection to " + url);
		}
		
		return null;
	}
	
	/**
	 * Connects to the given URL and tries to return the String of what server returned.
	 * @param url
	 * @return a String containing what server returned. If the server does not send any data, then returned value is <b>null.</b>
	 * @throws IxvaRenException if some error occurred.
	 */
	public static String get(String url) throws IxvaRenException {
		byte[] bytes = getBytes(url);
        
        String response = null;
        
        // new String(bytes) decodes with the platform default charset.
        if (bytes != null && bytes.length > 0) response = new String(bytes);
        
        return response;
	}
	
	
	/**
	 * This method tries to get JSON through {@link #tryToGetJSON(String)} from the given mosURL using the suffix.
	 * If this call with mosURL fails, then it calls the same using intelliURL. 
	 * @param mosURL
	 * @param intelliURL
	 * @param suffix
	 * @return a non-null JSONObject if successful, or null if the operation was not able to get it. 
	 */
	public static JSONObject getJSON(String mosURL, String intelliURL, String suffix) {
		Log.e("Coonecting", mosURL + "/" + suffix);
		// Each base gets its own full retry cycle, so one call can send up to eight requests.
		JSONObject info = tryToGetJSON(mosURL + "/" + suffix);
		if (info == null) {
			Log.e("Coonecting", intelliURL + "/" + suffix);
			info = tryToGetJSON(intelliURL + "/" + suffix);
		}
		Log.e("Coonecting", "Done");
		return info;
	}
	
	/**
	 * Tries to get JSON up to {@value #RETRY_TIMES} times.
	 * @param url
	 * @return a non-null JSONObject, or null if the operation was not able to complete.
	 */
	public static JSONObject tryToGetJSON(String url) {
		JSONObject resultJSON = null;
		
		// Try to get it for {@value #RETRY_TIMES} times max.
		for (int i = 0; i < RETRY_TIMES; i++) {
			try {
				
				resultJSON = getJSON(url);
				if (resultJSON != null) return resultJSON;
				
			} catch (IxvaRenException e) {
				Log.v("IxvaRen", "Error while getting JSON from URL(" + (i + 1) + "): " + url, e);
			}
			
			if (i < (RETRY_TIMES - 1)) Log.d("IxvaRen", "Retrying connection to " + url);
		}
		
		// Always null at this point, since every successful pass returns inside the loop.
		return resultJSON;
	}
	
	/**
	 * Connects to the given URL with GET method and tries to return the JSON of what server returned.
	 * @param url
	 * @return a JSON of the server's response.
	 * @throws IxvaRenException if an error occurred or the server did not send any data.
	 */
	private static JSONObject getJSON(String url) throws IxvaRenException {
		
		String data = get(url);
		
		JSONObject json;
		try {
			// A null from get, meaning no bytes came back, is reported with the same
			// invalid-format error as unparseable text.
			if (data == null) throw new JSONException("Data is null");
			json = new JSONObject(data);
			if (json == null) throw new IxvaRenException("No data from server"); 
		} catch (JSONException e) {
			throw new IxvaRenException("Server error: invalid response message format", e);
		}
		
		return json;
	}
	
	/**
	 * Aborts whatever network connection established.
	 */
	public static void abortCurrentConnection() {
        // Disconnects the most recent connection whether or not its request is still running.
        // Exceptions from disconnect are ignored, and the field is not cleared, so repeated calls
        // target the same connection.
        if(currentConnection != null) {
            try {
            	currentConnection.disconnect();
            } catch (Exception e) {
            }
        }
	}
}
