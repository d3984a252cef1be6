package com.jalsalix.aussomserver.config;

/**
 * One API client of the admin server: its key, permission ("all", "list", "reload" or
 * "webhook") and the comma-separated source IPs it may call from (blank for any).
 */
public class AdminServerClient {
	private final String name;
	private final String apiKey;
	private final String permissions;
	private final String allowedIps;

	public AdminServerClient(String name, String apiKey, String permissions, String allowedIps) {
		this.name = name;
		this.apiKey = apiKey;
		this.permissions = permissions;
		this.allowedIps = allowedIps;
	}

	public String getName() { return name; }

	public String getApiKey() { return apiKey; }

	public String getPermissions() { return permissions; }

	public String getAllowedIps() { return allowedIps; }
}
