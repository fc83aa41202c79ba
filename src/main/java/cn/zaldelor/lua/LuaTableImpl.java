/*
 * Wraps a LuaJ table, converting every key and value through LuaState.toLua and toJava on each
 * access.
 */
package cn.zaldelor.lua;

/**
 * LuaTable 的实现，内部是 LuaJ 的表。
 */
public class LuaTableImpl implements LuaTable {
	final org.luaj.vm2.LuaTable table;

	public LuaTableImpl() {
		this(new org.luaj.vm2.LuaTable());
	}

	LuaTableImpl(org.luaj.vm2.LuaTable table) {
		this.table = table;
	}

	public Object rawget(Object key) {
		return LuaState.toJava(table.rawget(LuaState.toLua(key)));
	}

	public void rawset(Object key, Object value) {
		table.rawset(LuaState.toLua(key), LuaState.toLua(value));
	}

	public int len() {
		// rawlen ignores any __len metamethod.
		return table.rawlen();
	}
}
