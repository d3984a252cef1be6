/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * Base of every script value. Built-in methods of values are Java methods
 * name(Environment, ArrayList<ZenvenexType>) on these classes.
 */
package com.zenvenex.types;

import com.zenvenex.Environment;

import java.util.ArrayList;

public abstract class ZenvenexType {
	public boolean isEx() { return false; }

	public abstract String getValueString();

	/** The value as JSON text; a string unless a subclass says otherwise. */
	public String toJsonString() { return quote(getValueString()); }

	public ZenvenexType toJson(Environment env, ArrayList<ZenvenexType> args) {
		return new ZenvenexString(toJsonString());
	}

	@Override
	public String toString() { return getValueString(); }

	public static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
