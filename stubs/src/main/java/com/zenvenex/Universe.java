/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The built-in classes, written in aus: Date, buffer and console.
 */
package com.zenvenex;

import com.zenvenex.ast.Parser;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;

import java.util.HashMap;
import java.util.Map;

public class Universe {
	private static final String SRC = "/** A date and time. */ extern class Date : com.zenvenex.stdlib.ADate { }\n"
			+ "/** A buffer of bytes. */ extern class buffer : com.zenvenex.stdlib.ABuffer { }\n"
			+ "/** Logs to the server console. */ extern class console : com.zenvenex.stdlib.console {\n"
			+ "  public extern info(string Msg); public extern warn(string Msg); public extern err(string Msg); }\n";
	private static Universe instance;
	private final Map<String, astClass> classes = new HashMap<>();

	private Universe() {
		try {
			for (astClass cls : Parser.parse("universe.aus", SRC, null)) classes.put(cls.getName(), cls);
		} catch (zenvenexException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized Universe get() {
		if (instance == null) instance = new Universe();
		return instance;
	}

	public astClass getClassDef(String name) {
		return classes.get(name);
	}
}
