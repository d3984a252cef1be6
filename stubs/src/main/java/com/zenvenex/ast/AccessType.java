/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * Access of a class member or function.
 */
package com.zenvenex.ast;

public enum AccessType {
	aPublic, aProtected, aPrivate
}
