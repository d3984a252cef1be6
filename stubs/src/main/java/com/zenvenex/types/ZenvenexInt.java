/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * An integer value (a Java long).
 */
package com.zenvenex.types;

public class ZenvenexInt extends ZenvenexType {
	private final long value;

	public ZenvenexInt(long value) {
		this.value = value;
	}

	public long getValue() { return value; }

	@Override
	public String getValueString() { return Long.toString(value); }

	@Override
	public String toJsonString() { return getValueString(); }
}
