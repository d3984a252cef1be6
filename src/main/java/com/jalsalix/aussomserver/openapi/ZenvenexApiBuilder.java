package com.jalsalix.aussomserver.openapi;

import com.jalsalix.aussomserver.ZenvenexServer;
import com.zenvenex.Engine;
import com.zenvenex.ast.AccessType;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the OpenAPI document of an app: one path /<app>/<function> per function reachable
 * over HTTP, with the methods of its @Get, @Post, @Put and @Delete annotations (get when none).
 */
public class ZenvenexApiBuilder {
	private static final String[] METHODS = { "Get", "Post", "Put", "Delete" };
	private final Engine eng;
	private final String appName;

	public ZenvenexApiBuilder(Engine eng, String appName) {
		this.eng = eng;
		this.appName = appName;
	}

	/**
	 * The public functions of the app class that HTTP can call: not the constructor and not
	 * a @Websocket handler.
	 */
	public static List<astFunctDef> httpFunctions(astClass cls) {
		List<astFunctDef> out = new ArrayList<>();
		for (astFunctDef f : cls.getAllFunctions()) {
			if (!f.getName().equals(cls.getName()) && f.getAccessType() == AccessType.aPublic
					&& f.getAnnotation("Websocket") == null) {
				out.add(f);
			}
		}
		return out;
	}

	public static List<String> httpMethods(astFunctDef f) {
		List<String> out = new ArrayList<>();
		for (String m : METHODS) {
			if (f.getAnnotation(m) != null) {
				out.add(m.toLowerCase());
			}
		}
		if (out.isEmpty()) {
			out.add("get");
		}
		return out;
	}

	/**
	 * Appends the YAML of the app's API to out and returns the document.
	 */
	public OpenApi renderApi(StringBuilder out) throws Exception {
		astClass cls = eng.getClassByName(appName);
		if (cls == null) {
			throw new Exception("App class '" + appName + "' not found.");
		}
		OpenApi api = new OpenApi(appName, cls.getDoc(), ZenvenexServer.version);
		for (astFunctDef f : httpFunctions(cls)) {
			String doc = f.getDoc();
			// The summary is the doc's first sentence.
			api.addPath("/" + appName + "/" + f.getName(), httpMethods(f), doc.replace("\n", " ").split("(?<=\\.)\\s")[0], doc);
		}
		out.append(api.toYaml());
		return api;
	}
}
