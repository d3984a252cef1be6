/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * Recursive-descent parser of aus source into classes, functions and statement nodes.
 */
package com.zenvenex.ast;

import com.zenvenex.Engine;
import com.zenvenex.sym;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Parser {
	private final String file;
	private final Engine engine;
	private final List<Lexer.Tok> toks;
	private int pos = 0;

	private Parser(String file, String src, Engine engine) throws zenvenexException {
		this.file = file;
		this.engine = engine;
		this.toks = Lexer.lex(file, src);
	}

	/**
	 * Parses a whole file. Include statements are handed to the engine as they are met, so the
	 * included classes are defined first.
	 */
	public static List<astClass> parse(String file, String src, Engine engine) throws zenvenexException {
		Parser p = new Parser(file, src, engine);
		List<astClass> out = new ArrayList<>();
		while (p.peek() != sym.EOF) {
			if (p.peek() == sym.INCLUDE) {
				p.next();
				String name = p.qualifiedName();
				p.expect(sym.SEMI);
				if (engine == null) throw p.error("include is not allowed here");
				engine.addInclude(name + ".aus");
			} else {
				out.add(p.classDef());
			}
		}
		return out;
	}

	// ---- helpers ----

	private int peek() {
		return toks.get(pos).id;
	}

	private int peek(int ahead) {
		return toks.get(Math.min(pos + ahead, toks.size() - 1)).id;
	}

	private Lexer.Tok next() {
		return toks.get(pos++);
	}

	private boolean accept(int id) {
		if (peek() == id) {
			pos++;
			return true;
		}
		return false;
	}

	private Lexer.Tok expect(int id) throws zenvenexException {
		if (peek() != id) throw error("expecting " + sym.terminalNames[id]);
		return next();
	}

	private int line() {
		return toks.get(pos).line;
	}

	private zenvenexException error(String expecting) {
		Lexer.Tok t = toks.get(pos);
		return Lexer.error(file, t.line, "unexpected token " + sym.terminalNames[t.id]
				+ (t.text.isEmpty() ? "" : " '" + t.text + "'") + ", " + expecting);
	}

	private String qualifiedName() throws zenvenexException {
		StringBuilder sb = new StringBuilder(expect(sym.IDENT).text);
		while (accept(sym.DOT)) sb.append('.').append(expect(sym.IDENT).text);
		return sb.toString();
	}

	private String doc() {
		String d = "";
		while (peek() == sym.ZENVENEX_DOC) d = next().text;
		return d;
	}

	private Map<String, String> annotations() throws zenvenexException {
		Map<String, String> ann = new LinkedHashMap<>();
		while (accept(sym.AT)) {
			String name = expect(sym.IDENT).text;
			String val = "";
			if (accept(sym.LPAREN)) {
				if (peek() != sym.RPAREN) val = next().text;
				expect(sym.RPAREN);
			}
			ann.put(name, val);
		}
		return ann;
	}

	// ---- declarations ----

	private astClass classDef() throws zenvenexException {
		String doc = doc();
		Map<String, String> ann = annotations();
		if (doc.isEmpty()) doc = doc();
		boolean ext = accept(sym.EXTERN);
		int line = line();
		expect(sym.CLASSDEF);
		astClass cls = new astClass(expect(sym.IDENT).text, file, line);
		cls.doc = doc;
		cls.annotations = ann;
		cls.isExtern = ext;
		if (accept(sym.COLON)) cls.parentName = qualifiedName();
		expect(sym.LBRACE);
		while (!accept(sym.RBRACE)) member(cls);
		return cls;
	}

	private void member(astClass cls) throws zenvenexException {
		String doc = doc();
		Map<String, String> ann = annotations();
		if (doc.isEmpty()) doc = doc();
		AccessType access = AccessType.aPublic;
		boolean isStatic = false, isExtern = false;
		while (true) {
			if (accept(sym.PUBLIC)) access = AccessType.aPublic;
			else if (accept(sym.PROTECTED)) access = AccessType.aProtected;
			else if (accept(sym.PRIVATE)) access = AccessType.aPrivate;
			else if (accept(sym.STATIC)) isStatic = true;
			else if (accept(sym.EXTERN)) isExtern = true;
			else break;
		}
		int line = line();
		String name = expect(sym.IDENT).text;
		if (peek() == sym.LPAREN) {
			astFunctDef f = new astFunctDef(name, access, file, line);
			f.doc = doc;
			f.annotations = ann;
			f.isStatic = isStatic;
			f.isExtern = isExtern;
			next();
			while (!accept(sym.RPAREN)) {
				String first = expect(sym.IDENT).text;
				if (peek() == sym.IDENT) {
					f.paramTypes.add(first);
					f.params.add(next().text);
				} else {
					f.paramTypes.add("");
					f.params.add(first);
				}
				if (peek() != sym.RPAREN) expect(sym.COMMA);
			}
			if (isExtern) {
				expect(sym.SEMI);
			} else {
				f.body = block();
			}
			cls.functions.add(f);
		} else {
			astMember m = new astMember(name, access, isStatic, doc);
			if (accept(sym.EQ)) m.init = expression();
			expect(sym.SEMI);
			cls.members.add(m);
		}
	}

	// ---- statements ----

	private Node block() throws zenvenexException {
		Node n = new Node(Node.BLOCK, line());
		expect(sym.LBRACE);
		while (!accept(sym.RBRACE)) n.list.add(statement());
		return n;
	}

	private Node statement() throws zenvenexException {
		int line = line();
		Node n;
		switch (peek()) {
		case sym.LBRACE:
			return block();
		case sym.SEMI:
			next();
			return new Node(Node.BLOCK, line);
		case sym.IF:
			next();
			n = new Node(Node.IF, line);
			n.a = parenExpr();
			n.b = statement();
			if (accept(sym.ELSE)) n.c = statement();
			return n;
		case sym.WHILE:
			next();
			n = new Node(Node.WHILE, line);
			n.a = parenExpr();
			n.b = statement();
			return n;
		case sym.FOR:
			next();
			expect(sym.LPAREN);
			if (peek() == sym.IDENT && peek(1) == sym.COLON) {
				n = new Node(Node.FOREACH, line);
				n.name = next().text;
				next();
				n.a = expression();
			} else {
				n = new Node(Node.FOR, line);
				if (peek() != sym.SEMI) n.a = expression();
				expect(sym.SEMI);
				if (peek() != sym.SEMI) n.b = expression();
				expect(sym.SEMI);
				if (peek() != sym.RPAREN) n.c = expression();
			}
			expect(sym.RPAREN);
			n.d = statement();
			return n;
		case sym.RETURN:
			next();
			n = new Node(Node.RETURN, line);
			if (peek() != sym.SEMI) n.a = expression();
			expect(sym.SEMI);
			return n;
		case sym.BREAK:
			next();
			expect(sym.SEMI);
			return new Node(Node.BREAK, line);
		case sym.THROW:
			next();
			n = new Node(Node.THROW, line);
			n.a = expression();
			expect(sym.SEMI);
			return n;
		case sym.TRY:
			next();
			n = new Node(Node.TRY, line);
			n.a = block();
			expect(sym.CATCH);
			expect(sym.LPAREN);
			n.name = expect(sym.IDENT).text;
			expect(sym.RPAREN);
			n.b = block();
			return n;
		default:
			n = new Node(Node.EXPR, line);
			n.a = expression();
			expect(sym.SEMI);
			return n;
		}
	}

	private Node parenExpr() throws zenvenexException {
		expect(sym.LPAREN);
		Node e = expression();
		expect(sym.RPAREN);
		return e;
	}

	// ---- expressions ----

	private Node expression() throws zenvenexException {
		Node left = or();
		int op = peek();
		if (op == sym.EQ || op == sym.PLEQ || op == sym.MIEQ || op == sym.MUEQ || op == sym.DIEQ || op == sym.MODULUSEQ) {
			if (left.kind != Node.NAME && left.kind != Node.FIELD && left.kind != Node.INDEX) {
				throw error("left side is not assignable");
			}
			Node n = new Node(Node.ASSIGN, line());
			next();
			n.op = op;
			n.a = left;
			n.b = expression();
			return n;
		}
		return left;
	}

	private Node or() throws zenvenexException {
		Node left = and();
		while (peek() == sym.OR) {
			Node n = new Node(Node.OR, line());
			next();
			n.a = left;
			n.b = and();
			left = n;
		}
		return left;
	}

	private Node and() throws zenvenexException {
		Node left = binary(0);
		while (peek() == sym.AND) {
			Node n = new Node(Node.AND, line());
			next();
			n.a = left;
			n.b = binary(0);
			left = n;
		}
		return left;
	}

	private static final int[][] LEVELS = { { sym.EQEQ, sym.NOTEQ }, { sym.LT, sym.GT, sym.LTEQ, sym.GTEQ, sym.INSTANCEOF },
			{ sym.PL, sym.MI }, { sym.MU, sym.DI, sym.MODULUS } };

	private Node binary(int level) throws zenvenexException {
		if (level == LEVELS.length) return unary();
		Node left = binary(level + 1);
		while (contains(LEVELS[level], peek())) {
			int op = next().id;
			if (op == sym.INSTANCEOF) {
				Node n = new Node(Node.INSTANCEOF, line());
				n.a = left;
				n.name = qualifiedName();
				left = n;
				continue;
			}
			Node n = new Node(Node.BIN, line());
			n.op = op;
			n.a = left;
			n.b = binary(level + 1);
			left = n;
		}
		return left;
	}

	private static boolean contains(int[] ids, int id) {
		for (int i : ids) if (i == id) return true;
		return false;
	}

	private Node unary() throws zenvenexException {
		int line = line();
		if (accept(sym.NOT)) {
			Node n = new Node(Node.NOT, line);
			n.a = unary();
			return n;
		}
		if (accept(sym.MI)) {
			Node n = new Node(Node.NEG, line);
			n.a = unary();
			return n;
		}
		if (peek() == sym.PLPL || peek() == sym.MIMI) {
			Node n = new Node(Node.PRE, line);
			n.op = next().id;
			n.a = unary();
			return n;
		}
		return postfix(primary());
	}

	private Node postfix(Node left) throws zenvenexException {
		while (true) {
			int line = line();
			if (accept(sym.DOT)) {
				String name = expect(sym.IDENT).text;
				Node n = new Node(peek() == sym.LPAREN ? Node.MCALL : Node.FIELD, line);
				n.a = left;
				n.name = name;
				if (n.kind == Node.MCALL) args(n);
				left = n;
			} else if (accept(sym.LBRACKET)) {
				Node n = new Node(Node.INDEX, line);
				n.a = left;
				n.b = expression();
				expect(sym.RBRACKET);
				left = n;
			} else if (peek() == sym.PLPL || peek() == sym.MIMI) {
				Node n = new Node(Node.POST, line);
				n.op = next().id;
				n.a = left;
				left = n;
			} else {
				return left;
			}
		}
	}

	private void args(Node n) throws zenvenexException {
		expect(sym.LPAREN);
		while (!accept(sym.RPAREN)) {
			n.list.add(expression());
			if (peek() != sym.RPAREN) expect(sym.COMMA);
		}
	}

	private Node primary() throws zenvenexException {
		int line = line();
		Lexer.Tok t = toks.get(pos);
		Node n;
		switch (t.id) {
		case sym.INT:
		case sym.DOUBLE:
		case sym.STRING:
		case sym.BOOL:
		case sym.NULL:
			next();
			n = new Node(Node.LIT, line);
			n.value = t.id == sym.INT ? new ZenvenexInt(Long.parseLong(t.text))
					: t.id == sym.DOUBLE ? new ZenvenexDouble(Double.parseDouble(t.text))
					: t.id == sym.STRING ? new ZenvenexString(t.text)
					: t.id == sym.BOOL ? new ZenvenexBool(t.text.equals("true")) : new ZenvenexNull();
			return n;
		case sym.LPAREN:
			return parenExpr();
		case sym.LBRACKET:
			next();
			n = new Node(Node.LIST, line);
			while (!accept(sym.RBRACKET)) {
				n.list.add(expression());
				if (peek() != sym.RBRACKET) expect(sym.COMMA);
			}
			return n;
		case sym.LBRACE:
			next();
			n = new Node(Node.MAP, line);
			while (!accept(sym.RBRACE)) {
				Node key = new Node(Node.LIT, line());
				key.value = new ZenvenexString(peek() == sym.IDENT ? next().text : expect(sym.STRING).text);
				expect(sym.COLON);
				n.list.add(key);
				n.list.add(expression());
				if (peek() != sym.RBRACE) expect(sym.COMMA);
			}
			return n;
		case sym.NEW:
			next();
			n = new Node(Node.NEW, line);
			n.name = qualifiedName();
			args(n);
			return n;
		case sym.CALLBACK:
			next();
			n = new Node(Node.CALLBACK, line);
			n.name = expect(sym.IDENT).text;
			return n;
		case sym.IDENT:
			next();
			if (t.text.equals("this")) return new Node(Node.THIS, line);
			n = new Node(peek() == sym.LPAREN ? Node.CALL : Node.NAME, line);
			n.name = t.text;
			if (n.kind == Node.CALL) args(n);
			return n;
		default:
			throw error("expecting an expression");
		}
	}
}
