/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A map value keyed by string; its text is its JSON.
 */
package com.zenvenex.types;

import com.zenvenex.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZenvenexMap extends ZenvenexType {
	private final Map<String, ZenvenexType> value = Collections.synchronizedMap(new LinkedHashMap<>());

	public Map<String, ZenvenexType> getValue() { return value; }

	public void put(String key, ZenvenexType val) { value.put(key, val); }

	@Override
	public String getValueString() { return toJsonString(); }

	@Override
	public String toJsonString() { return toJson(value); }

	static String toJson(Map<String, ZenvenexType> map) {
		StringBuilder sb = new StringBuilder("{");
		synchronized (map) {
			for (Map.Entry<String, ZenvenexType> e : map.entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(quote(e.getKey())).append(':').append(e.getValue().toJsonString());
			}
		}
		return sb.append('}').toString();
	}

	public ZenvenexType get(Environment env, ArrayList<ZenvenexType> args) {
		ZenvenexType v = value.get(args.get(0).getValueString());
		return v == null ? new ZenvenexNull() : v;
	}

	public ZenvenexType contains(Environment env, ArrayList<ZenvenexType> args) {
		return new ZenvenexBool(value.containsKey(args.get(0).getValueString()));
	}
}
