/*
 * Gives a Java function indexed access to its arguments on the thread's stack and appends its
 * results after them.
 */
package cn.zaldelor.lua;

/**
 * 一次 Java 函数调用：参数从 LuaThread 对象栈的 base 处起，结果压在参数之后。
 */
public class LuaCallFrame {
	private final LuaThread thread;
	private final int base;
	private final int nArguments;

	LuaCallFrame(LuaThread thread, int base, int nArguments) {
		this.thread = thread;
		this.base = base;
		this.nArguments = nArguments;
	}

	public Object get(int index) {
		// Indexes past the argument count return null, so with 2 arguments get(2) is null.
		return index < nArguments ? thread.objectStack[base + index] : null;
	}

	public void push(Object value) {
		thread.push(value);
	}
}
