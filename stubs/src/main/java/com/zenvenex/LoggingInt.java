/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * A logger that the console writes to once it is registered.
 */
package com.zenvenex;

public interface LoggingInt {
	void trc(String msg);

	void dbg(String msg);

	void info(String msg);

	void warn(String msg);

	void err(String msg);
}
