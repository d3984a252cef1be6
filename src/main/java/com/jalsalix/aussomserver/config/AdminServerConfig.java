/*
 * Holds the admin server settings read from a parsed config map and finds API clients by key. Keys
 * that are absent keep the field defaults: disabled, localhost, port 8081.
 */
package com.jalsalix.aussomserver.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The "admin" section of config.yaml. Without it the admin server stays disabled.
 */
public class AdminServerConfig {
	private boolean enabled = false;
	private String host = "localhost";
	private int port = 8081;
	private String webhookScript = "";
	private final List<AdminServerClient> clients = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public void load(Map<String, Object> admin) {
		// Without a "server" map nothing changes, so all the defaults stand.
		if (!(admin.get("server") instanceof Map)) {
			return;
		}
		Map<String, Object> server = (Map<String, Object>) admin.get("server");
		// The casts expect YAML to give a boolean, a string and an int; a value of another type
		// throws ClassCastException.
		this.enabled = (boolean) server.getOrDefault("enabled", this.enabled);
		this.host = (String) server.getOrDefault("host", this.host);
		this.port = (int) server.getOrDefault("port", this.port);
		this.webhookScript = Objects.toString(server.get("webhookScript"), "");
		// Clients are appended, so each call to load adds to any clients already held.
		if (server.get("clients") instanceof List<?> list) {
			for (Object o : list) {
				Map<String, Object> c = (Map<String, Object>) o;
				clients.add(new AdminServerClient(Objects.toString(c.get("name"), ""), Objects.toString(c.get("apiKey"), ""),
						Objects.toString(c.get("permissions"), ""), Objects.toString(c.get("allowedIps"), "")));
			}
		}
	}

	public boolean isEnabled() { return enabled; }

	public String getHost() { return host; }

	public int getPort() { return port; }

	public String getWebhookScript() { return webhookScript; }

	/**
	 * The client holding this API key, or null.
	 */
	public AdminServerClient findClientByApiKey(String apiKey) {
		for (AdminServerClient c : clients) {
			// Clients with an empty key are skipped, so a config entry without an apiKey never
			// matches, even an empty key in a request.
			if (!c.getApiKey().isEmpty() && c.getApiKey().equals(apiKey)) {
				return c;
			}
		}
		return null;
	}
}
