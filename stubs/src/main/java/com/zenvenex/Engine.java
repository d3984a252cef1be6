/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * Holds the parsed classes of one program and finds includes.
 */
package com.zenvenex;

import com.zenvenex.ast.Parser;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.stdlib.Lang;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Engine {
	private final SecurityManagerInt securityManager;
	private boolean loadExternClasses = true;
	private final List<String> resourceIncludePaths = new ArrayList<>();
	private final List<String> includePaths = new ArrayList<>();
	private final List<String> excludePaths = new ArrayList<>();
	private final Set<String> included = new HashSet<>();
	private final Map<String, astClass> classes = new LinkedHashMap<>();

	public Engine(SecurityManagerInt securityManager) {
		this.securityManager = securityManager;
	}

	public void setLoadExternClasses(boolean load) { this.loadExternClasses = load; }

	public boolean getLoadExternClasses() { return loadExternClasses; }

	public void addResourceIncludePath(String path) { resourceIncludePaths.add(path); }

	public void addIncludePath(String path) { includePaths.add(path); }

	public void addExcludePath(String path) { excludePaths.add(new File(path).getAbsolutePath()); }

	/**
	 * Parses the named include once: from the language includes, else an include path outside
	 * every exclude path, else a resource include path.
	 */
	public void addInclude(String name) throws zenvenexException {
		if (!included.add(name)) return;
		String src = Lang.get().getLangIncludes().get(name);
		String file = name;
		for (int i = 0; src == null && i < includePaths.size(); i++) {
			File f = new File(includePaths.get(i), name);
			if (f.isFile() && !isExcluded(f)) {
				src = read(f.getPath());
				file = f.getPath();
			}
		}
		for (int i = 0; src == null && i < resourceIncludePaths.size(); i++) {
			src = Util.loadResource(resourceIncludePaths.get(i) + name);
		}
		if (src == null) {
			included.remove(name);
			throw new zenvenexException("Include '" + name + "' not found.");
		}
		parseString(file, src);
	}

	private boolean isExcluded(File f) {
		String p = f.getAbsolutePath();
		for (String ex : excludePaths) {
			if (p.startsWith(ex + File.separator)) return true;
		}
		return false;
	}

	private static String read(String fileName) throws zenvenexException {
		try {
			return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new zenvenexException("Failed to read file '" + fileName + "': " + e.getMessage());
		}
	}

	public void parseFile(String fileName) throws zenvenexException {
		parseString(fileName, read(fileName));
	}

	public void parseString(String name, String src) throws zenvenexException {
		for (astClass cls : Parser.parse(name, src, this)) {
			cls.setEngine(this);
			classes.put(cls.getName(), cls);
		}
	}

	public Map<String, astClass> getClasses() { return classes; }

	/** A class of this program, else a built-in class, else null. */
	public astClass getClassByName(String name) {
		astClass cls = classes.get(name);
		return cls != null ? cls : Universe.get().getClassDef(name);
	}

	public ZenvenexType instantiateObject(String name) {
		astClass cls = getClassByName(name);
		if (cls == null) return new ZenvenexException("Class '" + name + "' not found.");
		Environment env = new Environment(this);
		env.setCallStack(new CallStack());
		return cls.instantiate(env, false, new ZenvenexList());
	}
}
