/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A list value; its text is its JSON.
 */
package com.zenvenex.types;

import com.zenvenex.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZenvenexList extends ZenvenexType {
	private final List<ZenvenexType> value = Collections.synchronizedList(new ArrayList<>());

	public ZenvenexList() {
	}

	public ZenvenexList(boolean isRef) {
	}

	public List<ZenvenexType> getValue() { return value; }

	public void add(ZenvenexType item) { value.add(item); }

	@Override
	public String getValueString() { return toJsonString(); }

	@Override
	public String toJsonString() {
		StringBuilder sb = new StringBuilder("[");
		synchronized (value) {
			for (ZenvenexType item : value) {
				if (sb.length() > 1) sb.append(',');
				sb.append(item.toJsonString());
			}
		}
		return sb.append(']').toString();
	}

	public ZenvenexType size(Environment env, ArrayList<ZenvenexType> args) {
		return new ZenvenexInt(value.size());
	}

	public ZenvenexType get(Environment env, ArrayList<ZenvenexType> args) {
		return value.get((int) ((ZenvenexInt) args.get(0)).getValue());
	}

	public ZenvenexType add(Environment env, ArrayList<ZenvenexType> args) {
		value.add(args.get(0));
		return this;
	}
}
