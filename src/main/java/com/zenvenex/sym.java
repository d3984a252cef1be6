/*
 * Assigns a fixed int code to each terminal token of the scripting language's grammar, and keeps a
 * name table whose index equals that code, so a code turns back into its name by array lookup,
 * e.g. terminalNames[71] is "DOT". The codes run without gaps from 0 to 71, which is what keeps
 * that lookup valid.
 */
package com.zenvenex;

public class sym {
	/**
	 * Code 0 ends the token stream and code 1 is the error terminal; the keyword and symbol codes
	 * follow from 2.
	 */
	public static final int EOF = 0;
	public static final int error = 1;
	public static final int CLASSDEF = 2;
	public static final int ENUM = 3;
	public static final int INCLUDE = 4;
	public static final int PUBLIC = 5;
	public static final int PROTECTED = 6;
	public static final int PRIVATE = 7;
	public static final int STATIC = 8;
	public static final int EXTERN = 9;
	public static final int RETURN = 10;
	public static final int TRY = 11;
	public static final int CATCH = 12;
	public static final int THROW = 13;
	public static final int NEW = 14;
	public static final int NULL = 15;
	public static final int IF = 16;
	public static final int ELSE = 17;
	public static final int SWITCH = 18;
	public static final int CASE = 19;
	public static final int DEFAULT = 20;
	public static final int WHILE = 21;
	public static final int BREAK = 22;
	public static final int FOR = 23;
	public static final int INSTANCEOF = 24;
	public static final int SET = 25;
	public static final int AT = 26;
	public static final int SEMI = 27;
	public static final int COLON = 28;
	public static final int COMMA = 29;
	public static final int LPAREN = 30;
	public static final int RPAREN = 31;
	public static final int LBRACKET = 32;
	public static final int RBRACKET = 33;
	public static final int LBRACE = 34;
	public static final int RBRACE = 35;
	/**
	 * The literal and identifier token kinds are grouped from 36 to 41, between the bracket
	 * symbols and the assignment operators.
	 */
	public static final int BOOL = 36;
	public static final int INT = 37;
	public static final int DOUBLE = 38;
	public static final int STRING = 39;
	public static final int IDENT = 40;
	public static final int ZENVENEX_DOC = 41;
	public static final int EQ = 42;
	public static final int PLEQ = 43;
	public static final int MIEQ = 44;
	public static final int MUEQ = 45;
	public static final int DIEQ = 46;
	public static final int MODULUSEQ = 47;
	public static final int PLPL = 48;
	public static final int MIMI = 49;
	public static final int PL = 50;
	public static final int MI = 51;
	public static final int MU = 52;
	public static final int DI = 53;
	public static final int MODULUS = 54;
	public static final int FLOORDIV = 55;
	public static final int UMINUS = 56;
	public static final int MISSNULL = 57;
	public static final int EQEQ = 58;
	public static final int NOTEQ = 59;
	public static final int LT = 60;
	public static final int GT = 61;
	public static final int LTEQ = 62;
	public static final int GTEQ = 63;
	public static final int NOT = 64;
	public static final int AND = 65;
	public static final int OR = 66;
	public static final int COUNT = 67;
	public static final int ETCETERA = 68;
	public static final int CALLBACK = 69;
	public static final int INSERT = 70;
	/**
	 * DOT is the highest code, so terminalNames must hold 72 entries; a new constant needs the
	 * next number, 72, and its name appended at that same position.
	 */
	public static final int DOT = 71;

	/**
	 * Ordered to match the constants one for one; reordering or skipping an entry makes every
	 * later lookup return the wrong name, e.g. dropping "error" would make terminalNames[2] read
	 * "ENUM" instead of "CLASSDEF".
	 */
	public static final String[] terminalNames = new String[] {
		"EOF",
		"error",
		"CLASSDEF",
		"ENUM",
		"INCLUDE",
		"PUBLIC",
		"PROTECTED",
		"PRIVATE",
		"STATIC",
		"EXTERN",
		"RETURN",
		"TRY",
		"CATCH",
		"THROW",
		"NEW",
		"NULL",
		"IF",
		"ELSE",
		"SWITCH",
		"CASE",
		"DEFAULT",
		"WHILE",
		"BREAK",
		"FOR",
		"INSTANCEOF",
		"SET",
		"AT",
		"SEMI",
		"COLON",
		"COMMA",
		"LPAREN",
		"RPAREN",
		"LBRACKET",
		"RBRACKET",
		"LBRACE",
		"RBRACE",
		"BOOL",
		"INT",
		"DOUBLE",
		"STRING",
		"IDENT",
		"ZENVENEX_DOC",
		"EQ",
		"PLEQ",
		"MIEQ",
		"MUEQ",
		"DIEQ",
		"MODULUSEQ",
		"PLPL",
		"MIMI",
		"PL",
		"MI",
		"MU",
		"DI",
		"MODULUS",
		"FLOORDIV",
		"UMINUS",
		"MISSNULL",
		"EQEQ",
		"NOTEQ",
		"LT",
		"GT",
		"LTEQ",
		"GTEQ",
		"NOT",
		"AND",
		"OR",
		"COUNT",
		"ETCETERA",
		"CALLBACK",
		"INSERT",
		"DOT"
	};
}
