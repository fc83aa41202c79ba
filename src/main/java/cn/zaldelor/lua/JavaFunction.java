package cn.zaldelor.lua;

/**
 * 脚本可调用的 Java 函数。参数从 callFrame.get(i) 取得，结果用 callFrame.push 压入。
 * @return 压入的结果个数
 */
public interface JavaFunction {
	int call(LuaCallFrame callFrame, int nArguments);
}
