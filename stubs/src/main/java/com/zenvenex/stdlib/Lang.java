/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The language includes, by file name.
 */
package com.zenvenex.stdlib;

import java.util.HashMap;
import java.util.Map;

public class Lang {
	private static final Lang instance = new Lang();
	private final Map<String, String> langIncludes = new HashMap<>();

	public static Lang get() { return instance; }

	/** Include sources by name ("x.aus"); a null source counts as absent. */
	public Map<String, String> getLangIncludes() { return langIncludes; }
}
