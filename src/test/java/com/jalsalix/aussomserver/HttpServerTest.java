/*
 * Starts one server for the whole class through start-server.sh in @BeforeAll and kills it in
 * @AfterAll. Every test shares that server through the static srv. Tests send HTTP and WebSocket
 * requests and compare status codes, headers and bodies, along with the server output and app
 * logs. Because the folder is shared, files that one test edits or writes stay changed for the
 * tests that run after it.
 */
package com.jalsalix.aussomserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Apps served over HTTP and WebSocket by a server started with start-server.sh.
 */
class HttpServerTest {
	static TestServer srv;

	@BeforeAll
	static void start() throws Exception {
		// Each extra string becomes one indented YAML line under that app's entry in
		// applications.yaml.
		srv = new TestServer().addApp("shop", "hostDocEndpoint: true", "hostApiEndpoint: true")
				.addApp("broken").addApp("dup").addApp("hidden").addApp("live", "reloadOnFileChange: true", "logLevel: warn");
		// Added by hand rather than through addApp, which would copy a test app named disabled.
		// This entry reuses shop's directory under another name, marked not enabled.
		srv.write("apps/applications.yaml", srv.read("apps/applications.yaml")
				+ "  - name: disabled\n    appDirectory: shop\n    enabled: false\n");
		// Must come after all the file setup above, since tests only begin once the HTTP port
		// answers.
		srv.startScript();
	}

	@AfterAll
	static void stop() {
		srv.close();
	}

	@Test
	void helloworldServesItsTemplateAndCss() throws Exception {
		HttpResponse<String> index = srv.get("/helloworld/");
		assertEquals(200, index.statusCode());
		// helloworld is not added here, so it comes from the -i install. Its page must match the
		// template on disk exactly.
		assertEquals(srv.read("apps/helloworld/app_data/templates/index.html"), index.body());
		HttpResponse<String> css = srv.get("/helloworld/css/helloworld.css");
		assertEquals("text/css", css.headers().firstValue("Content-Type").get());
		assertEquals("public, max-age=86400", css.headers().firstValue("Cache-Control").get());
	}

	@Test
	void unknownPathsAndDisabledAppsAnswer404() throws Exception {
		assertEquals(404, srv.get("/helloworld/nosuch").statusCode());
		assertEquals(404, srv.get("/nosuchapp/x").statusCode());
		assertEquals(404, srv.get("/disabled/items").statusCode());
		// A path that climbs out of css/ to the app's script must answer 404, not the script text.
		assertEquals(404, srv.get("/helloworld/css/../../helloworld.aus").statusCode());
	}

	@Test
	void handlersReadTheRequestAndShapeTheResponse() throws Exception {
		assertEquals("[\"a\",\"b\"]", srv.get("/shop/items/a/b").body());
		assertEquals("{\"x\":\"1\",\"y\":\"2\"}", srv.get("/shop/query?x=1&y=2").body());
		// Headers are passed as name, value pairs after the path.
		assertEquals("hi", srv.get("/shop/header", "X-Test", "hi").body());
		assertEquals("red", srv.post("/shop/form", "color=red", "Content-Type", "application/x-www-form-urlencoded").body());
		// The expected 42 is twice the posted n of 21.
		assertEquals("hello bob 42", srv.post("/shop/json", "{\"name\":\"bob\",\"n\":21}").body());
		assertTrue(srv.get("/shop/cookie").headers().firstValue("Set-Cookie").get().startsWith("session=abc; Path=/"));
		HttpResponse<String> teapot = srv.get("/shop/teapot");
		assertEquals(418, teapot.statusCode());
		assertEquals("yes", teapot.headers().firstValue("X-Custom").get());
	}

	@Test
	void scriptsRunTheLanguageRules() throws Exception {
		assertEquals("16 [\"a\",\"b\"] 2 true 3.0", srv.get("/shop/count").body());
		assertEquals("caught boom", srv.get("/shop/fail").body());
	}

	@Test
	void routingRulesPickTheAnswer() throws Exception {
		HttpResponse<String> custom = srv.get("/shop/nosuch");
		assertEquals(404, custom.statusCode());
		assertEquals("custom not found", custom.body());
		// secret gets the same custom body as an unknown path.
		assertEquals("custom not found", srv.get("/shop/secret").body());
		// /shop/chat is the WebSocket route used below, and a plain GET to it answers 400.
		assertEquals(400, srv.get("/shop/chat").statusCode());
		// A private http_err_404 gets the plain 404.
		assertTrue(srv.get("/hidden/nosuch").body().contains("404 - Not Found"));
		assertEquals(500, srv.get("/broken/index").statusCode());
		// The parse error is reported in the server output with the script path and line.
		assertTrue(srv.output().contains("Parse error in 'apps/broken/broken.aus' at line 2: unexpected token RBRACE"));
		String out = srv.output();
		assertTrue(out.contains("App 'dup' declares overloaded public functions") && out.contains("dup.aus:2")
				&& out.contains("dup.aus:3"), out);
	}

	@Test
	void reloadOnFileChangeServesTheEditedScript() throws Exception {
		assertEquals("version 1", srv.get("/live/").body());
		srv.edit("apps/live/live.aus", "version 1", "version 2");
		// Reloading happens some time after the save, so the test polls instead of making one
		// request.
		assertEquals("200 version 2", awaitLive("200 version 2"));
		// The app's log level keeps its info lines out of its log.
		String log = srv.read("logs/live.log");
		assertTrue(log.contains("[WARN] init(): Initialization complete for app: live") && !log.contains("[INFO]"), log);
		// A save that fails to parse answers 500 and keeps the old script; the next save reloads again.
		srv.edit("apps/live/live.aus", "\"version 2\");", "\"version 2\")");
		// Only the status is fixed for the failing save, so the match is on the "500 " prefix
		// alone.
		assertTrue(awaitLive("500 ").startsWith("500 "));
		// After the 500, later requests serve the kept version 2 script.
		assertEquals("200 version 2", awaitLive("200 version 2"));
		// Restores the semicolon while changing the text, so a good save is reloaded again.
		srv.edit("apps/live/live.aus", "\"version 2\")", "\"version 3\");");
		assertEquals("200 version 3", awaitLive("200 version 3"));
	}

	/** Requests the live app until its status and body start with the text, or 15 s pass; returns the last. */
	private static String awaitLive(String start) throws Exception {
		// After 15 s the last answer is returned without failing, so the caller's assertEquals
		// shows what was actually served. For example, "200 version 2" is the status, a space and
		// then the body.
		long end = System.currentTimeMillis() + 15000;
		HttpResponse<String> got;
		while (!((got = srv.get("/live/")).statusCode() + " " + got.body()).startsWith(start)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		return got.statusCode() + " " + got.body();
	}

	@Test
	void fileReadsAndWritesStayUnderAppData() throws Exception {
		assertEquals("stored data\n", srv.get("/shop/readdata").body());
		assertEquals("written", srv.post("/shop/writedata", "written").body());
		// The write lands in the app's app_data folder.
		assertEquals("written", srv.read("apps/shop/app_data/out.txt"));
		// The ../ name is refused with 403 and a path traversal message.
		HttpResponse<String> outside = srv.get("/shop/refused?name=../x.txt");
		assertEquals(403, outside.statusCode());
		assertTrue(outside.body().contains("Path traversal"));
		// The script itself lies outside app_data, so reading it is refused.
		assertTrue(srv.get("/shop/refused?name=shop.aus").body().contains("doesn't reside in the app_data"));
		// The public: prefix can't be written to, even before the hosting check.
		assertTrue(srv.get("/shop/refused?name=public:x.txt&write=1").body().contains("write to a public resource"));
		assertTrue(srv.get("/shop/refused?name=public:x.txt").body().contains("isn't set to host resources"));
	}

	@Test
	void docAndApiEndpointsDescribeTheApp() throws Exception {
		String doc = srv.get("/shop/doc").body();
		assertTrue(doc.contains("<h1>shop</h1>") && doc.contains("POST PUT /shop/json"), doc);
		assertTrue(!doc.contains("/shop/secret") && !doc.contains("/shop/chat"), doc);
		// Regenerates shop.oas inside the running server's folder, and /shop/api must serve that
		// file unchanged.
		srv.run("-a", "apps/shop/shop.aus", "-cf", "config.yaml");
		assertEquals(srv.read("apps/shop/shop.oas"), srv.get("/shop/api").body());
		// helloworld has no hostDocEndpoint line, so it has no doc page.
		assertEquals(404, srv.get("/helloworld/doc").statusCode());
	}

	@Test
	void websocketFunctionsGetTextBinaryAndClose() throws Exception {
		// A thread-safe list, because the listener adds from HttpClient threads while the test
		// thread reads the size.
		List<String> got = new CopyOnWriteArrayList<>();
		CompletableFuture<Integer> closed = new CompletableFuture<>();
		WebSocket ws = connect("/shop/chat", got, closed);
		ws.sendText("hi", true).join();
		ws.sendBinary(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), true).join();
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s until both the text reply and the binary reply have arrived.
		while (got.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(List.of("echo: hi", "bytes 3"), got);
		ws.sendClose(1000, "bye").join();
		// The server logs the close code it received from the client.
		srv.await("chat closed 1000");

		CompletableFuture<Integer> refused = new CompletableFuture<>();
		connect("/shop/nosuch", got, refused);
		// An unknown function is closed with 1008, the WebSocket policy-violation code, once the
		// handshake has completed.
		assertEquals(1008, refused.get(10, TimeUnit.SECONDS));
		CompletableFuture<Integer> noApp = new CompletableFuture<>();
		connect("/nosuchapp/chat", got, noApp);
		assertEquals(1008, noApp.get(10, TimeUnit.SECONDS));
	}

	/**
	 * join waits for the handshake, so the refused paths must still accept the upgrade and report
	 * their 1008 later through onClose.
	 */
	private static WebSocket connect(String path, List<String> got, CompletableFuture<Integer> closed) {
		return TestServer.HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + srv.port + path),
				new WebSocket.Listener() {
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						got.add(data.toString());
						// The listener gets one more message only after request(1), so without
						// this line the second reply would never be delivered.
						ws.request(1);
						return null;
					}

					public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
						got.add("bytes " + data.remaining());
						ws.request(1);
						return null;
					}

					public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
						closed.complete(code);
						return null;
					}
				}).join();
	}
}
