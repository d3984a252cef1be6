/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A member variable of a class, with its initial value expression and doc.
 */
package com.zenvenex.ast;

import java.util.Map;

public class astMember {
	final String name;
	final AccessType access;
	final boolean isStatic;
	final String doc;
	final Map<String, String> annotations;
	Node init;

	astMember(String name, AccessType access, boolean isStatic, String doc, Map<String, String> annotations) {
		this.name = name;
		this.access = access;
		this.isStatic = isStatic;
		this.doc = doc;
		this.annotations = annotations;
	}

	public String getName() { return name; }

	public AccessType getAccessType() { return access; }

	public boolean isStatic() { return isStatic; }

	public String getDoc() { return doc; }

	public Map<String, String> getAnnotations() { return annotations; }
}
