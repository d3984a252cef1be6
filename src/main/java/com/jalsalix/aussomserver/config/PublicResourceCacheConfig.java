package com.jalsalix.aussomserver.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The Cache-Control max-age of public files: a default, and one per file extension. Set from
 * the server's "cache" section, such as: cache: { defaultMaxAge: 3600, extensions: { html: 0 } }
 */
public class PublicResourceCacheConfig {
	private long defaultMaxAge = 3600;
	private final Map<String, Long> extensionMaxAge = new HashMap<>();

	public static PublicResourceCacheConfig defaults() {
		return new PublicResourceCacheConfig();
	}

	public void applyFromMap(Map<String, Object> map) {
		if (map.get("defaultMaxAge") instanceof Number n) {
			defaultMaxAge = n.longValue();
		}
		if (map.get("extensions") instanceof Map<?, ?> exts) {
			for (Map.Entry<?, ?> e : exts.entrySet()) {
				if (e.getValue() instanceof Number n) {
					extensionMaxAge.put(String.valueOf(e.getKey()).toLowerCase(), n.longValue());
				}
			}
		}
	}

	/**
	 * Max-age in seconds for the path, by its extension.
	 */
	public long maxAgeFor(String path) {
		int dot = path.lastIndexOf('.');
		String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
		return extensionMaxAge.getOrDefault(ext, defaultMaxAge);
	}
}
