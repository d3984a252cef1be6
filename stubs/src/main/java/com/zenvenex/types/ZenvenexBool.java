/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A boolean value.
 */
package com.zenvenex.types;

public class ZenvenexBool extends ZenvenexType {
	private final boolean value;

	public ZenvenexBool(boolean value) {
		this.value = value;
	}

	public boolean getValue() { return value; }

	@Override
	public String getValueString() { return Boolean.toString(value); }

	@Override
	public String toJsonString() { return getValueString(); }
}
