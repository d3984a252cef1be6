/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * UUID strings.
 */
package com.zenvenex.stdlib;

import java.util.UUID;

public class AUuid {
	/** A random UUID string from a SecureRandom. */
	public static String secure() {
		return UUID.randomUUID().toString();
	}
}
