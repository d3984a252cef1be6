/*
 * A singleton that, after init copies the enable flag and port and start binds a loopback socket,
 * accepts debug clients on one daemon thread and serves each on its own. Each message is read as
 * headers ending in a blank line plus a JSON body, answered by handle and written back through
 * send, which keeps each client's writes whole. Output events go to every connected client, and
 * the threads reply lists the threads bound with bindThread. shutdown closes the listening socket
 * and every client socket, and the resulting IOExceptions end the accept and serve loops.
 */
package com.jalsalix.aussomserver.dap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsalix.aussomserver.config.Config;
import com.zenvenex.Engine;
import com.zenvenex.LoggingInt;
import com.zenvenex.stdlib.console;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Debug Adapter Protocol server on localhost: Content-Length framed JSON messages. The engine
 * cannot pause, so breakpoints are answered unverified; a client sees the app threads bound with
 * bindThread and receives the lines of wrapped loggers as output events. Its threads are daemon
 * threads.
 */
public class DapService {
	private static final DapService instance = new DapService();
	private final ObjectMapper json = new ObjectMapper();
	/**
	 * One sequence for all outgoing messages across every client, starting at 1.
	 */
	private final AtomicInteger seq = new AtomicInteger(1);
	/**
	 * Copy-on-write, so output can iterate while serve threads add and remove clients.
	 */
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private final Map<Thread, Engine> threads = new ConcurrentHashMap<>();
	/**
	 * Stays false until init reads the config, so a start before init does nothing.
	 */
	private boolean enabled = false;
	private int port = 4711;
	private ServerSocket server;

	private static final class Client {
		final Socket socket;
		final OutputStream out;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}
	}

	public static DapService get() {
		return instance;
	}

	public void init(Config cfg) {
		this.enabled = cfg.isDapEnabled();
		this.port = cfg.getDapPort();
	}

	public synchronized void start() {
		// A second start while already listening does nothing.
		if (!enabled || server != null) {
			return;
		}
		try {
			// Backlog of 50, bound to the loopback address only.
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			console.get().err("DAP: failed to listen on localhost:" + port + ": " + e.getMessage());
			return;
		}
		daemon("zenvenex-dap-accept", this::acceptLoop);
		console.get().info("DAP debug adapter listening on localhost:" + port + ".");
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		// Reads the field once; after shutdown closes the socket, accept throws and the loop
		// returns.
		ServerSocket ss = server;
		while (ss != null && !ss.isClosed()) {
			try {
				Client c = new Client(ss.accept());
				clients.add(c);
				daemon("zenvenex-dap-client", () -> serve(c));
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Loops until end of stream, a frame that can't be read, or a disconnect request; the finally
	 * removes and closes the client in every case.
	 */
	private void serve(Client c) {
		try (InputStream in = new BufferedInputStream(c.socket.getInputStream())) {
			Map<String, Object> msg;
			while ((msg = read(in)) != null) {
				if (!handle(c, msg)) {
					break;
				}
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			clients.remove(c);
			close(c);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> read(InputStream in) throws IOException {
		int length = -1;
		String line;
		// Only the Content-Length header is kept, matched without regard to case; for example
		// "Content-Length: 42", a blank line, then 42 bytes of body.
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				// 15 is the length of "content-length:", so the rest is the number.
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		// End of stream before the blank line, or no Content-Length header, ends the session.
		if (line == null || length < 0) {
			return null;
		}
		byte[] body = in.readNBytes(length);
		// A short body means the stream ended inside a message, which also ends the session.
		return body.length < length ? null : json.readValue(body, Map.class);
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		// Stops at LF and drops every CR, so both CRLF and bare LF endings work.
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				buf.write(b);
			}
		}
		// Null only when the stream ends with nothing read; an empty line returns "" and ends the
		// headers.
		return b == -1 && buf.size() == 0 ? null : buf.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Answers one request; false once the client has disconnected.
	 */
	@SuppressWarnings("unchecked")
	private boolean handle(Client c, Map<String, Object> req) {
		String command = String.valueOf(req.get("command"));
		// Missing or non-map arguments become an empty map, so the lookups below need no null
		// check.
		Map<String, Object> args = req.get("arguments") instanceof Map ? (Map<String, Object>) req.get("arguments") : Map.of();
		Map<String, Object> body = new LinkedHashMap<>();
		switch (command) {
		case "initialize":
			body.put("supportsConfigurationDoneRequest", true);
			respond(c, req, true, null, body);
			// The initialized event goes out after the initialize response.
			send(c, message("event", "initialized", Map.of()));
			return true;
		case "attach":
		case "launch":
		case "configurationDone":
			respond(c, req, true, null, body);
			return true;
		case "setBreakpoints":
			List<Object> bps = new ArrayList<>();
			if (args.get("breakpoints") instanceof List<?> asked) {
				for (Object o : asked) {
					Map<String, Object> bp = new LinkedHashMap<>();
					// Each requested breakpoint gets one unverified entry that echoes its line
					// when given.
					bp.put("verified", false);
					bp.put("message", "The aus engine cannot pause, so breakpoints are not supported.");
					if (o instanceof Map<?, ?> m && m.get("line") != null) {
						bp.put("line", m.get("line"));
					}
					bps.add(bp);
				}
			}
			body.put("breakpoints", bps);
			respond(c, req, true, null, body);
			return true;
		case "threads":
			List<Object> list = new ArrayList<>();
			for (Thread t : threads.keySet()) {
				// Thread.getId serves as the thread id in the reply.
				list.add(Map.of("id", t.getId(), "name", t.getName()));
			}
			body.put("threads", list);
			respond(c, req, true, null, body);
			return true;
		case "disconnect":
			respond(c, req, true, null, body);
			// False makes serve stop reading and close the socket.
			return false;
		default:
			// An unknown command gets success false with a message, and the session goes on.
			respond(c, req, false, "Unsupported command '" + command + "'.", body);
			return true;
		}
	}

	private Map<String, Object> message(String type, String name, Map<String, Object> body) {
		Map<String, Object> msg = new LinkedHashMap<>();
		msg.put("seq", seq.getAndIncrement());
		msg.put("type", type);
		// Events carry their name under "event", and responses under "command".
		msg.put(type.equals("event") ? "event" : "command", name);
		msg.put("body", body);
		return msg;
	}

	private void respond(Client c, Map<String, Object> req, boolean success, String error, Map<String, Object> body) {
		Map<String, Object> msg = message("response", String.valueOf(req.get("command")), body);
		// Echoes the request's seq so the client can match the reply to its request.
		msg.put("request_seq", req.get("seq"));
		msg.put("success", success);
		if (error != null) {
			msg.put("message", error);
		}
		send(c, msg);
	}

	private void send(Client c, Map<String, Object> msg) {
		try {
			byte[] bytes = json.writeValueAsBytes(msg);
			// Locking the client's stream keeps one message's header and body together when
			// responses and output events come from different threads.
			synchronized (c.out) {
				c.out.write(("Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				c.out.write(bytes);
				c.out.flush();
			}
		} catch (IOException e) {
			// A failed write drops the client; its serve thread then ends on the closed socket.
			clients.remove(c);
			close(c);
		}
	}

	private void output(String line) {
		for (Client c : clients) {
			// With no clients connected this sends nothing; each line gets a trailing newline.
			send(c, message("event", "output", Map.of("category", "console", "output", line + "\n")));
		}
	}

	/**
	 * A logger that writes to the given one and sends each line to connected clients as well.
	 */
	public LoggingInt wrapLogger(LoggingInt logger) {
		return new LoggingInt() {
			// The wrapped logger filters by its own level, but output sends every line to clients
			// whatever its level.
			public void trc(String msg) { logger.trc(msg); output(msg); }

			public void dbg(String msg) { logger.dbg(msg); output(msg); }

			public void info(String msg) { logger.info(msg); output(msg); }

			public void warn(String msg) { logger.warn(msg); output(msg); }

			public void err(String msg) { logger.err(msg); output(msg); }
		};
	}

	/**
	 * Shows the current thread to clients as running the given engine's app.
	 */
	public void bindThread(Engine eng) {
		// A null engine is ignored, so the thread is not listed.
		if (eng != null) {
			threads.put(Thread.currentThread(), eng);
		}
	}

	/**
	 * Must run on the thread that called bindThread, since the map is keyed by the current thread.
	 */
	public void unbindThread() {
		threads.remove(Thread.currentThread());
	}

	public synchronized void shutdown() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// Already closed.
		}
		// Nulling the field lets a later start listen again.
		server = null;
		for (Client c : clients) {
			close(c);
		}
		clients.clear();
	}

	private static void close(Client c) {
		try {
			c.socket.close();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
