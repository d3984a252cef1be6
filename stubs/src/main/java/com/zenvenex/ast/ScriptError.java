/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * Carries a script exception while it unwinds to the nearest catch.
 */
package com.zenvenex.ast;

import com.zenvenex.types.ZenvenexException;

public class ScriptError extends RuntimeException {
	public final ZenvenexException ex;

	public ScriptError(ZenvenexException ex) {
		super(ex.str(), null, false, false);
		this.ex = ex;
	}
}
