/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * The call stack of one request; the stand-in keeps no frames in it.
 */
package com.zenvenex;

public class CallStack {
}
