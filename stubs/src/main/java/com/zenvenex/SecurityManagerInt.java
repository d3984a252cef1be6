/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The security manager handed to an engine.
 */
package com.zenvenex;

public interface SecurityManagerInt {
}
