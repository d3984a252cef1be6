/*
 * Runs a Debug Adapter Protocol session over TCP against a server that TestServer starts with DAP
 * switched on in config.yaml. send frames a JSON request behind a Content-Length header. read
 * parses the header lines, then reads that many characters of body and decodes them into a Map.
 * response calls read in a loop, appending the text of each output event to a shared
 * StringBuilder, until the reply to the named command arrives. The test uses sequence numbers 1 to
 * 5 in order: initialize, setBreakpoints, threads, stepIn and disconnect.
 */
package com.jalsalix.aussomserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A Debug Adapter Protocol session with a server that has DAP on.
 */
class DapTest {
	static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * The body is built by string concatenation, so args must already be a JSON value such as
	 * "{}", and command must contain no quote. body.length counts UTF-8 bytes, which is what
	 * Content-Length is given.
	 */
	private static void send(OutputStream out, int seq, String command, String args) throws Exception {
		byte[] body = ("{\"seq\":" + seq + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + args + "}")
				.getBytes(StandardCharsets.UTF_8);
		// The header ends with an empty line, "\r\n\r\n", before the body bytes.
		out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		// Without the flush the request could stay buffered while the test blocks reading the
		// reply.
		out.flush();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> read(BufferedReader in) throws Exception {
		int length = 0;
		// Each header line is read as Content-Length, taking the text after that prefix's length,
		// until the empty line that ends the header.
		for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
			length = Integer.parseInt(line.substring("Content-Length:".length()).trim());
		}
		char[] body = new char[length];
		// The body is read from the same BufferedReader as the header, because a second reader
		// would miss the characters already buffered by the first.
		in.read(body, 0, length);
		return JSON.readValue(new String(body), Map.class);
	}

	/** Reads until the response to that command, collecting output events. */
	private static Map<String, Object> response(BufferedReader in, String command, StringBuilder output) throws Exception {
		// Any other message, such as an event other than output, is dropped. Only the socket
		// timeout set in the test ends a wait that never gets its reply.
		while (true) {
			Map<String, Object> msg = read(in);
			if ("output".equals(msg.get("event"))) {
				output.append(((Map<?, ?>) msg.get("body")).get("output"));
			} else if (command.equals(msg.get("command"))) {
				return msg;
			}
		}
	}

	@Test
	void sessionSeesListenerThreadsAndOutput() throws Exception {
		try (TestServer srv = new TestServer().addApp("hooks")) {
			// Replaces only the text "enabled: false" that is followed by a port line at this
			// indentation, which switches the DAP service on.
			srv.edit("config.yaml", "enabled: false\n      port", "enabled: true\n      port");
			// The new prefix is what the threads reply is later checked for.
			srv.edit("config.yaml", "threadNamePrefix: zenvenex-listener-", "threadNamePrefix: custom-listener-");
			// CLI commands end although the config starts the DAP service.
			assertTrue(srv.run("-e", "x", "-cf", "config.yaml").contains("Encrypted value:"));
			// Run before start so the written API file is in place when the server launches.
			assertTrue(srv.run("-a", "apps/hooks/hooks.aus", "-cf", "config.yaml").contains("Wrote api"));
			srv.start();
			// start only waits for the HTTP port, so this waits for the app's own output before
			// opening the DAP socket.
			srv.await("worker running");
			try (Socket s = new Socket("localhost", srv.dapPort)) {
				// A read that gets no data for 15 s throws instead of hanging the test.
				s.setSoTimeout(15000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = s.getOutputStream();
				StringBuilder output = new StringBuilder();
				send(out, 1, "initialize", "{\"adapterID\":\"aus\"}");
				assertEquals(true, response(in, "initialize", output).get("success"));
				// The initialized event must be the very next message after the initialize reply,
				// so plain read is used here, not response.
				assertEquals("initialized", read(in).get("event"));
				send(out, 2, "setBreakpoints", "{\"breakpoints\":[{\"line\":3}]}");
				assertTrue(JSON.writeValueAsString(response(in, "setBreakpoints", output)).contains("\"verified\":false"));

				assertEquals("added", srv.get("/hooks/late").body());
				// Earlier response calls may already have collected the text, so the check comes
				// before any read. Each message read here is treated as an output event.
				while (!output.toString().contains("late listener running\n")) {
					Map<String, Object> event = read(in);
					output.append(((Map<?, ?>) event.get("body")).get("output"));
				}
				send(out, 3, "threads", "{}");
				String threads = JSON.writeValueAsString(response(in, "threads", output));
				assertTrue(threads.contains("custom-listener-hooks-late"), threads);

				send(out, 4, "stepIn", "{}");
				// stepIn is expected to be refused with success false.
				assertEquals(false, response(in, "stepIn", output).get("success"));
				send(out, 5, "disconnect", "{}");
				assertEquals(true, response(in, "disconnect", output).get("success"));
			}
			// start was given no JVM arguments, so the loadjar endpoint reports the missing system
			// class loader option.
			assertTrue(srv.get("/hooks/loadjar?jar=x.jar").body().contains("was not launched with -Djava.system.class.loader"));
		}
	}
}
