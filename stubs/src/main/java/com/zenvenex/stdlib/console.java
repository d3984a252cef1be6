/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The console: writes to the registered logger, or to stdout while none is registered.
 */
package com.zenvenex.stdlib;

import com.zenvenex.Environment;
import com.zenvenex.LoggingInt;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;

public class console {
	private static final console instance = new console();
	private volatile LoggingInt logger;

	public static console get() { return instance; }

	public void register(LoggingInt logger) { this.logger = logger; }

	public LoggingInt getLoggingInt() { return logger; }

	public void trc(String msg) {
		LoggingInt l = logger;
		if (l != null) l.trc(msg); else System.out.println(msg);
	}

	public void dbg(String msg) {
		LoggingInt l = logger;
		if (l != null) l.dbg(msg); else System.out.println(msg);
	}

	public void info(String msg) {
		LoggingInt l = logger;
		if (l != null) l.info(msg); else System.out.println(msg);
	}

	public void warn(String msg) {
		LoggingInt l = logger;
		if (l != null) l.warn(msg); else System.out.println(msg);
	}

	public void err(String msg) {
		LoggingInt l = logger;
		if (l != null) l.err(msg); else System.out.println(msg);
	}

	// Script-facing methods of the built-in console class.

	public ZenvenexType info(Environment env, ArrayList<ZenvenexType> args) {
		get().info(args.get(0).getValueString());
		return new ZenvenexNull();
	}

	public ZenvenexType warn(Environment env, ArrayList<ZenvenexType> args) {
		get().warn(args.get(0).getValueString());
		return new ZenvenexNull();
	}

	public ZenvenexType err(Environment env, ArrayList<ZenvenexType> args) {
		get().err(args.get(0).getValueString());
		return new ZenvenexNull();
	}
}
