/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The state of one running function: its engine, locals and current object.
 */
package com.zenvenex;

import com.zenvenex.ast.astClass;
import com.zenvenex.types.Members;
import com.zenvenex.types.ZenvenexObject;

public class Environment {
	private final Engine engine;
	private Environment parent;
	private Members locals = new Members();
	private CallStack callStack = new CallStack();
	private ZenvenexObject curObj;

	public Environment(Engine engine) {
		this.engine = engine;
	}

	public void setCallStack(CallStack callStack) { this.callStack = callStack; }

	public void setEnvironment(Environment parent, Members locals, CallStack callStack) {
		this.parent = parent;
		this.locals = locals;
		this.callStack = callStack;
	}

	public void setClassInstance(ZenvenexObject obj) { this.curObj = obj; }

	public ZenvenexObject getClassInstance() { return curObj; }

	public ZenvenexObject getCurObj() { return curObj; }

	public Engine getEngine() { return engine; }

	public Members getLocals() { return locals; }

	public astClass getClassByName(String name) { return engine.getClassByName(name); }

	/** A new environment of the same engine with fresh locals and the given current object. */
	public Environment clone(ZenvenexObject obj) {
		Environment env = new Environment(engine);
		env.setEnvironment(this, new Members(), callStack);
		env.curObj = obj;
		return env;
	}
}
