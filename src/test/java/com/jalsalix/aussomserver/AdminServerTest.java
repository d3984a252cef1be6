package com.jalsalix.aussomserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * The admin API of a started server, guarded by the API keys of config.yaml.
 */
class AdminServerTest {
	static TestServer srv;
	static String key;

	@BeforeAll
	static void start() throws Exception {
		srv = new TestServer();
		// The script echoes its stdin and the source address the server passes in
		// ZENVENEX_WEBHOOK_SOURCE_IP; webhookRunsTheConfiguredScript reads that line back.
		srv.write("hook.sh", "#!/bin/sh\necho \"got $(cat) from $ZENVENEX_WEBHOOK_SOURCE_IP\"\n");
		srv.dir.resolve("hook.sh").toFile().setExecutable(true);
		srv.edit("config.yaml", "webhookScript: \"\"", "webhookScript: hook.sh");
		// These lines are appended at the very end of config.yaml, so they join the key list only
		// if that list is the file's last section.
		srv.write("config.yaml", srv.read("config.yaml")
				+ "      - name: lister\n        apiKey: list-key\n        permissions: list\n"
				+ "      - name: remote\n        apiKey: remote-key\n        permissions: all\n        allowedIps: \"10.9.9.9\"\n");
		srv.start();
		// key holds the value TestServer.apiKey() returns, and get() sends it with every request.
		key = srv.apiKey();
	}

	@AfterAll
	static void stop() {
		srv.close();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return srv.admin("GET", path, null, "X-API-KEY", key);
	}

	@Test
	void healthAnswersWithoutAKey() throws Exception {
		HttpResponse<String> r = srv.admin("GET", "health", null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().startsWith("{\"ok\":true,\"version\":\"0.12.3\""), r.body());
	}

	@Test
	void keysAddressesAndPermissionsAreChecked() throws Exception {
		// No header and a wrong key both give 401. The remote key is valid but fails its address
		// check, so it gets 403 with the code in the JSON error. The list-only key may list apps
		// but not reload one.
		assertEquals(401, srv.admin("GET", "applications", null).statusCode());
		assertEquals(401, srv.admin("GET", "applications", null, "X-API-KEY", "nope").statusCode());
		HttpResponse<String> remote = srv.admin("GET", "applications", null, "X-API-KEY", "remote-key");
		assertEquals(403, remote.statusCode());
		assertTrue(remote.body().contains("\"code\":403"));
		assertEquals(200, srv.admin("GET", "applications", null, "X-API-KEY", "list-key").statusCode());
		assertEquals(403, srv.admin("POST", "application", "{\"appName\":\"helloworld\",\"action\":\"reload\"}",
				"X-API-KEY", "list-key").statusCode());
		// An unknown admin path gives 404 even with a valid key.
		assertEquals(404, get("nosuch").statusCode());
	}

	@Test
	void applicationsListsTheApps() throws Exception {
		assertTrue(get("applications").body().contains("{\"name\":\"helloworld\",\"enabled\":true"));
	}

	@Test
	void applicationGetsAndReloadsAnApp() throws Exception {
		assertEquals(404, get("application?appName=nosuch").statusCode());
		// A missing appName gives 400 with this exact JSON body, while an unknown name gave 404
		// above.
		HttpResponse<String> missing = get("application");
		assertEquals(400, missing.statusCode());
		assertEquals("{\"error\":{\"code\":400,\"message\":\"Missing 'appName' query parameter.\"}}", missing.body());
		assertTrue(get("application?appName=helloworld").body().contains("\"hostResources\":true"));

		HttpResponse<String> reload = srv.admin("POST", "application", "{\"appName\":\"helloworld\",\"action\":\"reload\"}",
				"X-API-KEY", key);
		assertEquals("{\"appName\":\"helloworld\",\"action\":\"reload\",\"ok\":true}", reload.body());
		// After the reload the app still serves its root page; an unknown action and a body that
		// is not JSON each give 400.
		assertEquals(200, srv.get("/helloworld/").statusCode());
		assertEquals(400, srv.admin("POST", "application", "{\"appName\":\"helloworld\",\"action\":\"stop\"}",
				"X-API-KEY", key).statusCode());
		assertEquals(400, srv.admin("POST", "application", "not json", "X-API-KEY", key).statusCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	void infoCountsTheRequests() throws Exception {
		// Counting is done as a difference, so requests made by earlier tests don't matter; both
		// the app hit and the request to an unknown app add to the total, giving +2.
		Map<String, Object> before = new Yaml().load(get("info").body());
		srv.get("/helloworld/");
		srv.get("/nosuchapp/");
		Map<String, Object> after = new Yaml().load(get("info").body());
		long count = ((Number) ((Map<String, Object>) before.get("kpi")).get("totalRequests")).longValue();
		assertEquals(count + 2, ((Number) ((Map<String, Object>) after.get("kpi")).get("totalRequests")).longValue());
		assertEquals(srv.port, after.get("port"));
	}

	@Test
	void webhookRunsTheConfiguredScript() throws Exception {
		HttpResponse<String> r = srv.admin("POST", "webhook", "payload", "X-API-KEY", key, "X-GitHub-Delivery", "d-1");
		assertTrue(r.body().contains("\"status\":\"accepted\",\"deliveryId\":\"d-1\""), r.body());
		srv.await("[webhook d-1] got payload from 127.0.0.1");
		assertTrue(srv.read("logs/zenvenex-server.admin.log").contains("[webhook d-1] got payload"));
	}

	@Test
	void apiDescribesTheAdminFunctions() throws Exception {
		// No key is sent here, so the api endpoint must answer without one.
		String api = srv.admin("GET", "api", null).body();
		assertTrue(api.contains("title: Admin") && api.contains("/Admin/webhook:\n    post:"), api);
	}

	@Test
	void webhookWithoutScriptAnswers503AndDisabledAdminOpensNoPort() throws Exception {
		// A server whose webhookScript stays empty answers the webhook with 503.
		try (TestServer plain = new TestServer()) {
			plain.start();
			HttpResponse<String> r = plain.admin("POST", "webhook", "x", "X-API-KEY", plain.apiKey());
			assertEquals(503, r.statusCode());
		}
		try (TestServer off = new TestServer()) {
			// With the admin server off, the app port still serves while a connect to adminPort
			// throws.
			off.edit("config.yaml", "enabled: true", "enabled: false");
			off.start();
			assertEquals(200, off.get("/helloworld/").statusCode());
			assertThrows(java.io.IOException.class, () -> new Socket("localhost", off.adminPort).close());
		}
	}
}
