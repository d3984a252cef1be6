package com.jalsalix.aussomserver.listener;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-listener settings from an app's "listeners:" entry in applications.yaml, keyed by listener
 * name. A setting left out falls back to the server config.
 */
public class ListenerOverride {
	private Boolean enabled;
	private Boolean autoRestart;
	private Long autoRestartBackoffMs;
	private Integer autoRestartMaxAttempts;

	public boolean hasEnabled() { return enabled != null; }

	public boolean getEnabled() { return enabled; }

	public boolean hasAutoRestart() { return autoRestart != null; }

	public boolean getAutoRestart() { return autoRestart; }

	public boolean hasAutoRestartBackoffMs() { return autoRestartBackoffMs != null; }

	public long getAutoRestartBackoffMs() { return autoRestartBackoffMs; }

	public boolean hasAutoRestartMaxAttempts() { return autoRestartMaxAttempts != null; }

	public int getAutoRestartMaxAttempts() { return autoRestartMaxAttempts; }

	/**
	 * Reads the "listeners:" map of an app entry; anything else gives no overrides.
	 */
	public static Map<String, ListenerOverride> fromMap(Object listeners) {
		Map<String, ListenerOverride> out = new HashMap<>();
		if (listeners instanceof Map<?, ?> all) {
			for (Map.Entry<?, ?> e : all.entrySet()) {
				if (e.getValue() instanceof Map<?, ?> m) {
					ListenerOverride ov = new ListenerOverride();
					ov.enabled = (Boolean) m.get("enabled");
					ov.autoRestart = (Boolean) m.get("autoRestart");
					if (m.get("autoRestartBackoffMs") instanceof Number n) ov.autoRestartBackoffMs = n.longValue();
					if (m.get("autoRestartMaxAttempts") instanceof Number n) ov.autoRestartMaxAttempts = n.intValue();
					out.put(String.valueOf(e.getKey()), ov);
				}
			}
		}
		return out;
	}
}
