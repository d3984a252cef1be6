/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A script exception value.
 */
package com.zenvenex.types;

import com.zenvenex.Environment;

import java.util.ArrayList;

public class ZenvenexException extends ZenvenexType {
	private final String message;

	public ZenvenexException(String message) {
		this.message = message == null ? "" : message;
	}

	@Override
	public boolean isEx() { return true; }

	public String str() { return message; }

	@Override
	public String getValueString() { return message; }

	@Override
	public String toString() { return "ZenvenexException: " + message; }

	public ZenvenexType getMessage(Environment env, ArrayList<ZenvenexType> args) {
		return new ZenvenexString(message);
	}
}
