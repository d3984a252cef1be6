/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * File and resource helpers.
 */
package com.zenvenex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Util {
	/** The class path resource as text, or null when it is absent. */
	public static String loadResource(String path) {
		try (InputStream is = Util.class.getResourceAsStream(path)) {
			return is == null ? null : new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static void write(String fileName, String text, boolean append) throws IOException {
		try (FileOutputStream os = new FileOutputStream(fileName, append)) {
			os.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
