/*
 * Provides stateless static helpers that carry out request-and-reply exchanges on a socket the
 * caller owns. openSocket connects with both timeouts set. The caller authenticates on that socket
 * and then sends text lines or commands. Every exchange writes, then reads one reply while holding
 * the socket's monitor, so threads sharing a socket do not interleave requests and replies. tvType
 * only selects how the reply is framed. All I/O errors are logged and turned into a null return.
 */
package com.ixvaren.android.backend;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Talks to TVs that take commands on a socket: a TV on port 55000 of its address (type 2), or a
 * TV reached through a relay (type 3).
 * <p>
 * Wire format. Every packet is the ISO-8859-1 bytes of a CodeConverter string; text is ISO-8859-1
 * too. The client always speaks first, and its first byte is that of the login packet
 * (CodeConverter.c_auth), never an HTTP method word.
 * <ul>
 * <li>authenticate: the client writes the login packet. Type 2: the TV answers with one binary
 * packet, written at once, returned as lowercase hex (a granted login ends in 040064000100).
 * Type 3: the relay answers with one text line ending in "\n": 5 characters of protocol version,
 * then a random key.</li>
 * <li>sendText (type 3): the client writes the text and "\n"; the relay answers with one text
 * line ("AS" after the login line, then the echo of the TV line).</li>
 * <li>sendCommand: the client writes the packet of the button's code (CodeConverter.getCode of
 * the code as a number). Type 2: the TV's binary answer is returned as hex. Type 3: the relay's
 * answer line is returned as text.</li>
 * </ul>
 * Replies are read with a read timeout; a failure returns null.
 */
public class TVBackEnd {

	private static final String TAG = "TVBackEnd";

	private static final String CHARSET = "ISO-8859-1";

	private static final int CONNECT_TIMEOUT = 5000;

	private static final int READ_TIMEOUT = 5000;

	/**
	 * Only this value reads line replies; any other tvType, not just 2, is read as a binary
	 * packet.
	 */
	private static final int TYPE_RELAY = 3;

	/**
	 * @return a socket connected to the host and port, with a read timeout, or null when it cannot
	 *         be opened.
	 */
	public static Socket openSocket(String host, int port) {
		// Created unconnected so that connect can apply its own timeout.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			// With SO_TIMEOUT set, a read that waits too long throws SocketTimeoutException, an
			// IOException, which the callers turn into null.
			socket.setSoTimeout(READ_TIMEOUT);
			return socket;
		} catch (Exception e) {
			Log.e(TAG, "Cannot connect to " + host + ":" + port, e);
			// The failed socket is closed so a half-opened one is not left behind.
			try {
				socket.close();
			} catch (IOException ce) {
			}
			return null;
		}
	}

	/**
	 * Sends the login packet.
	 * 
	 * @return the TV's reply as hex for type 2, the relay's reply line for type 3; null on failure.
	 */
	public static String authenticate(Socket socket, int tvType) {
		return exchange(socket, CodeConverter.c_auth, tvType);
	}

	/**
	 * Writes a text line to the relay.
	 * 
	 * @return the relay's reply line, or null on failure.
	 */
	public static String sendText(Socket socket, String text) {
		// A socket that openSocket could not open gives null here rather than an exception.
		if (socket == null) {
			return null;
		}
		// Locks the same monitor as exchange, so a text line and a command on one socket never
		// interleave.
		synchronized (socket) {
			try {
				write(socket, text + "\n");
				return readLine(socket);
			} catch (IOException e) {
				Log.e(TAG, "Sending text failed", e);
				return null;
			}
		}
	}

	/**
	 * Sends the packet of a button's code.
	 * 
	 * @return the reply as hex for type 2, the reply line for type 3; null on failure or when the
	 *         code has no packet.
	 */
	public static String sendCommand(Socket socket, String code, int tvType) {
		String packet;
		try {
			// Trimmed and parsed as a decimal int, so " 12 " selects packet 12.
			packet = CodeConverter.getCode(Integer.parseInt(code.trim()));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Not a TV code: " + code);
			return null;
		}
		// An empty string from getCode means the code has no packet, so nothing is sent.
		if (packet.length() == 0) {
			Log.e(TAG, "No packet for code " + code);
			return null;
		}
		return exchange(socket, packet, tvType);
	}

	/**
	 * Writes a packet and reads the reply: a text line for type 3, a binary packet in hex
	 * otherwise.
	 */
	private static String exchange(Socket socket, String packet, int tvType) {
		if (socket == null) {
			return null;
		}
		synchronized (socket) {
			try {
				write(socket, packet);
				if (tvType == TYPE_RELAY) {
					return readLine(socket);
				}
				return readPacketHex(socket);
			} catch (IOException e) {
				Log.e(TAG, "TV exchange failed", e);
				return null;
			}
		}
	}

	private static void write(Socket socket, String data) throws IOException {
		OutputStream out = socket.getOutputStream();
		// ISO-8859-1 maps chars 0 to 255 one to one onto bytes, so binary packets held in strings
		// pass through unchanged.
		out.write(toBytes(data));
		out.flush();
	}

	/**
	 * Reads up to a "\n" (a "\r" before it is dropped).
	 * 
	 * @return the line, or null when the stream ends before any byte.
	 */
	private static String readLine(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		StringBuilder line = new StringBuilder();
		int b;
		boolean any = false;
		// Reads one byte at a time so nothing past the newline is taken from the stream; the next
		// reply stays intact.
		while ((b = in.read()) != -1) {
			// Tells an empty line ("\n" gives "") apart from a closed stream (null).
			any = true;
			if (b == '\n') {
				break;
			}
			// The cast decodes each byte as ISO-8859-1.
			line.append((char) b);
		}
		if (!any) {
			return null;
		}
		int length = line.length();
		// Only one trailing CR is dropped, so "AS\r\n" gives "AS".
		if (length > 0 && line.charAt(length - 1) == '\r') {
			line.setLength(length - 1);
		}
		return line.toString();
	}

	/**
	 * Waits for the first bytes of a reply, then takes whatever else has already arrived.
	 * 
	 * @return the bytes in lowercase hex, or null when the stream ends first.
	 */
	private static String readPacketHex(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[1024];
		StringBuilder hex = new StringBuilder();
		// Blocks until the first bytes arrive, the stream ends, or the read timeout throws.
		int read = in.read(buffer);
		if (read == -1) {
			return null;
		}
		appendHex(hex, buffer, read);
		// available() counts only bytes already received, so bytes that arrive after this check
		// are left for the next read.
		while (in.available() > 0) {
			read = in.read(buffer);
			if (read == -1) {
				break;
			}
			appendHex(hex, buffer, read);
		}
		return hex.toString();
	}

	private static void appendHex(StringBuilder hex, byte[] bytes, int length) {
		final String digits = "0123456789abcdef";
		for (int i = 0; i < length; i++) {
			// The right shift sign-extends, and the mask keeps only the high nibble; for example,
			// byte -64 (0xC0) gives 'c', then '0' from the low nibble.
			hex.append(digits.charAt((bytes[i] >> 4) & 0x0F));
			hex.append(digits.charAt(bytes[i] & 0x0F));
		}
	}

	private static byte[] toBytes(String data) {
		try {
			return data.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			// ISO-8859-1 is always supported.
			throw new IllegalStateException(e);
		}
	}
}
