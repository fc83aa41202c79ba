/*
 * Wraps a LuaJ Globals so Java code can load compiled chunks and call script functions, with toLua
 * and toJava converting every value that crosses the boundary. Java functions become Function
 * objects, which push their arguments onto a per-thread LuaThread stack. The JavaFunction reads
 * them through a LuaCallFrame and pushes its results there, and the stack is then cut back to its
 * starting height. The environment wraps the Globals table itself, so chunks loaded with it see
 * the standard libraries.
 */
package cn.zaldelor.lua;

import java.io.InputStream;
import java.io.PrintStream;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * 脚本虚拟机。执行交给 LuaJ；进出脚本的值在这里转换：
 * 整数为 Long，字符串为 String，布尔为 Boolean，表为 LuaTable，脚本函数为 LuaClosure，其它 Java 对象原样传递。
 */
public class LuaState {
	private final Globals globals;
	private final LuaTableImpl environment;
	/** 每个 Java 线程一个对象栈 */
	private static final ThreadLocal<LuaThread> THREADS = new ThreadLocal<LuaThread>() {
		protected LuaThread initialValue() {
			return new LuaThread();
		}
	};

	public LuaState(PrintStream out) {
		globals = JsePlatform.standardGlobals();
		globals.STDOUT = out;
		environment = new LuaTableImpl(globals);
	}

	public LuaTable getEnvironment() {
		return environment;
	}

	/**
	 * 读入编译好的脚本块（经 ResourceManager 读取资源）
	 * @return 脚本块，资源不存在时为 null
	 */
	public LuaClosure loadByteCodeFromResource(String name, LuaTable env) {
		InputStream in = ResourceManager.getInstance().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			// Mode "b" accepts only binary chunks, and env is cast to LuaTableImpl, so only that
			// implementation can serve as environment. checkfunction fails if the loaded value is
			// not a function.
			return new LuaClosure(globals.load(in, name, "b", ((LuaTableImpl) env).table).checkfunction());
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 以三个参数调用脚本函数
	 * @return 第一个返回值
	 */
	public Object call(Object function, Object arg1, Object arg2, Object arg3) {
		Varargs ret = toLua(function).invoke(toLua(arg1), toLua(arg2), toLua(arg3));
		return toJava(ret.arg1());
	}

	static LuaValue toLua(Object o) {
		if (o == null) {
			return LuaValue.NIL;
		}
		if (o instanceof String) {
			return LuaValue.valueOf((String) o);
		}
		if (o instanceof Boolean) {
			return LuaValue.valueOf(((Boolean) o).booleanValue());
		}
		if (o instanceof Double || o instanceof Float) {
			return LuaValue.valueOf(((Number) o).doubleValue());
		}
		if (o instanceof Number) {
			long n = ((Number) o).longValue();
			// Values that fit in an int stay integers; a long such as 1L << 40 fails n == (int) n
			// and becomes a double.
			return n == (int) n ? LuaValue.valueOf((int) n) : LuaValue.valueOf((double) n);
		}
		if (o instanceof LuaTableImpl) {
			return ((LuaTableImpl) o).table;
		}
		if (o instanceof LuaClosure) {
			return ((LuaClosure) o).function;
		}
		if (o instanceof JavaFunction) {
			return new Function((JavaFunction) o);
		}
		return LuaValue.userdataOf(o);
	}

	static Object toJava(LuaValue v) {
		switch (v.type()) {
		case LuaValue.TBOOLEAN:
			return Boolean.valueOf(v.toboolean());
		case LuaValue.TNUMBER:
			double d = v.todouble();
			// Whole doubles come back as Long, so 3.0 gives 3L, while 2.5 stays a Double.
			return d == (long) d ? (Object) Long.valueOf((long) d) : (Object) Double.valueOf(d);
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TTABLE:
			return new LuaTableImpl((org.luaj.vm2.LuaTable) v);
		case LuaValue.TFUNCTION:
			// A wrapped JavaFunction is unwrapped to the original object, so passing it out and
			// back keeps its identity.
			return v instanceof Function ? ((Function) v).function : new LuaClosure((LuaFunction) v);
		case LuaValue.TUSERDATA:
			return v.touserdata();
		default:
			return null;
		}
	}

	/** 让脚本调用 JavaFunction：参数放进 LuaThread 的对象栈，结果从栈顶取回 */
	private static final class Function extends VarArgFunction {
		final JavaFunction function;

		Function(JavaFunction function) {
			this.function = function;
		}

		public Varargs invoke(Varargs args) {
			LuaThread thread = THREADS.get();
			// base is the stack height before this call's arguments, so nested calls build their
			// frames above it.
			int base = thread.top;
			int n = args.narg();
			for (int i = 1; i <= n; i++) {
				thread.push(toJava(args.arg(i)));
			}
			try {
				int results = function.call(new LuaCallFrame(thread, base, n), n);
				LuaValue[] ret = new LuaValue[results];
				for (int i = 0; i < results; i++) {
					// The results are the last results entries pushed; with top 7 and 2 results
					// they sit in slots 5 and 6.
					ret[i] = toLua(thread.objectStack[thread.top - results + i]);
				}
				return LuaValue.varargsOf(ret);
			} finally {
				// Clearing down to base, even when the call throws, drops the references and
				// restores the caller's stack height.
				while (thread.top > base) {
					thread.objectStack[--thread.top] = null;
				}
			}
		}
	}
}
