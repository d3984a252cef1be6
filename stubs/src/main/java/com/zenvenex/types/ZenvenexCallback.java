/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A callback to a function of an object, made with ::name.
 */
package com.zenvenex.types;

import com.zenvenex.Environment;

public class ZenvenexCallback extends ZenvenexType {
	private final Environment env;
	private final String functName;

	public ZenvenexCallback(Environment env, String functName) {
		this.env = env;
		this.functName = functName;
	}

	public Environment getEnv() { return env; }

	/** Calls the function on the environment's current object; a script exception is returned. */
	public ZenvenexType call(Environment callEnv, ZenvenexList args) {
		ZenvenexObject self = callEnv.getCurObj();
		if (self == null || self.getClassDef() == null) {
			return new ZenvenexException("Callback '" + functName + "' has no object to call.");
		}
		return self.getClassDef().call(callEnv, false, functName, args);
	}

	@Override
	public String getValueString() { return "::" + functName; }
}
