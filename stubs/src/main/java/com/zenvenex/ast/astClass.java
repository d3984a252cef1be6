/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A parsed class: its members, functions, parent, doc and annotations.
 */
package com.zenvenex.ast;

import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class astClass {
	final String name;
	final String fileName;
	final int lineNum;
	String parentName = "";
	String doc = "";
	boolean isExtern = false;
	Map<String, String> annotations = new LinkedHashMap<>();
	final List<astMember> members = new ArrayList<>();
	final List<astFunctDef> functions = new ArrayList<>();
	/** The engine that parsed this class; it resolves the parent by name. */
	Engine engine;
	ZenvenexObject staticObj;

	astClass(String name, String fileName, int lineNum) {
		this.name = name;
		this.fileName = fileName;
		this.lineNum = lineNum;
	}

	public void setEngine(Engine engine) { this.engine = engine; }

	public String getName() { return name; }

	public String getFileName() { return fileName; }

	public String getDoc() { return doc; }

	public boolean isExtern() { return isExtern; }

	/** For an extern class this is the Java class name of its extern object. */
	public String getParentName() { return parentName; }

	public Map<String, String> getAnnotations() { return annotations; }

	public List<astMember> getMembers() { return members; }

	/** The parent script class, or null. An extern class's parent is a Java class. */
	public astClass getParent() {
		if (isExtern || parentName.isEmpty() || engine == null) return null;
		return engine.getClassByName(parentName);
	}

	/** The functions declared in this class itself. */
	public List<astFunctDef> getAllFunctions() { return functions; }

	/** The functions of that name in the nearest class of the chain that declares one. */
	public List<astFunctDef> getFunctionsByName(String functName) {
		List<astFunctDef> out = new ArrayList<>();
		for (astFunctDef f : functions) {
			if (f.name.equals(functName)) out.add(f);
		}
		astClass parent = getParent();
		return out.isEmpty() && parent != null ? parent.getFunctionsByName(functName) : out;
	}

	public boolean hasAnyFunctionByName(String functName) {
		return !getFunctionsByName(functName).isEmpty();
	}

	/** Makes an object of this class and runs its constructor; a script exception is returned. */
	public ZenvenexType instantiate(Environment env, boolean getRef, ZenvenexList args) {
		try {
			return Interp.instantiate(env, this, args.getValue());
		} catch (RuntimeException e) {
			return Interp.toEx(e);
		}
	}

	/** Calls the named function on the environment's class instance; a script exception is returned. */
	public ZenvenexType call(Environment env, boolean getRef, String functName, ZenvenexList args) {
		List<astFunctDef> fs = getFunctionsByName(functName);
		if (fs.isEmpty()) {
			return new ZenvenexException("Function '" + functName + "' not found in class '" + name + "'.");
		}
		try {
			return Interp.run(Interp.select(fs, args.getValue().size()), env.getClassInstance(), env, args.getValue());
		} catch (RuntimeException e) {
			return Interp.toEx(e);
		}
	}
}
