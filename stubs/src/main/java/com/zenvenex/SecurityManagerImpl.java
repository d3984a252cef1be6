/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A security manager holding its permissions by name.
 */
package com.zenvenex;

import java.util.HashMap;
import java.util.Map;

public class SecurityManagerImpl implements SecurityManagerInt {
	protected Map<String, Object> props = new HashMap<>();
}
