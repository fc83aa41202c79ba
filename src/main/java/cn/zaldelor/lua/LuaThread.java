/*
 * Growable object stack holding Java function arguments and results.
 */
package cn.zaldelor.lua;

/**
 * 脚本线程的对象栈：Java 函数的参数和结果都放在这里。
 */
public class LuaThread {
	public Object[] objectStack = new Object[64];
	int top;

	final void push(Object value) {
		// A full stack doubles, so 64 slots become 128, keeping the existing entries.
		if (top == objectStack.length) {
			Object[] stack = new Object[top * 2];
			System.arraycopy(objectStack, 0, stack, 0, top);
			objectStack = stack;
		}
		objectStack[top++] = value;
	}
}
