package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * A stand-in, for running and testing the app here, for the hosts it talks to, none of which can
 * be had on this machine. It replaces:
 * <ul>
 * <li>the account servers on the given port (8480 by default): provision (provision_accessory.php),
 * accounts (CreateUser.php, VerifyUser.php), the locator (locator_json2.php), whatismyip.php, and
 * the download server of TV remotes (remotes/&lt;remote&gt;/remote.json and its background
 * images);</li>
 * <li>the relay of TVs that speak their own socket protocol, on the same port: a connection whose
 * first bytes are not an HTTP method is a relay TV connection ({@link SocketTv});</li>
 * <li>the home-automation engine on 127.0.0.1:3480 ({@link House}): lu_sdata polling, actions,
 * scenes and their recording, rooms, infrared, and cameras (still JPEGs and MJPEG streams);</li>
 * <li>the TV that speaks its own socket protocol, on 127.0.0.1:55000 ({@link SocketTv}).</li>
 * </ul>
 * Everything is kept in memory and changes with what the app sends; nothing is canned. It listens
 * on 127.0.0.1 only.
 * <p>
 * Seeded account: user <b>demo</b>, password <b>demo123</b> (e-mail demo@example.com). Every
 * registered user's locator lists two engines (firmware 1.1.1245, and an older 1.1.1100 that
 * shows the firmware alert; both are the one house on port 3480) and two TV accessories, one
 * with an address (the TV on port 55000) and one reached through the relay.
 * <p>
 * Run: {@code java -cp <classes> stubs.StubServer [port]}, or {@link #start(int)} in-process.
 */
public class StubServer {

	public static final int ENGINE_PORT = 3480;

	public static final int TV_PORT = 55000;

	public static final String SEEDED_USER = "demo";

	public static final String SEEDED_PASSWORD = "demo123";

	/** The remote ids: the TV with an address, the relayed TV, and the infrared TVs of the house. */
	static final int LOCAL_REMOTE = 101;
	static final int RELAY_REMOTE = 102;
	static final int IR_REMOTE = 103;

	/** The locator's engines and TVs of the user with index i have serials SERIAL_BASE + 10 * i + n. */
	private static final int SERIAL_BASE = 30000;

	private final int port;

	private final House house = new House();

	private final SocketTv tv = new SocketTv(this);

	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();

	private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

	private volatile boolean running = true;

	/** username -> {password, email}, in order of registration. */
	private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();

	/** PK_Accessory -> HWKey of each provision handed out. */
	private final Map<Integer, String> provisions = new LinkedHashMap<Integer, String>();

	private int nextAccessory = 5001;

	private final SecureRandom random = new SecureRandom();

	private final Map<String, byte[]> backgrounds = new LinkedHashMap<String, byte[]>();

	private StubServer(int port) {
		this.port = port;
		accounts.put(SEEDED_USER, new String[] { SEEDED_PASSWORD, "demo@example.com" });
	}

	/**
	 * Starts every listener: the account/download/relay port given, the engine on 3480 and the TV
	 * on 55000, all on 127.0.0.1.
	 *
	 * @return the running instance
	 */
	public static StubServer start(int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		StubServer server = new StubServer(port);
		try {
			server.listen(port, new Handler() {
				public void handle(Socket socket) throws IOException {
					server.serveAccountPort(socket);
				}
			});
			server.listen(ENGINE_PORT, new Handler() {
				public void handle(Socket socket) throws IOException {
					Request request = Request.read(socket, new BufferedInputStream(socket.getInputStream()));
					if (request != null) {
						server.house.handle(request);
					}
				}
			});
			server.listen(TV_PORT, new Handler() {
				public void handle(Socket socket) throws IOException {
					server.tv.serveTv(socket, new BufferedInputStream(socket.getInputStream()));
				}
			});
		} catch (IOException e) {
			server.stop();
			throw e;
		}
		server.house.start();
		log("listening on 127.0.0.1:" + port + " (accounts, download, relay), " + ENGINE_PORT + " (engine), "
				+ TV_PORT + " (TV)");
		return server;
	}

	/**
	 * Stops every listener and closes the open connections (held polls and streams end).
	 */
	public void stop() {
		running = false;
		house.stop();
		for (ServerSocket listener : listeners) {
			try {
				listener.close();
			} catch (IOException e) {
			}
		}
		synchronized (connections) {
			for (Socket socket : connections) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			connections.clear();
		}
		log("stopped");
	}

	/**
	 * Starts it on the port in args[0] (default 8480) and runs until killed.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
		final StubServer server = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		Thread.currentThread().join();
	}

	/**
	 * @return the engine's house, to look at what the app changed
	 */
	public House house() {
		return house;
	}

	/**
	 * @return the socket TV and relay, to look at the commands they received
	 */
	public SocketTv tv() {
		return tv;
	}

	/**
	 * @return true when the user is registered
	 */
	public synchronized boolean hasUser(String username) {
		return accounts.containsKey(username);
	}

	// ************************************************************
	// * Listening
	// ************************************************************

	/** Serves one accepted connection on its own thread. */
	interface Handler {
		void handle(Socket socket) throws IOException;
	}

	private void listen(int listenPort, final Handler handler) throws IOException {
		final ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		// a port that a stopped instance just closed may take a moment to be free again
		for (int tries = 1; !listener.isBound(); tries++) {
			try {
				listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort), 50);
			} catch (java.net.BindException e) {
				if (tries == 50) {
					throw e;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
		listeners.add(listener);
		Thread acceptor = new Thread("stub-accept-" + listenPort) {
			public void run() {
				while (running) {
					final Socket socket;
					try {
						socket = listener.accept();
					} catch (IOException e) {
						break;
					}
					connections.add(socket);
					Thread worker = new Thread("stub-" + listenPort) {
						public void run() {
							try {
								handler.handle(socket);
							} catch (IOException e) {
								// the client went away
							} catch (RuntimeException e) {
								log("error on port " + listener.getLocalPort() + ": " + e);
							} finally {
								connections.remove(socket);
								try {
									socket.close();
								} catch (IOException e) {
								}
							}
						}
					};
					worker.setDaemon(true);
					worker.start();
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * The first bytes tell an HTTP request (GET, POST, HEAD) from a relay TV connection. A client
	 * that sends nothing within a second is a relay client waiting for the relay to speak.
	 */
	private void serveAccountPort(Socket socket) throws IOException {
		BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
		byte[] first = new byte[4];
		int got = 0;
		in.mark(16);
		socket.setSoTimeout(1000);
		try {
			while (got < 4) {
				int n = in.read(first, got, 4 - got);
				if (n < 0) {
					break;
				}
				got += n;
			}
		} catch (SocketTimeoutException e) {
			// nothing more yet
		}
		socket.setSoTimeout(0);
		in.reset();
		String start = new String(first, 0, got, "ISO-8859-1");
		if (got == 4 && (start.equals("GET ") || start.equals("POST") || start.equals("HEAD"))) {
			Request request = Request.read(socket, in);
			if (request != null) {
				serveAccounts(request);
			}
		} else {
			tv.serveRelay(socket, in);
		}
	}

	// ************************************************************
	// * Accounts, provision, locator, download
	// ************************************************************

	private void serveAccounts(Request request) throws IOException {
		if (!"GET".equals(request.method)) {
			request.send(405, "text/plain", "only GET");
			return;
		}
		String path = request.path;
		while (path.startsWith("//")) {
			path = path.substring(1);
		}
		if (path.equals("/provision_accessory.php")) {
			request.sendJson(provision());
		} else if (path.equals("/CreateUser.php")) {
			request.sendText(createUser(request.param("reg_username"), request.param("reg_password"),
					request.param("reg_email")));
		} else if (path.equals("/VerifyUser.php")) {
			request.sendText(verifyUser(request.param("reg_username"), request.param("reg_password")));
		} else if (path.equals("/locator_json2.php")) {
			request.sendJson(locator(request.param("username"), request.param("PK_Accessory"), request.param("HWKey")));
		} else if (path.equals("/whatismyip.php")) {
			request.sendText(request.socket.getInetAddress().getHostAddress());
		} else if (path.startsWith("/remotes/")) {
			serveRemote(request, path.substring("/remotes/".length()));
		} else {
			request.send(404, "text/plain", "Not found: " + path);
		}
	}

	private synchronized Map<String, Object> provision() {
		int accessory = nextAccessory++;
		byte[] key = new byte[16];
		random.nextBytes(key);
		String hwKey = hex(key);
		provisions.put(accessory, hwKey);
		log("provision: PK_Accessory " + accessory);
		return Json.map("PK_Accessory", accessory, "HWKey", hwKey);
	}

	/**
	 * @return the HWKey handed out with the accessory number, or null for one never handed out
	 */
	synchronized String hwKeyOf(int accessory) {
		return provisions.get(accessory);
	}

	private synchronized String createUser(String username, String password, String email) {
		if (isBlank(username) || isBlank(password) || isBlank(email)) {
			return "ERROR: username, password and email are required";
		}
		if (email.indexOf('@') < 1) {
			return "ERROR: invalid email";
		}
		if (accounts.containsKey(username)) {
			return "ERROR: username already taken";
		}
		accounts.put(username, new String[] { password, email });
		log("registered " + username);
		return "OK";
	}

	private synchronized String verifyUser(String username, String password) {
		String[] account = username == null ? null : accounts.get(username);
		if (account != null && account[0].equals(password)) {
			return "OK";
		}
		return "ERROR: wrong username or password";
	}

	private synchronized int userIndex(String username) {
		int index = 0;
		for (String name : accounts.keySet()) {
			if (name.equals(username)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * The locator: a registered user's engines ("units") and TV accessories ("accesories", as the
	 * app spells it); nothing for an unknown user or an accessory whose HWKey is not the one it was
	 * provisioned with.
	 */
	private Map<String, Object> locator(String username, String accessory, String hwKey) {
		List<Object> units = new ArrayList<Object>();
		List<Object> accessories = new ArrayList<Object>();
		boolean provisioned = false;
		try {
			provisioned = hwKey != null && hwKey.equals(hwKeyOf(Integer.parseInt(accessory)));
		} catch (NumberFormatException e) {
		}
		int index = username == null || !provisioned ? -1 : userIndex(username);
		if (index >= 0) {
			int base = SERIAL_BASE + 10 * index;
			String server = "127.0.0.1:" + port;
			List<Object> forward = new ArrayList<Object>();
			forward.add(Json.map("hostName", server, "primary", Boolean.TRUE));
			List<Object> users = new ArrayList<Object>();
			users.add(username);
			units.add(Json.map("serialNumber", base + 1, "name", "Home engine", "ipAddress", "127.0.0.1",
					"active_server", server, "forwardServers", forward, "FirmwareVersion", "1.1.1245",
					"model", "Stand-in engine", "users", users));
			units.add(Json.map("serialNumber", base + 2, "name", "Garage engine", "ipAddress", "127.0.0.1",
					"active_server", server, "forwardServers", forward, "FirmwareVersion", "1.1.1100",
					"model", "Stand-in engine", "users", users));
			accessories.add(Json.map("serialNumber", base + 5, "name", "Living room screen", "ipAddress",
					"127.0.0.1", "active_server", server, "category", 2, "subcategory", 1, "model",
					"Socket TV", "local_remote", LOCAL_REMOTE));
			accessories.add(Json.map("serialNumber", base + 6, "name", "Bedroom screen", "ipAddress", "",
					"active_server", server, "category", 2, "subcategory", 1, "model", "Socket TV",
					"relay_remote", RELAY_REMOTE));
		}
		return Json.map("units", units, "accesories", accessories);
	}

	/**
	 * @return true when the serial is one of the locator's TVs reached through the relay
	 */
	synchronized boolean isRelayTv(int serial) {
		int offset = serial - SERIAL_BASE;
		return offset > 0 && offset % 10 == 6 && offset / 10 < accounts.size();
	}

	private void serveRemote(Request request, String rest) throws IOException {
		int slash = rest.indexOf('/');
		if (slash < 0) {
			request.send(404, "text/plain", "Not found");
			return;
		}
		String remote = rest.substring(0, slash);
		String file = rest.substring(slash + 1);
		List<Map<String, Object>> tabs = remoteTabs(remote);
		if (tabs == null) {
			request.send(404, "text/plain", "No such remote: " + remote);
		} else if (file.equals("remote.json")) {
			request.sendJson(Json.map("width", 320, "height", 400, "tabs", tabs));
		} else {
			for (Map<String, Object> tab : tabs) {
				if (file.equals(tab.get("background"))) {
					request.send(200, "image/png", background(file, (List<?>) tab.get("buttons")));
					return;
				}
			}
			request.send(404, "text/plain", "No such image: " + file);
		}
	}

	/**
	 * The layout of a remote: a main tab (power, volume, channels, mute) and a digits tab, on a
	 * 320x400 panel. Codes are the numbers the app's code converter knows.
	 *
	 * @return its tabs, or null for an unknown remote
	 */
	static List<Map<String, Object>> remoteTabs(String remote) {
		if (!remote.equals("" + LOCAL_REMOTE) && !remote.equals("" + RELAY_REMOTE) && !remote.equals("" + IR_REMOTE)) {
			return null;
		}
		List<Map<String, Object>> tabs = new ArrayList<Map<String, Object>>();
		List<Object> main = new ArrayList<Object>();
		main.add(button("Power", 3, 20, 20));
		main.add(button("Mute", 8, 220, 20));
		main.add(button("Vol +", 6, 20, 120));
		main.add(button("Vol -", 7, 20, 220));
		main.add(button("Ch +", 4, 220, 120));
		main.add(button("Ch -", 5, 220, 220));
		main.add(button("Menu", 33, 120, 320));
		tabs.add(Json.map("name", "Main", "background", "main.png", "buttons", main));
		List<Object> digits = new ArrayList<Object>();
		for (int digit = 1; digit <= 10; digit++) {
			int index = digit - 1;
			int x = 20 + (index % 3) * 100;
			int y = 20 + (index / 3) * 90;
			// 9..17 are the digits 1..9, 18 is 0
			digits.add(button("" + (digit % 10), 8 + digit, digit == 10 ? 120 : x, y));
		}
		tabs.add(Json.map("name", "Digits", "background", "digits.png", "buttons", digits));
		return tabs;
	}

	private static Map<String, Object> button(String name, int code, int x, int y) {
		return Json.map("name", name, "code", "" + code, "x", x, "y", y, "w", 80, "h", 70);
	}

	/**
	 * @return the PNG of a panel: grey, with each button drawn at its place with its name
	 */
	private synchronized byte[] background(String name, List<?> buttons) throws IOException {
		byte[] png = backgrounds.get(name);
		if (png == null) {
			BufferedImage image = new BufferedImage(320, 400, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0x55, 0x5a, 0x60));
			g.fillRect(0, 0, 320, 400);
			g.setColor(new Color(0x80, 0x86, 0x8c));
			for (int y = 0; y < 400; y += 100) {
				g.drawLine(0, y, 320, y);
			}
			for (Object item : buttons) {
				Map<?, ?> button = (Map<?, ?>) item;
				int x = (Integer) button.get("x"), y = (Integer) button.get("y");
				g.setColor(new Color(0x30, 0x33, 0x38));
				g.fillRoundRect(x, y, (Integer) button.get("w"), (Integer) button.get("h"), 16, 16);
				g.setColor(Color.WHITE);
				g.drawString("" + button.get("name"), x + 12, y + 40);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			png = out.toByteArray();
			backgrounds.put(name, png);
		}
		return png;
	}

	// ************************************************************
	// * HTTP
	// ************************************************************

	/**
	 * One HTTP request (request line, headers, query parameters) and the answers to it. Parameter
	 * names are matched ignoring case; values are URL-decoded.
	 */
	static class Request {
		final Socket socket;
		final OutputStream out;
		String method;
		String path;
		final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final List<String[]> all = new ArrayList<String[]>();

		private Request(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		/**
		 * @return the request, or null when the connection closed before a request line
		 */
		static Request read(Socket socket, InputStream in) throws IOException {
			String line = readLine(in);
			if (line == null || line.length() == 0) {
				return null;
			}
			// headers are read and not needed
			String header;
			do {
				header = readLine(in);
			} while (header != null && header.length() > 0);

			Request request = new Request(socket);
			String[] parts = line.split(" ");
			request.method = parts[0];
			String target = parts.length > 1 ? parts[1] : "/";
			int question = target.indexOf('?');
			request.path = question < 0 ? target : target.substring(0, question);
			if (question >= 0) {
				for (String pair : target.substring(question + 1).split("&")) {
					if (pair.length() == 0) {
						continue;
					}
					int equals = pair.indexOf('=');
					String name = equals < 0 ? pair : pair.substring(0, equals);
					String value = equals < 0 ? "" : pair.substring(equals + 1);
					name = decode(name);
					value = decode(value);
					// a repeated name keeps its first value here; values() has them all
					if (!request.params.containsKey(name)) {
						request.params.put(name, value);
					}
					request.all.add(new String[] { name, value });
				}
			}
			return request;
		}

		String param(String name) {
			return params.get(name);
		}

		/**
		 * @return the values of a parameter named more than once, in order (e.g. the record id of
		 * "id=scene&amp;action=deleterecord&amp;id=5" is the last "id")
		 */
		List<String> values(String name) {
			List<String> result = new ArrayList<String>();
			for (String[] pair : all) {
				if (pair[0].equalsIgnoreCase(name)) {
					result.add(pair[1]);
				}
			}
			return result;
		}

		int intParam(String name, int otherwise) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (Exception e) {
				return otherwise;
			}
		}

		void sendText(String text) throws IOException {
			send(200, "text/plain", text);
		}

		void sendJson(Object json) throws IOException {
			send(200, "application/json", Json.write(json));
		}

		void send(int status, String contentType, String body) throws IOException {
			send(status, contentType, body.getBytes("UTF-8"));
		}

		void send(int status, String contentType, byte[] body) throws IOException {
			String head = "HTTP/1.0 " + status + " " + reason(status) + "\r\n" + "Content-Type: " + contentType
					+ "\r\n" + "Content-Length: " + body.length + "\r\n" + "Connection: close\r\n\r\n";
			out.write(head.getBytes("ISO-8859-1"));
			if (!"HEAD".equals(method)) {
				out.write(body);
			}
			out.flush();
		}

		/**
		 * Starts an answer of unknown length (a stream); the connection's close ends it.
		 */
		void sendHead(String contentType) throws IOException {
			String head = "HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nCache-Control: no-cache\r\n"
					+ "Connection: close\r\n\r\n";
			out.write(head.getBytes("ISO-8859-1"));
			out.flush();
		}

		private static String reason(int status) {
			switch (status) {
			case 200:
				return "OK";
			case 404:
				return "Not Found";
			case 405:
				return "Method Not Allowed";
			default:
				return "Error";
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (IllegalArgumentException e) {
				return s;
			} catch (UnsupportedEncodingException e) {
				return s;
			}
		}

		private static String readLine(InputStream in) throws IOException {
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (c == '\n') {
					break;
				}
				if (c != '\r') {
					line.append((char) c);
				}
				if (line.length() > 16384) {
					break;
				}
			}
			if (c < 0 && line.length() == 0) {
				return null;
			}
			return line.toString();
		}
	}

	// ************************************************************
	// * Helpers
	// ************************************************************

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	static void log(String message) {
		System.out.println("[stubs] " + message);
	}
}
