/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * One node of a parsed statement or expression; Interp runs it.
 */
package com.zenvenex.ast;

import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.List;

public class Node {
	// Expressions.
	static final int LIT = 1, NAME = 2, THIS = 3, LIST = 4, MAP = 5, NEW = 6, CALL = 7, MCALL = 8, FIELD = 9,
			INDEX = 10, ASSIGN = 11, BIN = 12, NOT = 13, NEG = 14, PRE = 15, POST = 16, INSTANCEOF = 17, CALLBACK = 18,
			AND = 19, OR = 20;
	// Statements.
	static final int BLOCK = 30, IF = 31, WHILE = 32, FOR = 33, FOREACH = 34, RETURN = 35, BREAK = 36, THROW = 37,
			TRY = 38, EXPR = 39;

	final int kind;
	final int line;
	/** Operator token id for ASSIGN, BIN, PRE and POST. */
	int op;
	String name;
	ZenvenexType value;
	Node a, b, c, d;
	List<Node> list = new ArrayList<>();

	Node(int kind, int line) {
		this.kind = kind;
		this.line = line;
	}
}
