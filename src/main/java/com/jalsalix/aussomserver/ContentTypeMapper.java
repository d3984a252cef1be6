/*
 * Resolves a file path to a MIME type through one shared instance. The instance's table is filled
 * once in the private constructor and only read afterwards.
 */
package com.jalsalix.aussomserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a public file's extension to its MIME type.
 */
public class ContentTypeMapper {
	private static final ContentTypeMapper instance = new ContentTypeMapper();
	private final Map<String, String> types = new HashMap<>();

	private ContentTypeMapper() {
		String[] pairs = { "html", "text/html", "htm", "text/html", "css", "text/css", "js", "text/javascript",
				"json", "application/json", "txt", "text/plain", "xml", "application/xml", "svg", "image/svg+xml",
				"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "ico",
				"image/x-icon", "webp", "image/webp", "pdf", "application/pdf", "woff", "font/woff", "woff2",
				"font/woff2", "ttf", "font/ttf", "wasm", "application/wasm" };
		// Entries alternate extension then type, so index i is the key and i+1 its value.
		for (int i = 0; i < pairs.length; i += 2) {
			types.put(pairs[i], pairs[i + 1]);
		}
	}

	public static ContentTypeMapper get() {
		return instance;
	}

	/**
	 * The MIME type for the path's extension, or application/octet-stream when it is unknown.
	 */
	public String map(String path) {
		int dot = path.lastIndexOf('.');
		// Only the text after the last dot counts, lowercased. "photo.JPG" gives "jpg" and
		// image/jpeg, while "README" has no dot, gives "", and falls to the default.
		String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
		return types.getOrDefault(ext, "application/octet-stream");
	}
}
