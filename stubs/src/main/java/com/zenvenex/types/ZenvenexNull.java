/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The null value.
 */
package com.zenvenex.types;

public class ZenvenexNull extends ZenvenexType {
	@Override
	public String getValueString() { return "null"; }

	@Override
	public String toJsonString() { return "null"; }
}
