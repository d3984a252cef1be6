/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A function of a class: name, access, parameters, annotations, doc and body.
 */
package com.zenvenex.ast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class astFunctDef {
	final String name;
	final AccessType access;
	final String fileName;
	final int lineNum;
	boolean isStatic = false;
	boolean isExtern = false;
	String doc = "";
	Map<String, String> annotations = new LinkedHashMap<>();
	final List<String> params = new ArrayList<>();
	final List<String> paramTypes = new ArrayList<>();
	Node body;

	astFunctDef(String name, AccessType access, String fileName, int lineNum) {
		this.name = name;
		this.access = access;
		this.fileName = fileName;
		this.lineNum = lineNum;
	}

	public String getName() { return name; }

	public AccessType getAccessType() { return access; }

	/** Returns the annotation's value ("" when it has none), or null when the function lacks it. */
	public String getAnnotation(String name) { return annotations.get(name); }

	public Map<String, String> getAnnotations() { return annotations; }

	public String getFileName() { return fileName; }

	public int getLineNum() { return lineNum; }

	public String getDoc() { return doc; }

	public boolean isStatic() { return isStatic; }

	public boolean isExtern() { return isExtern; }

	public List<String> getParams() { return params; }

	/** The type word written before each parameter, "" where none was written. */
	public List<String> getParamTypes() { return paramTypes; }
}
