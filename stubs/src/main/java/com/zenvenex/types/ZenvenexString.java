/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A string value.
 */
package com.zenvenex.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvenex.Environment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ZenvenexString extends ZenvenexType {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final String value;

	public ZenvenexString(String value) {
		this.value = value == null ? "" : value;
	}

	public String getValue() { return value; }

	@Override
	public String getValueString() { return value; }

	/** Reads the string as JSON into maps, lists and plain values. */
	public ZenvenexType parseJson(Environment env, ArrayList<ZenvenexType> args) throws IOException {
		return fromJson(MAPPER.readTree(value));
	}

	private static ZenvenexType fromJson(JsonNode n) {
		if (n == null || n.isNull() || n.isMissingNode()) return new ZenvenexNull();
		if (n.isObject()) {
			ZenvenexMap m = new ZenvenexMap();
			for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> e = it.next();
				m.put(e.getKey(), fromJson(e.getValue()));
			}
			return m;
		}
		if (n.isArray()) {
			ZenvenexList l = new ZenvenexList();
			for (JsonNode item : n) l.add(fromJson(item));
			return l;
		}
		if (n.isBoolean()) return new ZenvenexBool(n.booleanValue());
		if (n.isIntegralNumber()) return new ZenvenexInt(n.longValue());
		if (n.isNumber()) return new ZenvenexDouble(n.doubleValue());
		return new ZenvenexString(n.asText());
	}
}
