/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A member variable of a class, with its initial value expression and doc.
 */
package com.zenvenex.ast;

public class astMember {
	final String name;
	final AccessType access;
	final boolean isStatic;
	final String doc;
	Node init;

	astMember(String name, AccessType access, boolean isStatic, String doc) {
		this.name = name;
		this.access = access;
		this.isStatic = isStatic;
		this.doc = doc;
	}

	public String getName() { return name; }

	public AccessType getAccessType() { return access; }

	public boolean isStatic() { return isStatic; }

	public String getDoc() { return doc; }
}
