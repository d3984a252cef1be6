/*
 * End-to-end tests of an app's lifecycle hooks on a server launched through start-server.sh. All
 * tests share one TestServer and scan its output and logs for marker lines. start() adds the hooks
 * app with its idle listener disabled and turns on auto-restart with a 300 ms backoff and at most
 * 2 attempts, so the flaky listener's failures play out within seconds. Methods without @Order
 * come before the SIGTERM test marked Integer.MAX_VALUE, which stops the server and so must run
 * last.
 */
package com.jalsalix.aussomserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * An app's listeners, scheduled jobs, shutdown callback and jar loading, on a server started
 * with start-server.sh.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppHooksTest {
	static TestServer srv;

	@BeforeAll
	static void start() throws Exception {
		// These lines give the hooks app a listeners: override that disables only the listener
		// named idle.
		srv = new TestServer().addApp("hooks", "listeners:", "  idle:", "    enabled: false");
		Files.createDirectories(srv.dir.resolve("apps/hooks/app_data"));
		srv.edit("config.yaml", "autoRestart: false", "autoRestart: true");
		srv.edit("config.yaml", "autoRestartBackoffMs: 5000", "autoRestartBackoffMs: 300");
		// With 2 attempts the flaky listener runs three times, its first try and two restarts,
		// before the server reports the attempts exhausted.
		srv.edit("config.yaml", "autoRestartMaxAttempts: -1", "autoRestartMaxAttempts: 2");
		srv.startScript();
	}

	@AfterAll
	static void stop() {
		srv.close();
	}

	private static int count(String text) throws Exception {
		// A split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// occurrences even when the text ends the output; "a beat beat" split on "beat" gives 3
		// pieces, so the count is 2.
		return srv.output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	void listenersStartWithTheServerUnlessDisabled() throws Exception {
		srv.await("[listener worker] start");
		srv.await("worker running");
		assertTrue(srv.read("logs/hooks.log").contains("[listener worker] start"));
		// No start line for idle appears, because its override disabled it.
		assertFalse(srv.output().contains("[listener idle] start"));
	}

	@Test
	void failingListenerRestartsUntilItsAttemptsRunOut() throws Exception {
		// "failed 3" comes after two restarts, matching the limit of 2 set in start().
		srv.await("[listener flaky] failed: flaky failed 1");
		srv.await("[listener flaky] restart attempt 1 in 300ms");
		srv.await("[listener flaky] failed: flaky failed 3");
		srv.await("[listener flaky] exhausted 2 restart attempts");
	}

	@Test
	void reloadAndRemoveStopListenersAndJobs() throws Exception {
		srv.await("worker running");
		assertEquals("beating", srv.get("/hooks/beating").body());
		srv.await("beat");
		// starts is the number of worker start lines so far; after the reload the loop polls for
		// up to 10 seconds until one more appears.
		int starts = count("[listener worker] start");
		srv.admin("POST", "application", "{\"appName\":\"hooks\",\"action\":\"reload\"}", "X-API-KEY", srv.apiKey());
		srv.await("worker stopping");
		long end = System.currentTimeMillis() + 10000;
		while (count("[listener worker] start") == starts && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(starts + 1, count("[listener worker] start"));
		// The reload stopped the earlier instance's jobs.
		int beats = count("beat");
		// beats is counted after the reload, so no new beat lines during half a second show that
		// the old job was cancelled.
		Thread.sleep(500);
		assertEquals(beats, count("beat"));
		int stops = count("[listener worker] stopped");
		// Removing the listener through /hooks/remove must log exactly one more stopped line for
		// worker.
		assertEquals("true", srv.get("/hooks/remove").body());
		assertEquals(stops + 1, count("[listener worker] stopped"));
		// A listener added again under its name replaces the earlier one, which stops too.
		assertEquals("true", srv.get("/hooks/twice").body());
		assertEquals(2, count("[listener twin] stopped"));
	}

	@Test
	void scheduledJobRunsAtItsInterval() throws Exception {
		// The sleep gives the app's scheduled job time to run, so the number /hooks/status returns
		// must reach at least 2.
		Thread.sleep(700);
		assertTrue(Integer.parseInt(srv.get("/hooks/status").body()) >= 2);
		// A zero interval, scheduled before the server started, was refused at the call.
		assertTrue(srv.output().contains("schedule refused: Job 'never': interval must be greater than 0, got 0."), srv.output());
		assertFalse(srv.output().contains("SchedulerService failed to start"));
	}

	@Test
	void loadJarMakesItsClassesUsable() throws Exception {
		Path src = srv.dir.resolve("greeter/test/Greeter.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, "package test;\nimport com.zenvenex.Environment;\nimport com.zenvenex.types.*;\n"
				+ "public class Greeter {\n  public ZenvenexType hello(Environment env, java.util.ArrayList<ZenvenexType> args) {\n"
				+ "    return new ZenvenexString(\"hello from jar\");\n  }\n}\n");
		// Greeter is compiled against the server's class path so it can use Environment and
		// ZenvenexType, and a result of 0 means the compile succeeded; its .class file is then
		// packed alone into greeter.jar.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", TestServer.CLASS_PATH, src.toString()));
		Path jar = srv.dir.resolve("greeter.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("test/Greeter.class"));
			out.write(Files.readAllBytes(srv.dir.resolve("greeter/test/Greeter.class")));
		}
		// A path that does not exist answers 500 with the loader's message as the body.
		HttpResponse<String> missing = srv.get("/hooks/loadjar?jar=nosuch.jar");
		assertEquals(500, missing.statusCode());
		assertEquals("No jar or class folder at 'nosuch.jar'.", missing.body());
		// The leading true or false differs between the first and the second load of the same jar,
		// while the class answers both times.
		assertEquals("true hello from jar", srv.get("/hooks/loadjar?jar=" + jar).body());
		assertEquals("false hello from jar", srv.get("/hooks/loadjar?jar=" + jar).body());
	}

	@Test
	void dapIsOffByDefault() {
		// Connecting to the DAP port must fail, because nothing listens there by default.
		assertThrows(java.io.IOException.class, () -> new Socket("localhost", srv.dapPort).close());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void sigtermRunsTheShutdownCallbackAndExits() throws Exception {
		// Stopping the script-started server must run the shutdown callback, which writes bye.txt
		// into the app_data folder that start() created.
		srv.stop();
		assertEquals("bye true", srv.read("apps/hooks/app_data/bye.txt"));
		assertTrue(srv.output().contains("worker stopping"));
	}
}
