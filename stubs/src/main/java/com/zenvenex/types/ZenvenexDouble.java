/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A floating point value.
 */
package com.zenvenex.types;

public class ZenvenexDouble extends ZenvenexType {
	private final double value;

	public ZenvenexDouble(double value) {
		this.value = value;
	}

	public double getValue() { return value; }

	@Override
	public String getValueString() { return Double.toString(value); }

	@Override
	public String toJsonString() { return getValueString(); }
}
