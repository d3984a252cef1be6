/*
 * Builds an OpenAPI 3.0.3 document as nested insertion-ordered maps and dumps it as block-style
 * YAML. The constructor fills info and links the live paths map into the document, so every
 * addPath call shows up in a later toYaml.
 */
package com.jalsalix.aussomserver.openapi;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An OpenAPI 3 document: info and one path item per endpoint.
 */
public class OpenApi {
	private final Map<String, Object> doc = new LinkedHashMap<>();
	private final Map<String, Object> paths = new LinkedHashMap<>();

	public OpenApi(String title, String description, String version) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("title", title);
		if (!description.isEmpty()) {
			info.put("description", description);
		}
		info.put("version", version);
		doc.put("openapi", "3.0.3");
		doc.put("info", info);
		doc.put("paths", paths);
	}

	/**
	 * Adds a path answering the given HTTP methods (lowercase).
	 */
	public void addPath(String path, List<String> methods, String summary, String description) {
		Map<String, Object> item = new LinkedHashMap<>();
		for (String method : methods) {
			Map<String, Object> op = new LinkedHashMap<>();
			if (!summary.isEmpty()) {
				op.put("summary", summary);
			}
			if (!description.isEmpty()) {
				op.put("description", description);
			}
			// Every operation gets the same single 200 response, with no response schema.
			op.put("responses", Map.of("200", Map.of("description", "OK")));
			item.put(method, op);
		}
		// Adding a path a second time replaces its earlier item, including all of that item's
		// methods.
		paths.put(path, item);
	}

	public String toYaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(options).dump(doc);
	}
}
