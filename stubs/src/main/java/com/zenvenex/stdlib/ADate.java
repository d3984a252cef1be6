/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The extern object of the built-in Date class.
 */
package com.zenvenex.stdlib;

public class ADate {
	private long time = System.currentTimeMillis();

	public void setTime(long time) { this.time = time; }
}
