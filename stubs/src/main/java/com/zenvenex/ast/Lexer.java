/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * Splits aus source into the tokens of com.zenvenex.sym.
 */
package com.zenvenex.ast;

import com.zenvenex.sym;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Lexer {
	public static final class Tok {
		public final int id;
		public final String text;
		public final int line;

		Tok(int id, String text, int line) {
			this.id = id;
			this.text = text;
			this.line = line;
		}
	}

	private static final Map<String, Integer> KEYWORDS = new HashMap<>();
	private static final String[] OPS = { "...", "::", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=",
			"/=", "%=", "@", ";", ":", ",", "(", ")", "[", "]", "{", "}", "=", "+", "-", "*", "/", "%", "<", ">", "!",
			".", "#", "?" };
	private static final int[] OP_IDS = { sym.ETCETERA, sym.CALLBACK, sym.EQEQ, sym.NOTEQ, sym.LTEQ, sym.GTEQ, sym.AND,
			sym.OR, sym.PLPL, sym.MIMI, sym.PLEQ, sym.MIEQ, sym.MUEQ, sym.DIEQ, sym.MODULUSEQ, sym.AT, sym.SEMI, sym.COLON,
			sym.COMMA, sym.LPAREN, sym.RPAREN, sym.LBRACKET, sym.RBRACKET, sym.LBRACE, sym.RBRACE, sym.EQ, sym.PL, sym.MI,
			sym.MU, sym.DI, sym.MODULUS, sym.LT, sym.GT, sym.NOT, sym.DOT, sym.COUNT, sym.MISSNULL };

	static {
		String[] words = { "class", "enum", "include", "public", "protected", "private", "static", "extern", "return",
				"try", "catch", "throw", "new", "null", "if", "else", "switch", "case", "default", "while", "break", "for",
				"instanceof" };
		int[] ids = { sym.CLASSDEF, sym.ENUM, sym.INCLUDE, sym.PUBLIC, sym.PROTECTED, sym.PRIVATE, sym.STATIC, sym.EXTERN,
				sym.RETURN, sym.TRY, sym.CATCH, sym.THROW, sym.NEW, sym.NULL, sym.IF, sym.ELSE, sym.SWITCH, sym.CASE,
				sym.DEFAULT, sym.WHILE, sym.BREAK, sym.FOR, sym.INSTANCEOF };
		for (int i = 0; i < words.length; i++) {
			KEYWORDS.put(words[i], ids[i]);
		}
	}

	public static List<Tok> lex(String file, String src) throws zenvenexException {
		List<Tok> out = new ArrayList<>();
		int i = 0, line = 1, n = src.length();
		while (i < n) {
			char c = src.charAt(i);
			if (c == '\n') {
				line++;
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (src.startsWith("//", i)) {
				while (i < n && src.charAt(i) != '\n') i++;
			} else if (src.startsWith("/*", i)) {
				int end = src.indexOf("*/", i + 2);
				if (end < 0) throw error(file, line, "unterminated comment");
				String body = src.substring(i, end + 2);
				if (body.startsWith("/**") && body.length() > 4) {
					out.add(new Tok(sym.ZENVENEX_DOC, cleanDoc(body), line));
				}
				for (int k = i; k < end; k++) if (src.charAt(k) == '\n') line++;
				i = end + 2;
			} else if (Character.isDigit(c)) {
				int s = i;
				while (i < n && Character.isDigit(src.charAt(i))) i++;
				boolean dbl = i + 1 < n && src.charAt(i) == '.' && Character.isDigit(src.charAt(i + 1));
				if (dbl) {
					i++;
					while (i < n && Character.isDigit(src.charAt(i))) i++;
				}
				out.add(new Tok(dbl ? sym.DOUBLE : sym.INT, src.substring(s, i), line));
			} else if (Character.isLetter(c) || c == '_') {
				int s = i;
				while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_')) i++;
				String w = src.substring(s, i);
				if (w.equals("true") || w.equals("false")) {
					out.add(new Tok(sym.BOOL, w, line));
				} else {
					out.add(new Tok(KEYWORDS.getOrDefault(w, sym.IDENT), w, line));
				}
			} else if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				int startLine = line;
				i++;
				while (i < n && src.charAt(i) != c) {
					char ch = src.charAt(i++);
					if (ch == '\n') line++;
					if (ch == '\\' && i < n) {
						char e = src.charAt(i++);
						ch = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e;
					}
					sb.append(ch);
				}
				if (i >= n) throw error(file, startLine, "unterminated string");
				i++;
				out.add(new Tok(sym.STRING, sb.toString(), startLine));
			} else {
				int found = -1;
				for (int k = 0; k < OPS.length && found < 0; k++) {
					if (src.startsWith(OPS[k], i)) found = k;
				}
				if (found < 0) throw error(file, line, "unexpected character '" + c + "'");
				out.add(new Tok(OP_IDS[found], OPS[found], line));
				i += OPS[found].length();
			}
		}
		out.add(new Tok(sym.EOF, "", line));
		return out;
	}

	static zenvenexException error(String file, int line, String what) {
		return new zenvenexException("Parse error in '" + file + "' at line " + line + ": " + what + ".");
	}

	private static String cleanDoc(String body) {
		StringBuilder sb = new StringBuilder();
		for (String l : body.substring(3, body.length() - 2).split("\n")) {
			String t = l.trim();
			if (t.startsWith("*")) t = t.substring(1).trim();
			sb.append(t).append("\n");
		}
		return sb.toString().trim();
	}
}
