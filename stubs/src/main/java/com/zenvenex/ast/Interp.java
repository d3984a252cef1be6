/*
 * Stand-in for the aus language engine (package com.zenvenex), which no registry serves.
 * Tree-walking interpreter of the parsed statements and expressions.
 */
package com.zenvenex.ast;

import com.zenvenex.Environment;
import com.zenvenex.sym;
import com.zenvenex.types.Members;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Interp {
	private static final class Return extends RuntimeException {
		final ZenvenexType value;

		Return(ZenvenexType value) {
			super(null, null, false, false);
			this.value = value;
		}
	}

	private static final class Break extends RuntimeException {
		Break() {
			super(null, null, false, false);
		}
	}

	// ---- calls ----

	static astFunctDef select(List<astFunctDef> fs, int argc) {
		for (astFunctDef f : fs) {
			if (f.params.size() == argc) return f;
		}
		return fs.get(0);
	}

	/** Runs a function with self as its current object. */
	static ZenvenexType run(astFunctDef f, ZenvenexObject self, Environment caller, List<ZenvenexType> args) {
		Environment env = caller.clone(self);
		if (f.isExtern) {
			Object ext = self == null ? null : self.getExternObject();
			if (ext == null) throw error("Extern object not set for call to '" + f.name + "'.");
			return callJava(ext, f.name, env, args);
		}
		Map<String, ZenvenexType> locals = env.getLocals().getMap();
		for (int i = 0; i < f.params.size(); i++) {
			locals.put(f.params.get(i), i < args.size() ? args.get(i) : new ZenvenexNull());
		}
		try {
			exec(f.body, env);
		} catch (Return r) {
			return r.value;
		} catch (Break b) {
			throw error("break outside of a loop in '" + f.name + "'.");
		}
		return new ZenvenexNull();
	}

	/** Calls the Java method name(Environment, ArrayList) of target. */
	static ZenvenexType callJava(Object target, String name, Environment env, List<ZenvenexType> args) {
		Method m;
		try {
			m = target.getClass().getMethod(name, Environment.class, ArrayList.class);
		} catch (NoSuchMethodException e) {
			throw error("Function '" + name + "' not found for " + typeName(target) + ".");
		}
		try {
			Object r = m.invoke(target, env, new ArrayList<>(args));
			ZenvenexType v = r instanceof ZenvenexType ? (ZenvenexType) r : new ZenvenexNull();
			if (v.isEx()) throw new ScriptError((ZenvenexException) v);
			return v;
		} catch (InvocationTargetException e) {
			throw toError(e.getCause());
		} catch (IllegalAccessException e) {
			throw toError(e);
		}
	}

	static ZenvenexObject instantiate(Environment env, astClass cls, List<ZenvenexType> args) {
		ZenvenexObject o = new ZenvenexObject();
		o.setClassDef(cls);
		initMembers(cls, o, env.clone(o));
		List<astFunctDef> ctors = new ArrayList<>();
		for (astFunctDef f : cls.functions) {
			if (f.name.equals(cls.name)) ctors.add(f);
		}
		if (!ctors.isEmpty()) run(select(ctors, args.size()), o, env, args);
		return o;
	}

	private static void initMembers(astClass cls, ZenvenexObject o, Environment env) {
		astClass parent = cls.getParent();
		if (parent != null) {
			initMembers(parent, o, env);
		} else if (!cls.isExtern && !cls.parentName.isEmpty()) {
			throw error("Parent class '" + cls.parentName + "' of '" + cls.name + "' not found.");
		}
		if (cls.isExtern && !cls.parentName.isEmpty() && env.getEngine().getLoadExternClasses()) {
			try {
				o.setExternObject(Class.forName(cls.parentName, true, ClassLoader.getSystemClassLoader())
						.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException | LinkageError e) {
				throw error("Extern class '" + cls.parentName + "' could not be created: " + e);
			}
		}
		for (astMember m : cls.members) {
			o.getMembers().getMap().put(m.name, m.init == null ? new ZenvenexNull() : eval(m.init, env));
		}
	}

	private static ZenvenexObject staticObject(astClass cls, Environment env) {
		synchronized (cls) {
			if (cls.staticObj == null) {
				ZenvenexObject o = new ZenvenexObject();
				o.setClassDef(cls);
				initMembers(cls, o, env.clone(o));
				cls.staticObj = o;
			}
			return cls.staticObj;
		}
	}

	/** Calls a method by name on any value: a script function, else a built-in method. */
	static ZenvenexType invoke(Environment env, ZenvenexType target, String name, List<ZenvenexType> args) {
		if (target instanceof ZenvenexObject o && o.getClassDef() != null) {
			List<astFunctDef> fs = o.getClassDef().getFunctionsByName(name);
			if (!fs.isEmpty()) return run(select(fs, args.size()), o, env, args);
		}
		if (target instanceof ZenvenexNull) throw error("Null reference calling '" + name + "'.");
		return callJava(target, name, env.clone(env.getCurObj()), args);
	}

	static ZenvenexType callCallback(ZenvenexCallback cb, List<ZenvenexType> args) {
		ZenvenexList l = new ZenvenexList();
		l.getValue().addAll(args);
		ZenvenexType r = cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), l);
		if (r.isEx()) throw new ScriptError((ZenvenexException) r);
		return r;
	}

	// ---- errors ----

	static ScriptError error(String msg) {
		return new ScriptError(new ZenvenexException(msg));
	}

	static ScriptError toError(Throwable t) {
		if (t instanceof ScriptError se) return se;
		return error(t.getMessage() == null ? t.toString() : t.getMessage());
	}

	static ZenvenexException toEx(RuntimeException e) {
		if (e instanceof Break) return new ZenvenexException("break outside of a loop.");
		return toError(e).ex;
	}

	// ---- statements ----

	static void exec(Node n, Environment env) {
		switch (n.kind) {
		case Node.BLOCK:
			for (Node s : n.list) exec(s, env);
			break;
		case Node.IF:
			if (truth(eval(n.a, env))) exec(n.b, env);
			else if (n.c != null) exec(n.c, env);
			break;
		case Node.WHILE:
			try {
				while (truth(eval(n.a, env))) exec(n.b, env);
			} catch (Break b) {
				// Leaves the loop.
			}
			break;
		case Node.FOR:
			try {
				if (n.a != null) eval(n.a, env);
				while (n.b == null || truth(eval(n.b, env))) {
					exec(n.d, env);
					if (n.c != null) eval(n.c, env);
				}
			} catch (Break b) {
				// Leaves the loop.
			}
			break;
		case Node.FOREACH:
			ZenvenexType coll = eval(n.a, env);
			List<ZenvenexType> items = new ArrayList<>();
			if (coll instanceof ZenvenexList l) {
				items.addAll(l.getValue());
			} else if (coll instanceof ZenvenexMap m) {
				for (String k : m.getValue().keySet()) items.add(new ZenvenexString(k));
			} else {
				throw error("for loop over a value that is not a list or map (line " + n.line + ").");
			}
			try {
				for (ZenvenexType item : items) {
					env.getLocals().getMap().put(n.name, item);
					exec(n.d, env);
				}
			} catch (Break b) {
				// Leaves the loop.
			}
			break;
		case Node.RETURN:
			throw new Return(n.a == null ? new ZenvenexNull() : eval(n.a, env));
		case Node.BREAK:
			throw new Break();
		case Node.THROW:
			ZenvenexType v = eval(n.a, env);
			throw new ScriptError(v instanceof ZenvenexException ex ? ex : new ZenvenexException(v.getValueString()));
		case Node.TRY:
			try {
				exec(n.a, env);
			} catch (Return | Break r) {
				throw r;
			} catch (RuntimeException e) {
				env.getLocals().getMap().put(n.name, toEx(e));
				exec(n.b, env);
			}
			break;
		default:
			eval(n.a, env);
		}
	}

	// ---- expressions ----

	static ZenvenexType eval(Node n, Environment env) {
		switch (n.kind) {
		case Node.LIT:
			return n.value;
		case Node.THIS:
			return env.getCurObj() == null ? new ZenvenexNull() : env.getCurObj();
		case Node.NAME:
			return lookup(n.name, env, n);
		case Node.LIST: {
			ZenvenexList l = new ZenvenexList();
			for (Node e : n.list) l.add(eval(e, env));
			return l;
		}
		case Node.MAP: {
			ZenvenexMap m = new ZenvenexMap();
			for (int i = 0; i < n.list.size(); i += 2) {
				m.put(n.list.get(i).value.getValueString(), eval(n.list.get(i + 1), env));
			}
			return m;
		}
		case Node.NEW: {
			astClass cls = env.getEngine().getClassByName(n.name);
			if (cls == null) throw error("Class '" + n.name + "' not found (line " + n.line + ").");
			return instantiate(env, cls, evalArgs(n, env));
		}
		case Node.CALL: {
			List<ZenvenexType> args = evalArgs(n, env);
			ZenvenexObject self = env.getCurObj();
			if (self != null && self.getClassDef() != null && self.getClassDef().hasAnyFunctionByName(n.name)) {
				return invoke(env, self, n.name, args);
			}
			ZenvenexType v = find(n.name, env);
			if (v instanceof ZenvenexCallback cb) return callCallback(cb, args);
			throw error("Function '" + n.name + "' not found (line " + n.line + ").");
		}
		case Node.MCALL:
			return invoke(env, eval(n.a, env), n.name, evalArgs(n, env));
		case Node.FIELD: {
			ZenvenexType t = eval(n.a, env);
			if (t instanceof ZenvenexObject o && o.getMembers().getMap().containsKey(n.name)) {
				return o.getMembers().getMap().get(n.name);
			}
			throw error("Member '" + n.name + "' not found (line " + n.line + ").");
		}
		case Node.INDEX:
			return index(eval(n.a, env), eval(n.b, env), n);
		case Node.ASSIGN: {
			ZenvenexType v = eval(n.b, env);
			if (n.op != sym.EQ) {
				int op = n.op == sym.PLEQ ? sym.PL : n.op == sym.MIEQ ? sym.MI : n.op == sym.MUEQ ? sym.MU
						: n.op == sym.DIEQ ? sym.DI : sym.MODULUS;
				v = binop(op, eval(n.a, env), v, n);
			}
			assign(n.a, v, env);
			return v;
		}
		case Node.BIN:
			return binop(n.op, eval(n.a, env), eval(n.b, env), n);
		case Node.AND:
			return new ZenvenexBool(truth(eval(n.a, env)) && truth(eval(n.b, env)));
		case Node.OR:
			return new ZenvenexBool(truth(eval(n.a, env)) || truth(eval(n.b, env)));
		case Node.NOT:
			return new ZenvenexBool(!truth(eval(n.a, env)));
		case Node.NEG:
			return binop(sym.MI, new ZenvenexInt(0), eval(n.a, env), n);
		case Node.PRE:
		case Node.POST: {
			ZenvenexType old = eval(n.a, env);
			ZenvenexType nv = binop(n.op == sym.PLPL ? sym.PL : sym.MI, old, new ZenvenexInt(1), n);
			assign(n.a, nv, env);
			return n.kind == Node.PRE ? nv : old;
		}
		case Node.INSTANCEOF:
			return new ZenvenexBool(isInstance(eval(n.a, env), n.name));
		case Node.CALLBACK:
			return new ZenvenexCallback(env.clone(env.getCurObj()), n.name);
		default:
			throw error("Unknown expression (line " + n.line + ").");
		}
	}

	private static List<ZenvenexType> evalArgs(Node n, Environment env) {
		List<ZenvenexType> args = new ArrayList<>();
		for (Node a : n.list) args.add(eval(a, env));
		return args;
	}

	/** A local, then a member of the current object, else null. */
	private static ZenvenexType find(String name, Environment env) {
		ZenvenexType v = env.getLocals().getMap().get(name);
		if (v == null && env.getCurObj() != null) v = env.getCurObj().getMembers().getMap().get(name);
		return v;
	}

	private static ZenvenexType lookup(String name, Environment env, Node n) {
		ZenvenexType v = find(name, env);
		if (v != null) return v;
		astClass cls = env.getEngine().getClassByName(name);
		if (cls != null) return staticObject(cls, env);
		throw error("Undefined identifier '" + name + "' (line " + n.line + ").");
	}

	private static void assign(Node target, ZenvenexType v, Environment env) {
		if (target.kind == Node.NAME) {
			Map<String, ZenvenexType> locals = env.getLocals().getMap();
			ZenvenexObject self = env.getCurObj();
			if (!locals.containsKey(target.name) && self != null && self.getMembers().getMap().containsKey(target.name)) {
				self.getMembers().getMap().put(target.name, v);
			} else {
				locals.put(target.name, v);
			}
		} else if (target.kind == Node.FIELD) {
			ZenvenexType t = eval(target.a, env);
			if (!(t instanceof ZenvenexObject o)) throw error("Member assignment on a non-object (line " + target.line + ").");
			o.getMembers().getMap().put(target.name, v);
		} else {
			ZenvenexType t = eval(target.a, env);
			ZenvenexType k = eval(target.b, env);
			if (t instanceof ZenvenexList l && k instanceof ZenvenexInt i) {
				List<ZenvenexType> items = l.getValue();
				if (i.getValue() == items.size()) items.add(v);
				else if (i.getValue() >= 0 && i.getValue() < items.size()) items.set((int) i.getValue(), v);
				else throw error("List index " + i.getValue() + " out of range (line " + target.line + ").");
			} else if (t instanceof ZenvenexMap m) {
				m.put(k.getValueString(), v);
			} else {
				throw error("Index assignment on a value that is not a list or map (line " + target.line + ").");
			}
		}
	}

	private static ZenvenexType index(ZenvenexType t, ZenvenexType k, Node n) {
		if (t instanceof ZenvenexList l && k instanceof ZenvenexInt i) {
			if (i.getValue() < 0 || i.getValue() >= l.getValue().size()) {
				throw error("List index " + i.getValue() + " out of range (line " + n.line + ").");
			}
			return l.getValue().get((int) i.getValue());
		}
		if (t instanceof ZenvenexMap m) {
			ZenvenexType v = m.getValue().get(k.getValueString());
			return v == null ? new ZenvenexNull() : v;
		}
		throw error("Index on a value that is not a list or map (line " + n.line + ").");
	}

	// ---- operators ----

	static boolean truth(ZenvenexType v) {
		if (v instanceof ZenvenexBool b) return b.getValue();
		return !(v instanceof ZenvenexNull);
	}

	private static boolean isNum(ZenvenexType v) {
		return v instanceof ZenvenexInt || v instanceof ZenvenexDouble;
	}

	private static double num(ZenvenexType v) {
		return v instanceof ZenvenexInt i ? i.getValue() : ((ZenvenexDouble) v).getValue();
	}

	private static boolean equal(ZenvenexType l, ZenvenexType r) {
		if (isNum(l) && isNum(r)) {
			return l instanceof ZenvenexInt a && r instanceof ZenvenexInt b ? a.getValue() == b.getValue() : num(l) == num(r);
		}
		if (l instanceof ZenvenexString || l instanceof ZenvenexBool) {
			return l.getClass() == r.getClass() && l.getValueString().equals(r.getValueString());
		}
		if (l instanceof ZenvenexNull || r instanceof ZenvenexNull) {
			return l instanceof ZenvenexNull && r instanceof ZenvenexNull;
		}
		return l == r;
	}

	static ZenvenexType binop(int op, ZenvenexType l, ZenvenexType r, Node n) {
		if (op == sym.PL && (l instanceof ZenvenexString || r instanceof ZenvenexString)) {
			return new ZenvenexString(l.getValueString() + r.getValueString());
		}
		if (op == sym.EQEQ) return new ZenvenexBool(equal(l, r));
		if (op == sym.NOTEQ) return new ZenvenexBool(!equal(l, r));
		int cmp = 0;
		boolean compared = false;
		if (l instanceof ZenvenexInt a && r instanceof ZenvenexInt b) {
			long x = a.getValue(), y = b.getValue();
			if ((op == sym.DI || op == sym.MODULUS) && y == 0) throw error("Divide by zero (line " + n.line + ").");
			switch (op) {
			case sym.PL: return new ZenvenexInt(x + y);
			case sym.MI: return new ZenvenexInt(x - y);
			case sym.MU: return new ZenvenexInt(x * y);
			case sym.DI: return new ZenvenexInt(x / y);
			case sym.MODULUS: return new ZenvenexInt(x % y);
			default: cmp = Long.compare(x, y); compared = true;
			}
		} else if (isNum(l) && isNum(r)) {
			double x = num(l), y = num(r);
			switch (op) {
			case sym.PL: return new ZenvenexDouble(x + y);
			case sym.MI: return new ZenvenexDouble(x - y);
			case sym.MU: return new ZenvenexDouble(x * y);
			case sym.DI: return new ZenvenexDouble(x / y);
			case sym.MODULUS: return new ZenvenexDouble(x % y);
			default: cmp = Double.compare(x, y); compared = true;
			}
		} else if (l instanceof ZenvenexString a && r instanceof ZenvenexString b) {
			cmp = a.getValue().compareTo(b.getValue());
			compared = true;
		}
		if (compared) {
			switch (op) {
			case sym.LT: return new ZenvenexBool(cmp < 0);
			case sym.GT: return new ZenvenexBool(cmp > 0);
			case sym.LTEQ: return new ZenvenexBool(cmp <= 0);
			case sym.GTEQ: return new ZenvenexBool(cmp >= 0);
			default:
			}
		}
		throw error("Operator " + sym.terminalNames[op] + " not supported for " + typeName(l) + " and " + typeName(r)
				+ " (line " + n.line + ").");
	}

	static String typeName(Object v) {
		if (v instanceof ZenvenexObject o && o.getClassDef() != null) return o.getClassDef().name;
		if (v instanceof ZenvenexString) return "string";
		if (v instanceof ZenvenexInt) return "int";
		if (v instanceof ZenvenexDouble) return "double";
		if (v instanceof ZenvenexBool) return "bool";
		if (v instanceof ZenvenexNull) return "null";
		if (v instanceof ZenvenexList) return "list";
		if (v instanceof ZenvenexMap) return "map";
		if (v instanceof ZenvenexCallback) return "callback";
		if (v instanceof ZenvenexException) return "exception";
		return v.getClass().getName();
	}

	private static boolean isInstance(ZenvenexType v, String name) {
		if (v instanceof ZenvenexObject o) {
			for (astClass c = o.getClassDef(); c != null; c = c.getParent()) {
				if (c.name.equals(name)) return true;
			}
			return name.equals("object");
		}
		return typeName(v).equals(name);
	}
}
