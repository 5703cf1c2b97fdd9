package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in for a TV that takes commands on a socket (127.0.0.1:55000) and for the relay that
 * reaches such TVs from afar (the account port, on connections that do not start with an HTTP
 * method). Packets are raw bytes, kept and logged as hex and never interpreted: the client writes
 * one packet and waits for the answer, so each read is one packet.
 * <ul>
 * <li>TV: the first packet is the login, answered with a granted reply (ending in bytes
 * 04 00 64 00 01 00); each later packet is a command, kept, and answered with an acknowledgement
 * packet.</li>
 * <li>Relay: the login packet is answered with a text line (lines end in "\n"): a 5-character
 * protocol version and a random key. The next line is the app's login, version + "A" + its
 * PK_Accessory in 8 hex digits + its IP address in hex + the first 16 hex digits of
 * MD5(HWKey + key): "AS" when it matches a provision handed out, else "NA" and the connection
 * closes. The next line names the TV, "t" + its serial in 8 hex digits: echoed when it is a TV of
 * the locator reached through the relay, else "NT" and the connection closes. Each later packet is
 * a command for that TV, kept, and answered with the line "OK".</li>
 * </ul>
 */
public class SocketTv {

	static final String RELAY_VERSION = "00105";

	private static final byte[] LOGIN_GRANTED = { 0x00, 0x06, 0x00, 0x04, 0x00, 0x64, 0x00, 0x01, 0x00 };

	private static final byte[] COMMAND_ACK = { 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private final StubServer server;

	private final SecureRandom random = new SecureRandom();

	private final List<String> received = new ArrayList<String>();

	private final List<String> logins = new ArrayList<String>();

	SocketTv(StubServer server) {
		this.server = server;
	}

	/**
	 * @return the commands received, oldest first, each "&lt;tv&gt; &lt;hex of the packet&gt;" where tv
	 * is "local" for the TV on port 55000 or "relay:&lt;serial&gt;" for one reached through the relay
	 */
	public synchronized List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	/**
	 * @return the logins, oldest first: "local granted", "relay:&lt;serial&gt; granted", or
	 * "relay refused ..." for a refused one
	 */
	public synchronized List<String> getLogins() {
		return new ArrayList<String>(logins);
	}

	private synchronized void keep(List<String> list, String entry) {
		list.add(entry);
		StubServer.log("tv: " + entry);
	}

	/** Serves one connection to the TV on port 55000. */
	void serveTv(Socket socket, InputStream in) throws IOException {
		OutputStream out = socket.getOutputStream();
		byte[] login = readPacket(in);
		if (login == null) {
			return;
		}
		keep(logins, "local granted (login " + StubServer.hex(login) + ")");
		out.write(LOGIN_GRANTED);
		out.flush();
		byte[] command;
		while ((command = readPacket(in)) != null) {
			keep(received, "local " + StubServer.hex(command));
			out.write(COMMAND_ACK);
			out.flush();
		}
	}

	/** Serves one relay connection on the account port. */
	void serveRelay(Socket socket, InputStream in) throws IOException {
		OutputStream out = socket.getOutputStream();
		if (readPacket(in) == null) {
			return;
		}
		byte[] keyBytes = new byte[8];
		random.nextBytes(keyBytes);
		String key = StubServer.hex(keyBytes);
		writeLine(out, RELAY_VERSION + key);

		String auth = readLine(in);
		if (auth == null) {
			return;
		}
		String refusal = checkLogin(auth, key, socket);
		if (refusal != null) {
			keep(logins, "relay refused (" + refusal + ")");
			writeLine(out, "NA");
			return;
		}
		writeLine(out, "AS");

		String tvLine = readLine(in);
		if (tvLine == null) {
			return;
		}
		int serial = -1;
		if (tvLine.length() == 9 && tvLine.charAt(0) == 't') {
			try {
				serial = Integer.parseInt(tvLine.substring(1), 16);
			} catch (NumberFormatException e) {
				serial = -1;
			}
		}
		if (serial < 0 || !server.isRelayTv(serial)) {
			keep(logins, "relay refused (no relay TV " + tvLine + ")");
			writeLine(out, "NT");
			return;
		}
		keep(logins, "relay:" + serial + " granted");
		writeLine(out, tvLine);

		byte[] command;
		while ((command = readPacket(in)) != null) {
			keep(received, "relay:" + serial + " " + StubServer.hex(command));
			writeLine(out, "OK");
		}
	}

	/**
	 * @return null when the login line matches the key and a provision, else why not
	 */
	private String checkLogin(String auth, String key, Socket socket) {
		// version(5) + "A" + accessory(8) + ip(8) + md5(16)
		if (auth.length() != 5 + 1 + 8 + 8 + 16 || !auth.startsWith(RELAY_VERSION) || auth.charAt(5) != 'A') {
			return "malformed login " + auth;
		}
		int accessory;
		try {
			accessory = Integer.parseInt(auth.substring(6, 14), 16);
		} catch (NumberFormatException e) {
			return "malformed accessory " + auth.substring(6, 14);
		}
		String hwKey = server.hwKeyOf(accessory);
		if (hwKey == null) {
			return "no provision for accessory " + accessory;
		}
		StringBuilder ip = new StringBuilder();
		for (byte b : socket.getInetAddress().getAddress()) {
			ip.append(String.format("%02x", b & 0xff));
		}
		if (!auth.substring(14, 22).equals(ip.toString())) {
			return "address " + auth.substring(14, 22) + " is not the caller's " + ip;
		}
		String expected = md5Hex(hwKey + key).substring(0, 16);
		if (!auth.substring(22).equals(expected)) {
			return "wrong key for accessory " + accessory;
		}
		return null;
	}

	private static String md5Hex(String s) {
		try {
			return StubServer.hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads one packet: what arrives at once, plus what follows within 50 ms.
	 *
	 * @return the packet, or null when the connection closed
	 */
	private static byte[] readPacket(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		int n = in.read(buffer);
		if (n < 0) {
			return null;
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(buffer, 0, n);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		while (in.available() > 0) {
			n = in.read(buffer, 0, Math.min(buffer.length, in.available()));
			if (n < 0) {
				break;
			}
			packet.write(buffer, 0, n);
		}
		return packet.toByteArray();
	}

	/**
	 * @return the line without its "\n" (and "\r"), or null when the connection closed first
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		boolean any = false;
		while ((c = in.read()) >= 0) {
			any = true;
			if (c == '\n') {
				break;
			}
			line.append((char) c);
		}
		if (!any) {
			return null;
		}
		if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
			line.setLength(line.length() - 1);
		}
		return line.toString();
	}

	private static void writeLine(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes("ISO-8859-1"));
		out.flush();
	}
}
