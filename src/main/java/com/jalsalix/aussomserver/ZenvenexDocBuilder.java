/*
 * Writes a full HTML page for one app into a caller-supplied StringBuilder. The app class is
 * looked up by name, its doc becomes the intro, and each function from
 * ZenvenexApiBuilder.httpFunctions gets a heading, parameters and doc.
 */
package com.jalsalix.aussomserver;

import com.jalsalix.aussomserver.openapi.ZenvenexApiBuilder;
import com.zenvenex.Engine;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;

/**
 * Builds the HTML doc page of an app: the app class's doc and each function reachable over
 * HTTP with its methods, parameters and doc.
 */
public class ZenvenexDocBuilder {
	private final Engine eng;
	private final String appName;

	public ZenvenexDocBuilder(Engine eng, String appName) {
		this.eng = eng;
		this.appName = appName;
	}

	/**
	 * "&" is replaced first so the entities added afterwards are not escaped again; single quotes
	 * pass through.
	 */
	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void renderDoc(StringBuilder out) throws Exception {
		astClass cls = eng.getClassByName(appName);
		// Throwing here, before any append, leaves out unchanged.
		if (cls == null) {
			throw new Exception("App class '" + appName + "' not found.");
		}
		out.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(appName))
			.append("</title></head>\n<body>\n<h1>").append(esc(appName)).append("</h1>\n<p>")
			.append(esc(cls.getDoc())).append("</p>\n<h2>Endpoints</h2>\n");
		for (astFunctDef f : ZenvenexApiBuilder.httpFunctions(cls)) {
			// Methods are joined then uppercased, so "get" and "post" on function "list" in app
			// "shop" give "GET POST /shop/list".
			out.append("<h3>").append(String.join(" ", ZenvenexApiBuilder.httpMethods(f)).toUpperCase()).append(" /")
				.append(esc(appName)).append("/").append(esc(f.getName())).append("</h3>\n<p>Parameters: ")
				.append(esc(String.join(", ", f.getParams()))).append("</p>\n<p>").append(esc(f.getDoc()))
				.append("</p>\n");
		}
		out.append("</body></html>\n");
	}
}
