/*
 * Holds a LuaJ function for LuaState.call to invoke.
 */
package cn.zaldelor.lua;

import org.luaj.vm2.LuaFunction;

/**
 * 脚本函数，由 LuaState.call 调用。
 */
public class LuaClosure {
	final LuaFunction function;

	LuaClosure(LuaFunction function) {
		this.function = function;
	}
}
