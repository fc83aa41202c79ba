package cn.zaldelor.lua;

/**
 * 脚本表。键和值都是 Java 对象：数字为 Long，字符串为 String，布尔为 Boolean。
 */
public interface LuaTable {
	Object rawget(Object key);

	void rawset(Object key, Object value);

	int len();
}
