/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The member variables of an object, or the locals of a function.
 */
package com.zenvenex.types;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Members {
	private final Map<String, ZenvenexType> map = Collections.synchronizedMap(new LinkedHashMap<>());

	public Map<String, ZenvenexType> getMap() { return map; }
}
