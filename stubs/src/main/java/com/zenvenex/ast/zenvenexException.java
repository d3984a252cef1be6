/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * Java-side error of the engine: a parse error, a missing include or class.
 */
package com.zenvenex.ast;

public class zenvenexException extends Exception {
	public zenvenexException(String message) {
		super(message);
	}
}
